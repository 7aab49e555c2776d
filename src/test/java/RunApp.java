import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvara.evoicereader.verbaliser.Verbaliser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Locale;

import app.auth.AwsSdkTestRunner;
import localbackend.LocalBackend;
import testsupport.ShadowPdfRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric from the command line (not part of a plain `mvn test`, as the
 * name matches none of surefire's default includes):
 *
 *   mvn -q test -Dtest=RunApp [-Dopen=FILE_OR_URL] [-Dshot=target/run.png]
 *
 * It starts the local replacement of the app's backend, launches the launcher activity that the
 * manifest names (with -Dopen, as an ACTION_VIEW of that file or address, as another app would),
 * dismisses the licence dialog as a user would, lets the app open its book, prints the texts
 * on the screen and saves a screenshot.
 */
@RunWith(AwsSdkTestRunner.class) // the AWS SDK's HTTP transport, for the cloud voices
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class}) // PDF pages drawn with PDFBox
public class RunApp {

    @Test
    public void run() throws Exception {
        LocalBackend backend = LocalBackend.start();
        System.out.println("[run] local backend at " + backend.url());

        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) throw new IllegalStateException("no launcher activity in the manifest of " + pkg);
        String open = System.getProperty("open", "");
        if (!open.isEmpty()) {
            Uri uri = open.matches("[a-z]+://.*") ? Uri.parse(open) : Uri.fromFile(new File(open).getAbsoluteFile());
            intent = new Intent(Intent.ACTION_VIEW).setComponent(intent.getComponent()).setDataAndType(uri, typeOf(open));
        }

        // The service the launcher binds: Robolectric hands its binder to whoever binds it.
        Verbaliser service = Robolectric.buildService(Verbaliser.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Verbaliser.class), service.onBind(new Intent(app, Verbaliser.class)));

        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("[run] application " + app.getClass().getName() + ", starting " + cls.getName()
                + (open.isEmpty() ? "" : " to view " + intent.getData()));
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(300);

        // The licence check: its dialog comes first; the user reads it and presses OK.
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        if (licence != null && licence.isShowing()) {
            System.out.println("[run] dialog: " + shadowOf(licence).getTitle() + " / " + shadowOf(licence).getMessage() + " -> OK");
            licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }

        // The book opens in the background; wait until the reading page shows its text.
        int textId = app.getResources().getIdentifier("content_text_view_res_id", "id", pkg);
        for (int i = 0; i < 300; i++) {
            idle(50);
            TextView text = activity.findViewById(textId);
            if (text != null && text.getText().length() > 0 && text.getLayout() != null) break;
        }
        idle(500);

        View root = activity.getWindow().getDecorView();
        dump(root, "");
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        if (last != null && last != licence && last.isShowing()) {
            System.out.println("[dialog] " + shadowOf(last).getTitle() + " / " + shadowOf(last).getMessage());
        }

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("shot", "target/run.png"));
        if (!out.isAbsolute()) out = new File(System.getProperty("user.dir"), out.getPath());
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("[run] screenshot " + out + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    /** Lets the main looper run for a while, with the app's background threads running too. */
    private static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    /** The type a file manager gives a book file; null lets the app find it out. */
    private static String typeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.startsWith("http")) return null;
        if (n.endsWith(".epub")) return "application/epub+zip";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html";
        if (n.endsWith(".txt")) return "text/plain";
        return null;
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = " #0x" + Integer.toHexString(v.getId());
            }
        }
        String text = "";
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            text = " \"" + (t.length() > 400 ? t.subSequence(0, 400) + "…" : t) + "\"";
        }
        System.out.println("[view] " + indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
