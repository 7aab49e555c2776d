/*
 * Maps the drawable names used across the app to their generated R.drawable ids. Each field holds
 * an int resource id for APIs that take a drawable id, not a Drawable. Several fields give
 * camelCase names to snake_case resources, such as icCopy for ic_copy.
 */
package app.res;

import com.velvara.evoicereader.R;

/** Drawable resource ids under the names the callers use, bound to R. */
public final class DrawableRes {
    /**
     * The fields are static but not final, so their values are not compile-time constants and
     * can't be used as switch case labels.
     */
    public static int book_background = R.drawable.book_background;
    public static int c = R.drawable.c;
    public static int current_book_background = R.drawable.current_book_background;
    public static int d = R.drawable.d;
    /**
     * DEFAULT_COVER and default_cover both hold R.drawable.default_cover, so either name gives the
     * same id.
     */
    public static int DEFAULT_COVER = R.drawable.default_cover;
    public static int default_cover = R.drawable.default_cover;
    public static int e = R.drawable.e;
    public static int ic_cancel = R.drawable.ic_cancel;
    public static int ic_coming_soon = R.drawable.ic_coming_soon;
    public static int ic_donate = R.drawable.ic_donate;
    /**
     * The ic_download fields are separate ids with nothing in this class tying them to a download
     * state, so the caller chooses which icon shows for which state.
     */
    public static int ic_download = R.drawable.ic_download;
    public static int ic_download_done = R.drawable.ic_download_done;
    public static int ic_download_error = R.drawable.ic_download_error;
    public static int ic_download_waiting = R.drawable.ic_download_waiting;
    public static int ic_export = R.drawable.ic_export;
    public static int ic_info = R.drawable.ic_info;
    public static int ic_media_play = R.drawable.ic_media_play;
    public static int ic_media_stop = R.drawable.ic_media_stop;
    public static int ic_menu_auto = R.drawable.ic_menu_auto;
    public static int ic_menu_enlarge = R.drawable.ic_menu_enlarge;
    public static int ic_menu_helpfeedback = R.drawable.ic_menu_helpfeedback;
    public static int ic_menu_time = R.drawable.ic_menu_time;
    public static int ic_play = R.drawable.ic_play;
    public static int ic_update = R.drawable.ic_update;
    public static int icAudioComic = R.drawable.ic_audio_comic;
    public static int icAudioReading = R.drawable.ic_audio_reading;
    public static int icCopy = R.drawable.ic_copy;
    public static int icEditBookmark = R.drawable.ic_edit_bookmark;
    public static int icEditPronunciation = R.drawable.ic_edit_pronunciation;
    public static int icEnterFullScreen = R.drawable.ic_enter_full_screen;
    public static int icExitFullScreen = R.drawable.ic_exit_full_screen;
    public static int icOpenImage = R.drawable.ic_open_image;
    public static int icOpenLink = R.drawable.ic_open_link;
    public static int icReadFromHere = R.drawable.ic_read_from_here;
    public static int icRemovePronunciation = R.drawable.ic_remove_pronunciation;
    public static int icTranslate = R.drawable.ic_translate;
    public static int placeholder = R.drawable.placeholder;
    public static int reading_complete_drawable = R.drawable.reading_complete_drawable;
    public static int reading_progress_drawable = R.drawable.reading_progress_drawable;
    public static int scrollThumb = R.drawable.scroll_thumb;
}
