/*
 * Round-trips ID3 frames through an Android Parcel under Robolectric. Each one must come back as a
 * different object that is equal and has the same hash. Frames nested inside chapter and
 * table-of-contents frames are part of that comparison.
 */
package id3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// App is not in the build yet; the frames need no application of their own.
@Config(application = android.app.Application.class)
public class Id3FrameParcelTest {

    private static Id3Frame throughParcel(Id3Frame frame) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(frame, 0);
            // Writing leaves the position at the end, so it must be rewound before reading.
            parcel.setDataPosition(0);
            return parcel.readParcelable(Id3Frame.class.getClassLoader());
        } finally {
            // The parcel is recycled even when reading throws.
            parcel.recycle();
        }
    }

    @Test
    public void eachFrameComesBackEqualFromAParcel() {
        CommentFrame comment = new CommentFrame("eng", "note", "Read aloud");
        PrivateFrame priv = new PrivateFrame("PRIV", new byte[] {1, 2, 3});
        // The fifth argument is beyond the int range, so it must survive the parcel as a long.
        ChapterFrame chapter = new ChapterFrame("ch1", 10, 20, 0L, 5000000000L, new Id3Frame[] {comment, priv});
        // The table of contents holds the chapter, which holds two frames, so equality is checked
        // two levels deep.
        TableOfContentsFrame toc = new TableOfContentsFrame("toc", true, false, new String[] {"ch1", "ch2"}, new Id3Frame[] {chapter});
        for (Id3Frame frame : new Id3Frame[] {comment, priv, chapter, toc}) {
            Id3Frame back = throughParcel(frame);
            assertNotSame(frame, back);
            assertEquals(frame, back);
            assertEquals(frame.hashCode(), back.hashCode());
        }
    }
}
