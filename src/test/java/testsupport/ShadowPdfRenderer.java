/*
 * Loads the whole file behind the descriptor into one PDFBox document when the renderer is built,
 * and each page it opens shares that document through fields set on the page's shadow. Page sizes
 * come from the media box. Render paints the PDFBox image over white and then copies its pixels
 * into the Bitmap. Only the renderer's close closes the document, so the document must outlive
 * every page in use.
 */
package testsupport;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The platform's PdfRenderer draws pages with a native library that the JVM lacks; under
 * Robolectric this shadow draws them with PDFBox instead, into the app's Bitmap.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
	/**
	 * Set by load from either constructor and shared by reference with every page opened later.
	 */
	private PDDocument document;

	@Implementation
	protected void __constructor__(ParcelFileDescriptor fd) throws IOException {
		load(fd, "");
	}

	@Implementation
	protected void __constructor__(ParcelFileDescriptor fd, LoadParams params) throws IOException {
		load(fd, params.getPassword());
	}

	/** Like the platform, a document that needs a password it was not given is refused. */
	private void load(ParcelFileDescriptor fd, String password) throws IOException {
		// Reading all bytes up front lets the stream close at the end of this block while the
		// document stays usable.
		try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
			document = PDDocument.load(in.readAllBytes(), password);
		} catch (InvalidPasswordException e) {
			throw new SecurityException(e);
		}
	}

	@Implementation
	protected int getPageCount() {
		return document.getNumberOfPages();
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		// The index is not checked here; it is first used when page() looks the page up.
		PdfRenderer.Page page = Shadow.newInstanceOf(PdfRenderer.Page.class);
		ShadowPage shadow = Shadow.extract(page);
		shadow.document = document;
		shadow.index = index;
		return page;
	}

	@Implementation
	protected void close() throws IOException {
		document.close();
	}

	@Implements(PdfRenderer.Page.class)
	public static class ShadowPage {
		PDDocument document;
		int index;

		private PDPage page() {
			return document.getPage(index);
		}

		@Implementation
		protected int getIndex() {
			return index;
		}

		@Implementation
		protected int getWidth() {
			// Media box size in PDF points, cut to an int: a width of 595.3 gives 595.
			return (int) page().getMediaBox().getWidth();
		}

		@Implementation
		protected int getHeight() {
			return (int) page().getMediaBox().getHeight();
		}

		/** Draws the page scaled by the transform (or fitted to the bitmap when there is none). */
		@Implementation
		protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
			int w = destination.getWidth();
			int h = destination.getHeight();
			float[] m = new float[9];
			// renderImage takes a single scale for both axes, so from the matrix it uses MSCALE_X
			// plus the translation. Without a matrix, a 1190-pixel-wide bitmap over a 595-point
			// page gives a scale of 2.0 and no offset.
			if (transform != null) {
				transform.getValues(m);
			} else {
				m[Matrix.MSCALE_X] = w / (float) getWidth();
				m[Matrix.MSCALE_Y] = h / (float) getHeight();
			}
			try {
				BufferedImage pageImage = new PDFRenderer(document).renderImage(index, m[Matrix.MSCALE_X]);
				BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = out.createGraphics();
				// White goes down first, so any part of the bitmap the page image does not reach
				// comes out opaque white.
				g.setColor(java.awt.Color.WHITE);
				g.fillRect(0, 0, w, h);
				g.drawImage(pageImage, AffineTransform.getTranslateInstance(m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]), null);
				g.dispose();
				// Gives ARGB ints row by row with stride w, the layout setPixels reads.
				int[] pixels = out.getRGB(0, 0, w, h, null, 0, w);
				destination.setPixels(pixels, 0, w, 0, 0, w, h);
			} catch (IOException e) {
				// render declares no checked exception, so a PDFBox failure leaves as an unchecked
				// one.
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Closing a page leaves the shared document open; only the renderer's close releases it.
		 */
		@Implementation
		protected void close() {
		}
	}
}
