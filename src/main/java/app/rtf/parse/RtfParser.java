/*
 * Reads RTF bytes through a 4096-byte buffer into a tree of Group objects. Braces push and pop
 * GroupState, so nested groups inherit charset and skip count and the parent's state returns on
 * close. Text bytes collect in bytes until a charset change, control word or group boundary
 * decodes them into text and then into the group's items. Each control word is offered to its
 * keyword's apply and kept only if that returns false; a closed group is kept unless its control's
 * build consumes it.
 */
package app.rtf.parse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

class RtfParser {

	/**
	 * Per-group state: items collected so far, input units still to drop, and the charset for
	 * decoding; a child copies the parent's charset and skip but starts with no items.
	 */
	private static class GroupState {
		final Vector items = new Vector();
		int skip = 0;
		String charset;
		GroupState() { charset = "Cp1252"; }
		GroupState( GroupState state ) {
									 charset = state.charset;
	skip = state.skip; } }

	public RtfParser( File f ) throws FileNotFoundException { input = new FileInputStream( f ); }

	/**
	 * Ensures n bytes after pos unless input ends: if fewer than n slots remain past pos, unread
	 * bytes move to the front, then reads repeat until enough arrive or eof is set.
	 */
	private void fill( int n ) throws IOException {
		byte[] a = buffer;
		if( a.length - pos < n ) {
			System.arraycopy( a, pos, a, 0, limit -= pos );
			pos = 0; }

		while( limit - pos < n ) {
			int cr = input.read( a, limit, buffer.length - limit );
			if( cr <= 0 ) { eof = true; break; }
			limit += cr; } }

	private void flushText() {
		// Pending bytes are decoded first so text keeps input order, and the run becomes one
		// String item.
		flushBytes(); if( text.length() > 0 ) {
			group.items.add(text.toString() );
			text.setLength( 0 ); } }

	private void flushBytes() {
		if ( bytes.size() > 0) {
			String str; try {
				// Decodes with the current group's charset; an unknown name turns the whole
				// pending run into "???".
				str = bytes.toString(group.charset); }
			catch( UnsupportedEncodingException e ) {
				e.printStackTrace();
				str = "???"; }
			text.append( str );
			bytes.reset(); } }

	private void writeByte( byte b ) { bytes.write( b ); }

	/**
	 * Flushes text first so the control sits after the text that preceded it.
	 */
	private void addControl( ControlWord word ) { flushText(); group.items.add( word ); }

	public void putFont( int id, TableEntry font ) { fonts.put( new Integer( id ), font ); }

	public void putCharFormat( int id, CharFormat format ) { charFormats.put( new Integer( id ), format ); }

	public void putStyle( int id, TableEntry style ) { styles.put( new Integer( id ), style ); }

	public TableEntry getFont( int id ) { return (TableEntry) fonts.get( new Integer( id ) ); }

	public CharFormat getCharFormat( int id ) { return (CharFormat) charFormats.get( new Integer( id ) ); }

	public TableEntry getStyle( int id ) { return (TableEntry) styles.get( new Integer( id ) ); }

	/**
	 * Decodes pending bytes before appending so decoded and appended characters keep input order.
	 */
	public void appendText( String str ) { flushBytes(); text.append( str ); }

