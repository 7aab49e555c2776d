package com.velvara.evoicereader.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.book.BookLoader;
import app.book.BookSession;

import com.velvara.evoicereader.verbaliser.Verbaliser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** What the screen tests share: the narration service that the screens bind, with a small book. */
final class Screens {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The service, answering the screens' bindService as the system would. */
    static Verbaliser service() {
        Verbaliser service = Robolectric.buildService(Verbaliser.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), Verbaliser.class), service.onBind(new Intent()));
        return service;
    }

    /** A book of two chapters opened in the service. */
    static BookSession openBook(Verbaliser service) throws Exception {
        File file = new File(app().getFilesDir(), "two.fb2");
        String fb2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
                + "<book-title>Two</book-title><lang>en</lang></title-info></description><body>"
                + "<section><title><p>One</p></title><p>The cat sat down. The dog ran off.</p></section>"
                + "<section><title><p>Two</p></title><p>Rain fell all day. The cat came home.</p></section>"
                + "</body></FictionBook>";
        Files.write(file.toPath(), fb2.getBytes(StandardCharsets.UTF_8));
        BookSession book = BookLoader.open(BookLoader.resolve(app(), Uri.fromFile(file), null), true, null);
        service.openBook(book);
        return book;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
