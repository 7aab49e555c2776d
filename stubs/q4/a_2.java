// Stand-in for ML Kit's InputImage, under the obfuscated name the app uses; a(bitmap, rotation) =
// fromBitmap.
package q4;

import android.graphics.Bitmap;

public final class a_2
{
	final Bitmap bitmap;

	private a_2(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	public static a_2 a(Bitmap bitmap, int rotationDegrees)
	{
		return new a_2(bitmap);
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}
}
