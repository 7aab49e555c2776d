/*
 * Shows one decoded image in a dialog that can be pinch-zoomed, dragged and tapped. onCreate
 * inflates the layout and hooks showImage to the container's global layout passes, since view
 * sizes are only known after layout. showImage decodes the bitmap, records its size, and installs
 * a touch delegate on the container that feeds events to a scale detector and a gesture detector.
 * Both listeners call pan, which clamps the translation using the recorded bitmap size and the
 * current scale, and a single tap dismisses the dialog.
 */
package app.dialog;

import app.book.Book2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDialog;

import com.velvara.evoicereader.ui.widgets.scroller.TouchScaleDetector;

import java.util.Objects;

import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StyleIds;
import logging.Log;

/**
 * A dialog that displays an image. The image can be zoomed with a pinch and
 * panned with a scroll; a single tap dismisses the dialog.
 */
public class ImageDialog extends AppCompatDialog {
    private static final String TAG = "IMG_VIEW";
    private final Book2 imageSource;
    private final String imagePath;

    /**
     * Size of the bitmap now shown, read by pan; both stay zero until the first successful decode,
     * so until then pan keeps the image centred.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Owned by this dialog and recycled by showImage when a newly decoded bitmap replaces it.
     */
    private Bitmap scaledBitmap;

    /**
     * Construct a dialog.
     *
     * @param activity The activity that owns the dialog
     * @param imagePath The path to the image to display
     * @param imageSource The image source used to decode the image
     */
    public ImageDialog(Activity activity, String imagePath, Book2 imageSource) {
        // Only stores the arguments; nothing is decoded until the first layout pass.
        super(activity, StyleIds.imageDialog);
        this.imagePath = imagePath;
        this.imageSource = imageSource;
    }

    /**
     * Runs from the global layout listener, so both views already have their sizes; if either view
     * is missing it returns early, and exceptions are logged rather than thrown.
     */
    private void showImage() {
        try {
            final ImageView imageView = findViewById(IdRes.image);
            if (imageView == null) {
                return;
            }
            final View containerView = findViewById(IdRes.imageContainer);
            if (containerView == null) {
                return;
            }
            final int containerWidth = containerView.getWidth();
            final int containerHeight = containerView.getHeight();

            final TouchScaleDetector scaleDetector = new TouchScaleDetector(
                    getContext(), new PinchZoomListener(imageView));
            final GestureDetector gestureDetector = new GestureDetector(
                    getContext(), new GestureListener(imageView));

            // The bounds cover the whole container in its own coordinates, so every touch on the
            // container reaches this delegate.
            var touchDelegate = new TouchDelegate(new Rect(0, 0, containerWidth, containerHeight), imageView) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    // The non-short-circuit | makes both detectors see every event, so pinch and
                    // scroll are tracked from the same stream; an exception is logged and the
                    // event reported as unconsumed.
                    try {
                        // The delegate only gets the event when neither detector consumed it
                        boolean consumed = (scaleDetector.onTouchEvent(event)
                                | gestureDetector.onTouchEvent(event))
                                || super.onTouchEvent(event);
                        if (consumed) {
                            return true;
                        }
                    } catch (Exception e) {
                        if (Log.isLoggable(TAG, android.util.Log.ERROR))
                            Log.errorWithCause(TAG, "There was an error handling onTouchEvent", e);
                    }
                    return false;
                }
            };

            containerView.setTouchDelegate(touchDelegate);