	void parse() throws IOException {
		try {
		pos = 0; limit = 0; eof = false; groupStack = new Stack(); group = new GroupState();
		bytes = new ByteArrayOutputStream();
		text = new StringBuffer();
		// These tables are shared with the document, so lookups work both during parsing and
		// afterwards.
		charFormats = document.charFormats = new Hashtable();
		styles = document.styles = new Hashtable();
		fonts = document.fonts = new Hashtable();
		StringBuffer buf = new StringBuffer();
		for(;;) {
			// Tokens are scanned only up to limit, so each pass sees at most the filled range.
			fill( 128 );
			int ptr = pos;
			if( ptr == limit && eof ) {
				// The outer state's first item, normally the closed top-level group, becomes the
				// root; with no items root stays null.
				if( group.items.size() > 0 ) document.root = (Group) group.items.get( 0 );
				return;
			}
			byte b = buffer[ptr];
			// Line breaks are not text and are skipped.
			if( b == '\n' || b == '\r' ) {
				pos = ptr + 1;
			} else if( b == '{' ) {
				// Text is flushed under the parent's charset before the child state takes over.
				flushText(); groupStack.push( group ); group = new GroupState( group );
				pos++;
			} else if( b == '}' ) {
				// A '}' with no open group is skipped.
				if( groupStack.isEmpty() ) { pos++; continue; }
				flushText();
				Object[] items = new Object[group.items.size()];
				group.items.copyInto( items );
				group = (GroupState) groupStack.pop();
				Group g = new Group( items );
				ControlWord control = g.getControl();
				// The parent receives the new Group unless it has a control whose keyword's build
				// returns true, as ColorTable's does.
				if( control == null || !control.getKeyword().build( g, this ) ) group.items.add( g );
				pos++;
			} else if( b == '\\' ) {
				// control word or control symbol; "\*\" marks an ignorable destination. A \'hh that
				// is the fallback of a Unicode word is read past, not written.
				dropping = group.skip > 0;
				// Each control word counts as one skipped unit, and dropping tells readHexChar not
				// to write its byte.
				if( dropping ) group.skip--;
				pos = ptr + 1;
				// A backslash at the end of the data is passed over.
				if( pos >= limit ) continue;
				b = buffer[pos];
				boolean star;
				if( b == '*' ) {
					pos = ptr + 2;
					// A '*' not followed by a backslash is consumed and parsing resumes after it.
					if( pos >= limit || buffer[pos] != '\\' ) continue;
					pos = ptr + 3;
					if( pos >= limit ) continue;
					b = buffer[pos];
					star = true;
				} else star = false;
				ControlWord control;
				if( ( 'a' <= b && b <= 'z' ) || ( 'A' <= b && b <= 'Z' ) ) {
					buf.setLength( 0 );
					do {
						buf.append( (char) b );
						pos++;
						if( pos >= limit ) break;
						b = buffer[pos];
					} while( ( 'a' <= b && b <= 'z' ) || ( 'A' <= b && b <= 'Z' ) );
					Keyword key = Keyword.of( buf.toString() );
					// A space delimiter is consumed and the word has no parameter.
					if( b == ' ' ) {
						pos++;
						control = new ControlWord( key, star );
					} else if( b != '-' && ( b < '0' || b > '9' ) ) {
						// Any other non-digit stays in place for the next pass.
						control = new ControlWord( key, star );
					} else {
						// Parameter: optional '-' then digits, so "\li-360 " gives -360 and
						// consumes the space; a lone '-' gives 0.
						int sign = 1;
						if( b == '-' ) { pos++; sign = -1; }
						int param = 0;
						while( pos < limit ) {
							int digit = buffer[pos];
							if( '0' <= digit && digit <= '9' ) { pos++; param = 10 * param + digit - '0'; continue; }
							// a single space ends the parameter and belongs to it
							if( digit == ' ' ) pos++;
							break;
						}
						control = new ControlWordParam( key, star, sign * param );
					}
				} else {
					Keyword key = Keyword.of( Character.toString( (char) b ) );
					pos++;
					control = new ControlWord( key, star );
				}
				// Words their keyword does not consume are kept among the group's items.
				if( !control.applyTo( this ) ) addControl( control );
			} else {
				// plain text run up to the next special character
				int end = ptr + 1;
				while( end < limit ) {
					b = buffer[end];
					if( b == '\\' || b == '{' || b == '}' || b == '\r' || b == '\n' ) break;
					end++;
				}
				pos = end;
				int len = end - ptr;
				int skip = group.skip;
				// Skip drops bytes from the start of the run: skip 1 over "?abc" writes "abc",
				// while skip 5 over four bytes writes nothing and leaves skip 1.
				if( skip < len ) { group.skip = 0; bytes.write( buffer, ptr + skip, len - skip ); }
				else group.skip = skip - len;
			}
		}
		} finally { input.close(); }
	}

	/**
	 * Reads two hex digits at pos and writes their byte, so "e9" writes 0xE9; with fewer than two
	 * bytes it jumps to limit, and invalid digits or a dropped control still consume both bytes.
	 */
	void readHexChar() {
		if( limit - pos < 2 ) { pos = limit; return; }
		byte b = buffer[pos]; pos++;
		char a = (char) buffer[pos]; pos++;
		int hi = Character.digit( (char) b, 16 ); int lo = Character.digit( a, 16 );
		if( hi < 0 || lo < 0 || dropping ) return;
		byte c = (byte) ( ( hi << 4 ) | lo ); writeByte( c );
		                                                                                                                               }

	public void setColorTable( RgbColor[] value ) { document.colorTable = value; }

	/**
	 * Pending bytes are decoded under the old charset before the switch; the same name changes
	 * nothing.
	 */
	public void setCharset( String name ) { if( !group.charset.equals( name ) ) { flushBytes(); group.charset = name;
		                                                                                                } }

	/**
	 * Sets how many following units the current group drops: each control word uses one, each text
	 * byte one.
	 */
	public void setSkip( int skip ) { group.skip = skip; }

	/**
	 * pos is the next unread byte and limit the end of valid data; dropping belongs to the control
	 * being handled.
	 */
	private final byte[] buffer = new byte[4096]; private int pos, limit; private boolean eof, dropping; private GroupState
	                                                                                                       group;
	private StringBuffer text; private ByteArrayOutputStream bytes; private Hashtable fonts; private Hashtable
	                                                                                                charFormats;
	private Hashtable styles; private InputStream input; private Stack groupStack; RtfDocument document;
										 }
