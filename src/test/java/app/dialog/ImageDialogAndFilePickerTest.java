/*
 * Drives ImageDialog over a PDF-backed Book2 that runs on a shadowed PdfRenderer. The tests check
 * that a bitmap is shown, that a later layout whose read returns null leaves the shown bitmap
 * unrecycled, and that a double tap followed by a drag zooms by only a small amount. The last test
 * runs FilePicker through its confirmation alert to the open-document request, then passes the
 * result back to the registered callback.
 */
package app.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.result.*;

import app.book.Book2;
import app.res.IdRes;

import com.velvara.evoicereader.ui.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.*;

import testsupport.ShadowPdfRenderer;

/**
 * The ShadowPdfRenderer shadows let PdfRenderer and its pages run under Robolectric, and the
 * dialog's image comes from them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class ImageDialogAndFilePickerTest {

    @Test
    public void showsAnImageOfTheBook() throws Exception {
        Book2 book = Screens.openPdf(Screens.service());
        Activity activity = Robolectric.buildActivity(NotEnoughCreditActivity.class).setup().get();
        // The image is loaded asynchronously, so the test waits until the ImageView holds a
        // drawable before it reads the bitmap.
        ImageDialog viewer = new ImageDialog(activity, "0", book);
        viewer.show();
        Screens.waitFor(() -> ((ImageView) viewer.findViewById(IdRes.image)).getDrawable() != null);
        assertNotNull(((BitmapDrawable) ((ImageView) viewer.findViewById(IdRes.image)).getDrawable()).getBitmap());
    }

    @Test
    public void keepsTheShownImageWhenALaterLayoutCannotReadIt() throws Exception {
        Book2 pdf = Screens.openPdf(Screens.service());
        boolean[] read = {false};
        // The proxy forwards every Book2 call to the real PDF book except readBitmap. That call
        // returns normally until one non-null bitmap has come back, and returns null from then on,
        // so the first layout shows an image and every later read fails.
        Book2 book = (Book2) Proxy.newProxyInstance(Book2.class.getClassLoader(), new Class<?>[]{Book2.class}, (p, m, args) -> {
            if (!m.getName().equals("readBitmap")) return m.invoke(pdf, args);
            if (read[0]) return null;
            Object bitmap = m.invoke(pdf, args);
            read[0] = bitmap != null;
            return bitmap;
        });
        Activity activity = Robolectric.buildActivity(NotEnoughCreditActivity.class).setup().get();
        ImageDialog viewer = new ImageDialog(activity, "0", book);
        viewer.show();
        ImageView image = viewer.findViewById(IdRes.image);
        Screens.waitFor(() -> image.getDrawable() != null);
        // Forcing a global layout on the container makes the dialog read the image again. That
        // read gets null, and the bitmap already on screen must not have been recycled.
        viewer.findViewById(IdRes.imageContainer).getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(((BitmapDrawable) image.getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void aDoubleTapAndDragZoomsLittleByLittle() throws Exception {
        Book2 book = Screens.openPdf(Screens.service());
        Activity activity = Robolectric.buildActivity(NotEnoughCreditActivity.class).setup().get();
        ImageDialog viewer = new ImageDialog(activity, "0", book);
        viewer.show();
        ImageView image = viewer.findViewById(IdRes.image);
        Screens.waitFor(() -> image.getDrawable() != null);
        View container = viewer.findViewById(IdRes.imageContainer);
        long t = SystemClock.uptimeMillis();
        // Each row is {action, milliseconds after t, y}, and x stays at 100. A down at 0 ms, an up
        // at 50 ms and a down at 150 ms form a double tap. The two moves then lower the finger by
        // 30 and 40 pixels, which the dialog turns into a zoom.
        int[][] steps = {{MotionEvent.ACTION_DOWN, 0, 100}, {MotionEvent.ACTION_UP, 50, 100},
                {MotionEvent.ACTION_DOWN, 150, 100}, {MotionEvent.ACTION_MOVE, 170, 130}, {MotionEvent.ACTION_MOVE, 190, 140}};
        for (int[] step : steps) {
            container.dispatchTouchEvent(MotionEvent.obtain(t, t + step[1], step[0], 100, step[2], 0));
        }
        // Together the bounds require a zoom in, but by less than half again for a 40-pixel drag.
        assertTrue(image.getScaleX() > 1f);
        assertTrue(image.getScaleX() < 1.5f);
    }

    @Test
    public void picksAFile() {
        NotEnoughCreditActivity activity = Robolectric.buildActivity(NotEnoughCreditActivity.class).setup().get();
        List<Uri> picked = new ArrayList<>();
        // The callback records the Uri carried in the returned intent's data.
        ActivityResultLauncher<Intent> launcher = activity.registerActivityResultLauncher(
                (ActivityResult r) -> picked.add(r.getData().getData()));
        Screens.handled(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE).addCategory(Intent.CATEGORY_DEFAULT));
        FilePicker.showFilePicker(activity, launcher);
        Screens.idle();
        // FilePicker first shows an alert, and its positive button leads to the open-document
        // request, which Robolectric records instead of launching.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        Uri book = Uri.parse("content://docs/book.epub");
        // Returning RESULT_OK with a chosen Uri runs the launcher callback, so the first picked
        // entry is that Uri.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(book));
        assertEquals(book, picked.get(0));
    }
}