            // Each layout pass loads a fresh bitmap, so the one from the previous pass is recycled
            // once the new one has been decoded.
            try {
                Bitmap bitmap = imageSource.readBitmap(imagePath, imageView.getWidth(), 1.0f, 0);
                // A null result becomes an exception caught below, so the previous bitmap and its
                // recorded size stay in place.
                Objects.requireNonNull(bitmap);
                if (scaledBitmap != null) {
                    // Free memory for the previous image
                    scaledBitmap.recycle();
                }
                this.scaledBitmap = bitmap;
                bitmapWidth = scaledBitmap.getWidth();
                bitmapHeight = scaledBitmap.getHeight();
                imageView.setImageBitmap(scaledBitmap);
            } catch (Exception e) {
                if (Log.isLoggable(TAG, android.util.Log.ERROR)) {
                    Log.error(TAG, "Failed to show image for " + imagePath);
                }
            }
        } catch (Exception e) {
            if (Log.isLoggable(TAG, android.util.Log.ERROR)) {
                Log.errorWithCause(TAG, "Failed to show image for " + imagePath, e);
            }
        }
    }

    /**
     * Moves the image by the given distances, keeping the scaled bitmap's
     * edges within the view and centering it along an axis where it fits.
     */
    private void pan(ImageView imageView, float dx, float dy) {
        // Translation is the negated offset, so newX adds the scroll distance to the current
        // offset. Example: a 400 px bitmap at scale 2 is 800 px in a 500 px view, range 150;
        // translation 0 plus dx 200 gives newX 200, clamped to 150, so translationX becomes -150.
        float newX = -imageView.getTranslationX() + dx;
        float imageViewWidth = imageView.getWidth();
        float scaledImageViewWidth = bitmapWidth * imageView.getScaleX();
        // When the scaled image is no wider than the view there is nothing to reveal, so the axis
        // is recentred.
        if (scaledImageViewWidth > imageViewWidth) {
            float range = (scaledImageViewWidth - imageViewWidth) / 2f;
            newX = Math.max(newX, -range);
            newX = Math.min(newX, range);
            imageView.setTranslationX(-newX);
        } else {
            imageView.setTranslationX(0f);
        }

        float newY = -imageView.getTranslationY() + dy;
        float imageViewHeight = imageView.getHeight();
        float scaledImageViewHeight = bitmapHeight * imageView.getScaleY();
        if (scaledImageViewHeight > imageViewHeight) {
            float range = (scaledImageViewHeight - imageViewHeight) / 2f;
            newY = Math.max(newY, -range);
            newY = Math.min(newY, range);
            imageView.setTranslationY(-newY);
        } else {
            imageView.setTranslationY(0f);
        }
        if (Log.isLoggable(TAG, android.util.Log.INFO)) {
            Log.info(TAG, "Pan x,y=" + imageView.getTranslationX() + ","
                    + imageView.getTranslationY());
        }
    }

    private class PinchZoomListener implements TouchScaleDetector.ScaleListener {
        private final ImageView imageView;

        public PinchZoomListener(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public boolean onScale(TouchScaleDetector detector) {
            try {
                float scaleFactor = detector.getScaleFactor();
                float previousScale = imageView.getScaleX();
                // The old scale times the gesture factor, held between 1 and 4; 3.5 times 1.5
                // gives 5.25, which is cut to 4.
                float newScale = Math.min(Math.max(previousScale * scaleFactor, 1.0f), 4.0f);
                imageView.setScaleX(newScale);
                imageView.setScaleY(newScale);
                // Zooming out shrinks the allowed range, so a zero-distance pan re-clamps the
                // current translation to the new scale.
                pan(imageView, 0f, 0f);
                if (Log.isLoggable(TAG, android.util.Log.INFO)) {
                    Log.info(TAG, "Pinch zoom scaleFactor=" + newScale);
                }
            } catch (Exception e) {
                if (Log.isLoggable(TAG, android.util.Log.ERROR))
                    Log.errorWithCause(TAG, "There was an error handling the onScale event", e);
            }
            return true;
        }

        @Override
        public void onScaleEnd(TouchScaleDetector detector) {
            try {
                pan(imageView, 0f, 0f);
                if (Log.isLoggable(TAG, android.util.Log.INFO)) {
                    Log.info(TAG, "Pinch zoom ended.");
                }
            } catch (Exception e) {
                if (Log.isLoggable(TAG, android.util.Log.ERROR))
                    Log.errorWithCause(TAG, "There was an error handling the onScaleEnd event", e);
            }
        }

        @Override
        public boolean onScaleBegin(TouchScaleDetector detector) {
            if (Log.isLoggable(TAG, android.util.Log.INFO)) {
                Log.info(TAG, "Pinch zoom started.");
            }
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener{
        private final ImageView imageView;

        private GestureListener(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // GestureDetector reports previous minus current position, so dragging right 30 px
            // gives distanceX -30; from translation 0, pan sets translationX to 30 when the zoomed
            // image is wide enough, moving it with the finger.
            pan(imageView, distanceX, distanceY);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            dismiss();
            return true;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.imageDialog);

        // Without the container, showImage is never registered and no image is shown.
        View imageContainer = findViewById(IdRes.imageContainer);
        if (imageContainer == null) {
            return;
        }

        ViewTreeObserver vto = imageContainer.getViewTreeObserver();
        // Widths read in showImage are zero before the first layout, which is why decoding waits
        // for this callback.
        vto.addOnGlobalLayoutListener(this::showImage);
    }
}
