// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common.InputImage): fromBitmap.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage
{
	final Bitmap bitmap;

	private InputImage(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees)
	{
		// rotationDegrees is dropped here, while ML Kit keeps it with the image.
		return new InputImage(bitmap);
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}
}
