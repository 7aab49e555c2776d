package datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import enums.EnumEntriesKt;
import immutable.ImmutableArrayList;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.enums.EnumEntries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BundledKotlinPiecesTest {

    @Test
    public void dataStoreFileSitsUnderTheAppsFilesDir() {
        Context context = RuntimeEnvironment.getApplication();
        File file = DataStoreFilesKt.dataStoreFile(context, "settings.preferences_pb");
        assertEquals(new File(new File(context.getFilesDir(), "datastore"), "settings.preferences_pb"), file);
    }

    @Test
    public void enumEntriesListIndexAndLookUp() {
        EnumEntries<TimeUnit> entries = EnumEntriesKt.enumEntries(TimeUnit.values());
        assertEquals(Arrays.asList(TimeUnit.values()), entries);
        assertEquals(TimeUnit.values().length, entries.size());
        assertEquals(TimeUnit.SECONDS, entries.get(3));
        assertEquals(3, entries.indexOf(TimeUnit.SECONDS));
        assertEquals(3, entries.lastIndexOf(TimeUnit.SECONDS));
        assertTrue(entries.contains(TimeUnit.DAYS));
        // Another enum's constant with a matching ordinal is neither contained nor found.
        assertFalse(entries.contains(Thread.State.NEW));
        assertEquals(-1, entries.indexOf(Thread.State.NEW));
        assertEquals(-1, entries.indexOf("SECONDS"));
        assertThrows(IndexOutOfBoundsException.class, () -> entries.get(entries.size()));
    }

    /** Guarded list made immutable the way its users do it: a flag checked in ensureMutable. */
    static final class GuardedList<E> extends ImmutableArrayList<E> {
        boolean mutable = true;

        GuardedList() {
            super(4);
        }

        @Override
        public void ensureMutable() {
            if (!mutable) throw new UnsupportedOperationException();
        }
    }

    @Test
    public void immutableArrayListRefusesChangesOnceMadeImmutable() {
        GuardedList<String> list = new GuardedList<>();
        list.add("a");
        list.addAll(Arrays.asList("b", "c", "d"));
        list.subList(2, 4).clear();
        assertEquals(Arrays.asList("a", "b"), list);
        list.mutable = false;
        List<Runnable> changes = Arrays.asList(
                () -> list.add("x"), () -> list.add(0, "x"), () -> list.addAll(List.of("x")),
                () -> list.addAll(0, List.of("x")), () -> list.set(0, "x"), () -> list.remove(0),
                () -> list.remove("a"), () -> list.removeAll(List.of("a")),
                () -> list.retainAll(List.of("a")), list::clear, () -> list.subList(0, 1).clear());
        for (Runnable change : changes) {
            assertThrows(UnsupportedOperationException.class, change::run);
        }
        assertEquals(Arrays.asList("a", "b"), list);
    }
}
