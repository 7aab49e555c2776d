// Stand-in for ML Kit's TextRecognizer, under the obfuscated name the app uses; Q(image) = process.
// It hands the image to Debian's tesseract (the command is the system property
// "evie.tesseract", "tesseract" by default) and reads its text back.
package s4;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public final class c_2
{
	private final d_2 options;

	c_2(d_2 options)
	{
		this.options = options;
	}

	public A2.Task<a_2> Q(q4.a_2 image)
	{
		File png = null;
		try
		{
			png = File.createTempFile("ocr", ".png");
			writePng(image.getBitmap(), png);
			final Process process = new ProcessBuilder(command(), png.getAbsolutePath(), "stdout",
					"-l", options.tesseractLanguage()).redirectErrorStream(false).start();
			final byte[] out;
			final String err;
			try (InputStream in = process.getInputStream(); InputStream es = process.getErrorStream())
			{
				out = in.readAllBytes();
				err = new String(es.readAllBytes(), StandardCharsets.UTF_8);
			}
			if (!process.waitFor(60, TimeUnit.SECONDS))
			{
				process.destroy();
				return A2.Task.failed(new h4.a_2("Text recognition took too long.", h4.a_2.INTERNAL));
			}
			if (process.exitValue() != 0)
			{
				final int code = err.contains("Failed loading language") ? h4.a_2.UNAVAILABLE
						: h4.a_2.INTERNAL;
				return A2.Task.failed(new h4.a_2(err.trim(), code));
			}
			return A2.Task.done(a_2.fromText(new String(out, StandardCharsets.UTF_8)));
		}
		catch (java.io.IOException e)
		{
			// No tesseract on this machine.
			return A2.Task.failed(new h4.a_2(e.getMessage(), h4.a_2.UNAVAILABLE));
		}
		catch (Exception e)
		{
			return A2.Task.failed(new h4.a_2(String.valueOf(e), h4.a_2.INTERNAL));
		}
		finally
		{
			if (png != null) png.delete();
		}
	}

	static String command()
	{
		return System.getProperty("evie.tesseract", "tesseract");
	}

	/** Writes the bitmap's pixels as a PNG file, without the platform's encoder. */
	private static void writePng(Bitmap bitmap, File file) throws java.io.IOException
	{
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();
		final int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, w, h, pixels, 0, w);
		ImageIO.write(img, "png", file);
	}

	/** @return True when tesseract runs here and has the data of this recognizer's language. */
	boolean isAvailable()
	{
		try
		{
			final Process process = new ProcessBuilder(command(), "--list-langs")
					.redirectErrorStream(true).start();
			final String langs = new String(process.getInputStream().readAllBytes(),
					StandardCharsets.UTF_8);
			process.waitFor(10, TimeUnit.SECONDS);
			return langs.lines().anyMatch(l -> l.trim().equals(options.tesseractLanguage()));
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
