package app.files;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import app.errors.AccessDeniedException;
import app.errors.CoverException;
import app.reader.model.BookMeta;
import app.speech.Bookmark;

import com.velvara.evoicereader.App;

import logging.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The app's files: one folder per book under files/books, named by a key made from the book's Uri,
 * holding the local copy of the book, its metadata, bookmarks and covers; and the reading list's
 * orders beside them.
 */
public class FileManager
{
	private static final String TAG = "FILES";
	private static final String META = "meta.properties";
	private static final String BOOKMARKS = "bookmarks.json";
	private static final String COVER = "cover.png";
	private static final String SMALL_COVER = "cover_small.png";

	private static File booksRoot()
	{
		final File root = new File(App.context.getFilesDir(), "books");
		root.mkdirs();
		return root;
	}

	/** @return The key of a book: the start of the SHA-1 of its Uri, in hex. */
	public static String bookKey(final Uri uri)
	{
		try
		{
			final byte[] hash = MessageDigest.getInstance("SHA-1")
					.digest(uri.toString().getBytes(StandardCharsets.UTF_8));
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 10; i++) sb.append(String.format("%02x", hash[i]));
			return sb.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static File bookDir(final String key)
	{
		final File dir = new File(booksRoot(), key);
		dir.mkdirs();
		return dir;
	}

	public static String bookDirPath(final Uri uri)
	{
		return bookDir(bookKey(uri)).getAbsolutePath();
	}

	private static BookMeta loadMeta(final String key)
	{
		final BookMeta meta = new BookMeta(key);
		final File file = new File(new File(booksRoot(), key), META);
		if (file.exists())
		{
			try (InputStream in = new FileInputStream(file))
			{
				final Properties props = new Properties();
				props.load(in);
				meta.loadProperties(props);
			}
			catch (Exception e)
			{
				if (Log.isLoggable(TAG, android.util.Log.ERROR)) Log.error(TAG, "Could not read " + file, e);
			}
		}
		return meta;
	}

	/** @return The saved metadata of a book, or a new one that holds only its key. */
	public static BookMeta loadMeta(final Uri uri)
	{
		return loadMeta(bookKey(uri));
	}

	public static void saveMeta(final Uri uri, final BookMeta meta) throws AccessDeniedException
	{
		try (OutputStream out = new FileOutputStream(new File(bookDir(bookKey(uri)), META)))
		{
			meta.toProperties().store(out, null);
		}
		catch (IOException e)
		{
			throw new AccessDeniedException(e);
		}
	}

	/** @return The file name that the Uri shows a user (the last path segment when no provider says). */
	public static String queryDisplayName(final Uri uri, final ContentResolver resolver)
	{
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
		{
			try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
					null, null, null))
			{
				if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
			}
			catch (Exception e)
			{
				if (Log.isLoggable(TAG, android.util.Log.ERROR)) Log.error(TAG, "Could not query the name of " + uri, e);
			}
		}
		final String last = uri.getLastPathSegment();
		if (last != null) return last;
		return uri.getHost() != null ? uri.getHost() : uri.toString();
	}

	public static String loadBookmarksJson(final Uri uri) throws IOException
	{
		final File file = new File(bookDirPath(uri), BOOKMARKS);
		if (!file.exists()) return "[]";
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static synchronized void saveBookmarksJson(final Uri uri, final String json) throws IOException
	{
		Files.write(new File(bookDirPath(uri), BOOKMARKS).toPath(),
				json.getBytes(StandardCharsets.UTF_8));
	}

	public static boolean isWelcomeBook(final Uri uri)
	{
		return uri != null && "evie".equals(uri.getScheme());
	}

	/** @return True for a book read from this device rather than from the web. */
	public static boolean isLocalUri(final Uri uri)
	{
		final String scheme = uri.getScheme();
		return scheme == null || "file".equals(scheme) || "content".equals(scheme)
				|| "evie".equals(scheme);
	}

	private static void saveBitmap(final Uri uri, final String name, final Bitmap bmp)
			throws CoverException, AccessDeniedException
	{
		final File file = new File(bookDirPath(uri), name);
		try (OutputStream out = new FileOutputStream(file))
		{
			if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out))
				throw new CoverException("Could not encode the cover of " + uri);
		}
		catch (IOException e)
		{
			// A write that fails on a full disk is told apart from a folder that cannot be written.
			if (file.getParentFile().getUsableSpace() == 0) throw new CoverException(e);
			throw new AccessDeniedException(e);
		}
	}

	public static void saveCover(final Uri uri, final Bitmap bmp) throws CoverException, AccessDeniedException
	{
		saveBitmap(uri, COVER, bmp);
	}

	public static void saveSmallCover(final Uri uri, final Bitmap bmp)
			throws CoverException, AccessDeniedException
	{
		saveBitmap(uri, SMALL_COVER, bmp);
	}

	public static boolean isCoverMissing(final Uri uri)
	{
		return !new File(bookDirPath(uri), COVER).exists();
	}

	/** @return The full-size cover, or null when the book has none. */
	public static Bitmap loadCover(final Uri uri)
	{
		final File file = new File(bookDirPath(uri), COVER);
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	/** @return The small cover that the reading list shows, or null. */
	public static Bitmap loadCoverBitmap(final Uri uri)
	{
		final File file = new File(bookDirPath(uri), SMALL_COVER);
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	private static String extension(final String mime)
	{
		if (mime == null) return "txt";
		switch (mime)
		{
			case "application/epub+zip": return "epub";
			case "application/pdf": return "pdf";
			case "text/html": return "html";
			case "application/xhtml+xml": return "xhtml";
			case "application/x-fictionbook+xml": return "fb2";
			case "application/zip": return "zip";
			case "application/rtf": case "text/rtf": return "rtf";
			case "application/vnd.openxmlformats-officedocument.wordprocessingml.document": return "docx";
			default: return "txt";
		}
	}

	/** @return Where the local copy of a book is kept. */
	public static String originalBookPath(final Uri uri, final String mime)
	{
		return new File(bookDirPath(uri), "book." + extension(mime)).getAbsolutePath();
	}

	/** Opens the book at its Uri: a bundled asset, a file or a content provider's document. */
	public static InputStream openBook(final Uri uri) throws IOException
	{
		if (isWelcomeBook(uri)) return App.context.getAssets().open(uri.getHost());
		if ("file".equals(uri.getScheme())) return new FileInputStream(uri.getPath());
		final InputStream in = App.context.getContentResolver().openInputStream(uri);
		if (in == null) throw new IOException("No content at " + uri);
		return in;
	}

	/**
	 * @return The local copy of the book, copied from its Uri when it is not there yet.
	 */
	public static File ensureLocalBookFile(final Uri uri, final String mime) throws AccessDeniedException
	{
		final File target = new File(originalBookPath(uri, mime));
		if (target.exists() && target.length() > 0) return target;
		try (InputStream in = openBook(uri))
		{
			Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			return target;
		}
		catch (Exception e)
		{
			target.delete();
			throw new AccessDeniedException(e);
		}
	}

	public static void deleteRecursively(final File file)
	{
		if (file == null) return;
		final File[] children = file.listFiles();
		if (children != null) for (File child : children) deleteRecursively(child);
		file.delete();
	}

	/** @return The folder of a sound pack under files/sfx; an empty name gives the sfx folder. */
	public static String soundPackPath(final android.content.Context context, final String packName)
	{
		return new File(new File(context.getFilesDir(), "sfx"), packName).getAbsolutePath();
	}

	/** Empties a folder, creating it when missing. */
	public static void clearFolder(final String dirPath)
	{
		final File dir = new File(dirPath);
		deleteRecursively(dir);
		dir.mkdirs();
	}

	/** Unpacks a zip into a folder. */
	public static void extractZip(final InputStream zipStream, final String dirPath) throws IOException
	{
		final File dir = new File(dirPath);
		try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(zipStream))
		{
			for (java.util.zip.ZipEntry entry; (entry = zip.getNextEntry()) != null; )
			{
				final File out = new File(dir, entry.getName());
				final String root = dir.getCanonicalPath();
				final String target = out.getCanonicalPath();
				if (!target.equals(root) && !target.startsWith(root + File.separator))
					throw new IOException("Zip entry outside the target folder: " + entry.getName());
				if (entry.isDirectory())
				{
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				try (OutputStream os = new FileOutputStream(out))
				{
					zip.transferTo(os);
				}
			}
		}
	}

	/** Deletes a book's folder with everything kept for it. */
	public static void deleteBookFolder(final String bookKey)
	{
		deleteRecursively(new File(booksRoot(), bookKey));
	}

	/** @return The metadata of every book opened so far, the welcome book aside. */
	public static LinkedList<BookMeta> loadLibrary()
	{
		final LinkedList<BookMeta> books = new LinkedList<>();
		final File[] dirs = booksRoot().listFiles();
		if (dirs == null) return books;
		for (File dir : dirs)
		{
			if (!new File(dir, META).exists()) continue;
			final BookMeta meta = loadMeta(dir.getName());
			if (!isWelcomeBook(meta.uri)) books.add(meta);
		}
		return books;
	}

	private static File orderFile(final String name)
	{
		return new File(booksRoot(), name);
	}

	public static Map<String, Integer> loadCustomOrder()
	{
		final Map<String, Integer> order = new HashMap<>();
		try
		{
			final File file = orderFile("custom_order.json");
			if (!file.exists()) return order;
			final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()),
					StandardCharsets.UTF_8));
			for (Iterator<String> it = json.keys(); it.hasNext(); )
			{
				final String key = it.next();
				order.put(key, json.getInt(key));
			}
		}
		catch (Exception e)
		{
			if (Log.isLoggable(TAG, android.util.Log.ERROR)) Log.error(TAG, "Could not read the custom order.", e);
		}
		return order;
	}

	public static void saveCustomOrder(final Map<String, Integer> order) throws IOException
	{
		Files.write(orderFile("custom_order.json").toPath(),
				new JSONObject(order).toString().getBytes(StandardCharsets.UTF_8));
	}

	public static List<String> loadReadingOrder()
	{
		final List<String> order = new ArrayList<>();
		try
		{
			final File file = orderFile("reading_order.json");
			if (!file.exists()) return order;
			final JSONArray json = new JSONArray(new String(Files.readAllBytes(file.toPath()),
					StandardCharsets.UTF_8));
			for (int i = 0; i < json.length(); i++) order.add(json.getString(i));
		}
		catch (Exception e)
		{
			if (Log.isLoggable(TAG, android.util.Log.ERROR)) Log.error(TAG, "Could not read the reading order.", e);
		}
		return order;
	}

	public static void saveReadingOrder(final List<String> order) throws IOException
	{
		Files.write(orderFile("reading_order.json").toPath(),
				new JSONArray(order).toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Writes synthesized audio to its cache file, making its folder first. */
	public static void saveAudio(final InputStream audio, final String path)
			throws AccessDeniedException, CoverException
	{
		final File file = new File(path);
		file.getParentFile().mkdirs();
		try
		{
			Files.copy(audio, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			file.delete();
			// As with covers, a full disk is told apart from a folder that cannot be written.
			if (file.getParentFile().getUsableSpace() == 0) throw new CoverException(e);
			throw new AccessDeniedException(e);
		}
	}

	/** Writes pronunciation rules as a JSON array (the export of the pronunciation screen). */
	public static void writeBookmarkNotes(final Collection<Bookmark> rules, final OutputStream out) throws IOException
	{
		try
		{
			final JSONArray array = new JSONArray();
			for (Bookmark rule : rules)
			{
				array.put(new JSONObject()
						.put("word", rule.getWord())
						.put("pronunciation", rule.getPronunciation())
						.put("phoneme", rule.isPhoneme())
						.put("regex", rule.isRegex())
						.put("enabled", rule.isEnabled()));
			}
			out.write(array.toString(2).getBytes(StandardCharsets.UTF_8));
		}
		catch (org.json.JSONException e)
		{
			throw new IOException(e);
		}
	}

	/** Reads pronunciation rules written by writeBookmarkNotes. */
	public static Collection<Bookmark> parseBookmarkNotes(final InputStream in) throws IOException
	{
		try (InputStream input = in)
		{
			final JSONArray array = new JSONArray(new String(input.readAllBytes(), StandardCharsets.UTF_8));
			final List<Bookmark> rules = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++)
			{
				final JSONObject o = array.getJSONObject(i);
				final Bookmark rule = new Bookmark(o.getString("word"), o.optString("pronunciation"),
						o.optBoolean("phoneme"), o.optBoolean("regex"));
				rule.setEnabled(o.optBoolean("enabled", true));
				rules.add(rule);
			}
			return rules;
		}
		catch (org.json.JSONException e)
		{
			throw new IOException(e);
		}
	}

	/** The revision history shown on the about screen (assets/revisions.txt). */
	public static String loadRevisions()
	{
		try (InputStream in = App.context.getAssets().open("revisions.txt"))
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			if (Log.isLoggable(TAG, android.util.Log.ERROR)) Log.error(TAG, "Cannot read the revision history.", e);
			return "";
		}
	}
}
