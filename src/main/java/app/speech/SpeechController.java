package app.speech;

import app.book.Book2;
import app.book.Sentence;
import app.download.DownloadState;
import app.files.FileManager;
import app.quametix.SpeechEngine;
import logging.Log;

import com.velvara.evoicereader.verbaliser.ActivityFeedback;
import com.velvara.evoicereader.verbaliser.TtsEngine;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Pre-records chapters: each sentence's audio is made by the engine and saved in the book's audio
 * folder, where the engine finds it when the sentence is read. Chapters wait in a queue and are
 * recorded one at a time on a worker thread; each chapter's state and progress are kept in the
 * book, and the screen is told when they change.
 */
public class SpeechController {
    private static final String T = "SPEECH_CONTROLLER";
    /** The chapter number that stands for the whole book. */
    private static final int WHOLE_BOOK = -2;

    private final Book2 book;
    private TtsEngine engine;
    private ActivityFeedback<?> ui;
    private final Deque<Integer> queue = new ArrayDeque<>();
    private Thread worker;
    private volatile boolean paused;

    public SpeechController(Book2 book, TtsEngine engine, ActivityFeedback<?> ui) {
        this.book = book;
        this.engine = engine;
        this.ui = ui;
    }

    public synchronized void setEngine(TtsEngine engine) {
        this.engine = engine;
    }

    public synchronized void setUi(ActivityFeedback<?> ui) {
        this.ui = ui;
    }

    public synchronized DownloadState getDownloadState(int chapter) {
        DownloadState state = book.getChapterStatus(chapter);
        return state == null ? DownloadState.IDLE : state;
    }

    /** Queues the chapter (or every chapter, for -2) and starts recording. */
    public synchronized void start(int chapter) {
        if (chapter == WHOLE_BOOK) {
            for (int i = 0; i < book.getChapterCount(); i++) {
                enqueue(i);
            }
        } else {
            enqueue(chapter);
        }
        paused = false;
        if (worker == null) {
            worker = new Thread(this::run, "EvieSpeechController");
            worker.start();
        }
    }

    private void enqueue(int chapter) {
        if (!queue.contains(chapter) && getDownloadState(chapter) != DownloadState.COMPLETE) {
            queue.add(chapter);
            setState(chapter, DownloadState.WAITING, 0);
        }
    }

    /** Stops after the sentence under way; the queue is kept for start. */
    public synchronized void pause() {
        paused = true;
    }

    /** Records the chapter again from its start. */
    public synchronized void restart(int chapter) {
        queue.remove(chapter);
        book.setChapterStatusWithProgress(chapter, DownloadState.WAITING, 0);
        queue.addFirst(chapter);
        setState(chapter, DownloadState.WAITING, 0);
        start(chapter);
    }

    /** Stops and forgets the queue. */
    public synchronized void stop() {
        paused = true;
        for (Integer chapter : queue) {
            setState(chapter, DownloadState.ERROR, 0);
        }
        queue.clear();
    }

    public synchronized boolean isRunning() {
        return worker != null && !paused;
    }

    private synchronized Integer next() {
        if (paused || queue.isEmpty()) {
            worker = null;
            return null;
        }
        return queue.peek();
    }

    private void setState(int chapter, DownloadState state, int progress) {
        book.setChapterStatusWithProgress(chapter, state, progress);
        ActivityFeedback<?> feedback = ui;
        if (feedback != null) {
            feedback.onChapterDownloadStateChanged(chapter);
        }
    }

    private void run() {
        for (Integer chapter; (chapter = next()) != null; ) {
            boolean done = record(chapter);
            synchronized (this) {
                if (done || getDownloadState(chapter) != DownloadState.WAITING) {
                    queue.remove(chapter);
                }
            }
        }
        book.saveMeta();
    }

    /** Records one chapter; false if it was paused or failed. */
    private boolean record(int chapter) {
        int count = book.getChapterPageCount(chapter);
        setState(chapter, DownloadState.DOWNLOADING, 0);
        try {
            for (int page = 0; page < count; page++) {
                if (paused) {
                    setState(chapter, DownloadState.WAITING, page * 100 / count);
                    return false;
                }
                Sentence sentence = new Sentence(chapter, page);
                String key = sentence.serialize();
                SpeechEngine speechEngine = (SpeechEngine) engine;
                String text = speechEngine.processText(book.getTextAt(sentence));
                File file = new File(speechEngine.getAudioPath(key));
                if (!text.isEmpty() && !file.exists()) {
                    try (InputStream audio = speechEngine.getAudioStream(key, text)) {
                        FileManager.saveAudio(audio, file.getAbsolutePath());
                    }
                }
                setState(chapter, DownloadState.DOWNLOADING, (page + 1) * 100 / count);
            }
            setState(chapter, DownloadState.COMPLETE, 100);
            return true;
        } catch (Exception e) {
            if (Log.isLoggable(T, android.util.Log.ERROR))
                Log.error(T, "Failed to record chapter " + chapter, e);
            setState(chapter, DownloadState.ERROR, 0);
            return false;
        }
    }
}
