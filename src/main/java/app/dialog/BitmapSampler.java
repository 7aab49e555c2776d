package app.dialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import logging.Log;

public class BitmapSampler {

    /**
     * A first pass reads only the bounds. A reqHeight of -1 means only the width limits scaling;
     * otherwise the smaller factor wins, so both sides stay at least the requested size.
     */
    public static Bitmap decodeSampledBitmap(byte[] array, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(array, 0, array.length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options.outWidth, reqWidth);
        if (reqHeight != -1) {
            options.inSampleSize = Math.min(options.inSampleSize,
                    calculateSampleSize(options.outHeight, reqHeight));
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(array, 0, array.length, options);
    }

    /**
     * Returns the largest power of 2 that keeps the sampled side at least reqSide; expects reqSide
     * above 0. Example: 4000 and 1000 give 4, so the sampled side is 1000.
     */
    private static int calculateSampleSize(int bitmapSide, int reqSide) {
        int inSampleSize = 1;
        if (bitmapSide > reqSide) {
            final int dimensionHalf = bitmapSide / 2;
            // Largest power of 2 that keeps the sampled side at least as large as the requested side.
            while ((dimensionHalf / inSampleSize) >= reqSide) {
                inSampleSize *= 2;
            }
        }
        if (Log.isLoggable("RESAMPLER", android.util.Log.DEBUG)) {
            Log.debug("RESAMPLER", "Bitmap downsample factor " + inSampleSize);
        }
        return inSampleSize;
    }
}
