// Stand-in for ML Kit's TextRecognizer (com.google.mlkit.vision.text.TextRecognizer): process.
// It hands the image to Debian's tesseract (the command is the system property
// "evie.tesseract", "tesseract" by default) and reads its text back.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public final class TextRecognizer
{
	private final TextRecognizerOptionsInterface options;

	TextRecognizer(TextRecognizerOptionsInterface options)
	{
		this.options = options;
	}

	/**
	 * Runs tesseract on the calling thread and waits up to 60 seconds, so the returned Task is
	 * already complete; ML Kit's process returns at once and finishes in the background.
	 */
	public Task<Text> process(InputImage image)
	{
		File png = null;
		try
		{
			png = File.createTempFile("ocr", ".png");
			// The rotation given to fromBitmap plays no part here, unlike ML Kit, which turns the
			// image upright before reading it.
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
				return Task.failed(new MlKitException("Text recognition took too long.",
						MlKitException.INTERNAL));
			}
			if (process.exitValue() != 0)
			{
				final int code = err.contains("Failed loading language") ? MlKitException.UNAVAILABLE
						: MlKitException.INTERNAL;
				return Task.failed(new MlKitException(err.trim(), code));
			}
			return Task.done(Text.fromText(new String(out, StandardCharsets.UTF_8)));
		}
		catch (java.io.IOException e)
		{
			// No tesseract on this machine.
			return Task.failed(new MlKitException(e.getMessage(), MlKitException.UNAVAILABLE));
		}
		catch (Exception e)
		{
			return Task.failed(new MlKitException(String.valueOf(e), MlKitException.INTERNAL));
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
