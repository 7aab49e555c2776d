/*
 * Keeps the library of books in one static list and shows it with a cover, metadata, a progress
 * bar and a sliding action panel for the selected row. Loading and sorting run on a one-thread
 * executor, and order saves run on another; results and errors come back to the UI thread through
 * ThreadUtils. Covers load on their own threads, one per bound row, and coverTasks maps each row
 * view to its latest task so a rebind cancels the stale one. Moving a row rewrites the custom
 * order on disk. A separate static reading order lets getNextTitle find the book that follows a
 * given one.
 */
package com.velvara.evoicereader.ui;

import app.dialog.DialogHelper;
import app.dialog.LibrarySort;
import app.files.FileManager;
import logging.Log;
import app.reader.model.BookMeta;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;
import sort.CustomOrderComparator;
import sort.DefaultComparator;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.velvara.evoicereader.preference.AppPrefs;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ReadingListAdapter extends ArrayAdapter<BookMeta>
{
    private static final String LOG_TAG = "READING_LIST";
    /**
     * Static, and handed to ArrayAdapter as its backing list, so every adapter instance shares and
     * mutates the same items.
     */
    private static final LinkedList<BookMeta> readingItems = new LinkedList<>();
    /**
     * Book keys in list order, replaced by loadReadingOrder and saveReadingOrder and read by
     * getNextTitle.
     */
    private static List<String> readingOrder = new ArrayList<>();
    
    private final ReadingListActivity activity;
    /**
     * The book open in the reader, or null; isCurrent compares items with it using equals.
     */
    private final BookMeta currentItem;
    
    private View selectedView = null;
    private int selectedPosition = -1;
    
    /**
     * Capacity 2 bounds the waiting sorts; reload clears the queue first so that only the newest
     * request waits.
     */
    final BlockingQueue<Runnable> sortQueue = new ArrayBlockingQueue<>(2);
    final ExecutorService sortExecutor = newSerialExecutor(sortQueue);
    /**
     * A ConcurrentHashMap, because cover threads remove entries while the UI thread adds them.
     */
    final Map<View, CoverLoadTask> coverTasks = new ConcurrentHashMap<>();
    final BlockingQueue<Runnable> saveQueue = new ArrayBlockingQueue<>(2);
    final ExecutorService saveExecutor = newSerialExecutor(saveQueue);
    /**
     * Kept so saveCustomOrderAsync can pull a still-queued, superseded task out of saveQueue.
     */
    private Runnable pendingCustomOrderSave = null;
    private Runnable pendingReadingOrderSave = null;
    
    private static ExecutorService newSerialExecutor(BlockingQueue<Runnable> queue)
    {
        // One core thread and one maximum thread run tasks strictly in submission order; a submit
        // that finds the bounded queue full is rejected by the default policy.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, queue);
        // Lets the single thread exit after one idle minute instead of living as long as the
        // adapter.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
    
    private List<String> getTitles()
    {
        // Collects book keys in display order, which becomes the saved reading order.
        final int count = getCount();
        List<String> titles = new ArrayList<>(count);
        for (int nn = 0; nn < count; nn++) {
            BookMeta item = getItem(nn);
            if (item != null) {
                titles.add(nn, item.bookKey);
            }
        }
        return titles;
    }
    
    public static String getNextTitle(String title)
    {
        String nextTitle = null;
        // With readingOrder [a, b, c], "b" gives index 1 and returns "c"; "c" is last and "x" is
        // absent, so both give null.
        int nextPosition = readingOrder.indexOf(title);
        if (nextPosition != -1 && nextPosition < readingOrder.size() - 1) {
            nextTitle = readingOrder.get(++nextPosition);
        }
        return nextTitle;
    }
    
    /**
     * <p>Returns the appropriate Comparator based on the user's preference.</p>
     * <p>As a fallback, when no custom ordering is stored,
     * DefaultComparator will be returned.</p>
     *
     * @return Comparator appropriate for the user's LibrarySort preference
     **/
    private Comparator<BookMeta> getSortComparator()
    {
        Comparator<BookMeta> comparator = AppPrefs.getLibrarySortOrder().getComparator();
        // A custom-order preference is rebuilt with the map read from disk on each call; an empty
        // map falls back to default ordering.
        if (comparator instanceof CustomOrderComparator) {
            Map<String, Integer> customOrder = FileManager.loadCustomOrder();
            if (customOrder.isEmpty()) {
                comparator = new DefaultComparator();
            }
            else {
                comparator = new CustomOrderComparator(customOrder);
            }
        }
        return comparator;
    }
    
    /**
     * Supplies the destination position when an item is moved within the list.
     * A functional interface with zero-argument 'getPosition' method.
     */
    interface PositionProvider
    {
        int getPosition();
    }
    
    private void moveItem(BookMeta item, PositionProvider position)
    {
        try {
            // Manual moves are allowed only under the custom sort, because any other comparator
            // would undo them on the next sort.
            if (LibrarySort.CUSTOM.equals(AppPrefs.getLibrarySortOrder())) {
                // The item is removed before the provider is asked for the position, so the bottom
                // target counts the shortened list: with 5 rows, getCount returns 4 and the item
                // is appended last.
                remove(item);
                insert(item, position.getPosition());
                saveCustomOrderAsync();
            }
            else {
                DialogHelper.showMessage(activity, StringIds.error_title, StringIds.custom_sort_required);
            }
        }
        catch (Exception ignore) {
            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.debug(LOG_TAG, "There was an error saving the custom order to disk.");
            }
        }
    }
    
    private boolean isCurrent(BookMeta item)
    {
        // Null-checked so that no current book means no row is treated as current.
        return currentItem != null && currentItem.equals(item);
    }
    
    private void onOpenClick(BookMeta bookMeta, View view)
    {
        openBook(bookMeta);
    }
    
    private void onDeleteClick(BookMeta bookMeta, View view)
    {
        showDeleteDialog(bookMeta);
    }
    
    private void onMoveToTop(BookMeta item, View view)
    {
        moveItem(item, () -> 0);
    }
    
    private void onMoveToBottom(BookMeta item, View view)
    {
        moveItem(item, this::getCount);
    }
    
    private void showSortError()
    {
        DialogHelper.showMessage(activity, StringIds.error_title, StringIds.sort_failed);
    }
    
    private void showLoadOrderError()
    {
        DialogHelper.showMessage(activity, StringIds.error_title, StringIds.sort_failed);
    }
    
    private void showCustomOrderError()
    {
        DialogHelper.showMessage(activity, StringIds.error_title, StringIds.save_custom_order_failed);
    }
    
    private void showReadingOrderError()
    {
        DialogHelper.showMessage(activity, StringIds.error_title, StringIds.save_reading_order_failed);
    }
    
    private void refreshItems(LinkedList<BookMeta> items)
    {
        // Replaces the whole backing list, then asks the activity to scroll to the current book.
        clear();
        addAll(items);
        activity.scrollToCurrentBook();
    }
    
    private void sortAndRefresh()
    {
        // Runs on the sort executor, so the library is read from disk off the UI thread.
        LinkedList<BookMeta> ordered = FileManager.loadLibrary();
        try {
            ordered.sort(getSortComparator());
        }
        catch (Exception ignore) {
            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.debug(LOG_TAG, "Sorting reading list failed for comparator " + getSortComparator());
            }
            // A failed sort still falls through to the refresh below, showing the library in its
            // loaded order.
            ThreadUtils.runOnUiThread(this::showLoadOrderError);
        }
        ThreadUtils.runOnUiThread(() -> refreshItems(ordered));
    }
    
    private void saveCustomOrder()
    {
        // Snapshots the row positions at call time.
        saveCustomOrder(buildPositionMap());
    }
    
    private void saveCustomOrder(Map<String, Integer> orderMap)
    {
        try {
            FileManager.saveCustomOrder(orderMap);
        }
        catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, android.util.Log.ERROR)) {
                Log.error(LOG_TAG, "Failed to save the custom order", e);
            }
            // The write happens on the save executor, so the error dialog is posted back to the UI
            // thread.
            ThreadUtils.runOnUiThread(this::showCustomOrderError);
        }
    }
    
    private Map<String, Integer> buildPositionMap()
    {
        Map<String, Integer> orderMap = new HashMap<>();
        final int count = getCount();
        for (int nn = 0; nn < count; nn++) {
            BookMeta item = getItem(nn);
            if (item != null) {
                // Maps each book key to its row index; with rows [k1, k2], it gives {k1=0, k2=1}.
                orderMap.put(item.bookKey, nn);
            }
        }
        return orderMap;
    }
    
    private void saveReadingOrder()
    {
        saveReadingOrder(getTitles());
    }
    
    private void saveReadingOrder(List<String> titles)
    {
        try {
            // The static order is replaced before the write, so getNextTitle uses the new order
            // even if saving fails.
            readingOrder = titles;
            FileManager.saveReadingOrder(readingOrder);
        }
        catch (Exception e) {
            if (Log.isLoggable(LOG_TAG, android.util.Log.ERROR)) {
                Log.error(LOG_TAG, "Failed to save the reading order", e);
            }
            ThreadUtils.runOnUiThread(this::showReadingOrderError);
        }
    }
    
    public static void loadReadingOrder()
    {
        // Static, so the order can be loaded without an adapter instance.
        readingOrder = FileManager.loadReadingOrder();
        if (readingOrder.isEmpty() && Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.debug(LOG_TAG, "No reading order set yet.");
        }
    }
    
    private void recycleCover(View view)
    {
        // A placeholder for the log messages in case reading the title fails.
        CharSequence displayName = "Unknown";
        try {
            displayName = ((TextView) view.findViewById(IdRes.book_title)).getText();
            ImageView coverView = view.findViewById(IdRes.book_cover);
            Drawable drawable = coverView.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null) {
                    // Frees the bitmap's pixels when the row is scrapped; the drawable is cleared
                    // next so the view never draws a recycled bitmap.
                    bitmap.recycle();
                }
                coverView.setImageDrawable(null);
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                    Log.debug(LOG_TAG, "Cover bitmap recycled for " + displayName);
                }
            }
        }
        catch (Exception e) {
            if (Log.isLoggable(LOG_TAG, android.util.Log.ERROR)) {
                Log.error(LOG_TAG, "Failed to recycle the cover bitmap for " + displayName, e);
            }
        }
    }
    
    private void openBook(BookMeta item)
    {
        try {
            Intent intent = new Intent();
            // Only a different book is returned, under result code 20 with its serialized source;
            // choosing the current book just closes the list.
            if (!isCurrent(item)) {
                intent.putExtra("book_ref", item.getSource().serialize());
                activity.setResult(20, intent);
            }
            activity.finish();
        }
        catch (Exception e) {
            if (Log.isLoggable(LOG_TAG, android.util.Log.ERROR)) {
                Log.error(LOG_TAG, "Error sending the intent to open a file from reading list " + item.uri, e);
            }
        }
    }
    
    private void showDeleteDialog(BookMeta item)
    {
        // The dialog wording differs when the book being deleted is the one open in the reader.
        int messageId = isCurrent(item) ? StringIds.delete_current_book_message
                : StringIds.delete_book_message;
        DialogHelper.showConfirmation(activity, StringIds.delete_book_title,
                messageId,
                (di, i) -> deleteItem(item, di, i), null);
    }
    
    private void deleteItem(BookMeta item, DialogInterface dialog, int i)
    {
        // Tells the activity first, then drops the row, then deletes the book's folder on disk.
        activity.notifyBookDeleted(item.uri);
        remove(item);
        FileManager.deleteBookFolder(item.bookKey);
    }
    
    private void bindItemButtons(View view, BookMeta item)
    {
        view.findViewById(IdRes.open_button).setOnClickListener((view1) -> onOpenClick(item, view1));
        view.findViewById(IdRes.delete_button).setOnClickListener((view1) -> onDeleteClick(item, view1));
        view.findViewById(IdRes.move_top_button).setOnClickListener((view1) -> onMoveToTop(item, view1));
        view.findViewById(IdRes.move_bottom_button).setOnClickListener((view1) -> onMoveToBottom(item, view1));
    }
    
    /**
     * Starts 10 pixels past the view's right edge and glides to its resting position in 200 ms.
     */
    private void slideIn(View view)
    {
        view.setTranslationX(view.getWidth() + 10);
        view.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", 0);
        animator.setDuration(200);
        animator.start();
    }
    
    private void slideOut(View view)
    {
        // Only animates the panel off to the right; the visibility is left unchanged.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", view.getWidth() + 10);
        animator.setDuration(200);
        animator.start();
    }
    
    private void loadCover(View view, BookMeta item)
    {
        if (item == null) {
            return;
        }
        // A recycled row may still have a load running for its previous book, so that task is
        // cancelled before a new one is attached.
        CoverLoadTask loadTask = coverTasks.get(view);
        if (loadTask != null) {
            loadTask.cancel();
        }
        final CoverLoadTask coverTask = new CoverLoadTask(item.displayName)
        {
            @Override
            public void run()
            {
                // Checked before the disk read so that a superseded task skips loading entirely.
                if (cancelled) {
                    if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                        Log.debug(LOG_TAG, "Cover load task canceled for " + title);
                    }
                    return;
                }
                try {
                    Bitmap bitmap = FileManager.loadCoverBitmap(item.uri);
                    // Views may only be touched on the UI thread, so applying the bitmap is posted
                    // there.
                    ThreadUtils.runOnUiThread(() -> applyCover(view, bitmap, item));
                }
                catch (Exception e) {
                    if (Log.isLoggable(LOG_TAG, android.util.Log.ERROR)) {
                        Log.error(LOG_TAG, "Failed to load the cover for " + item.displayName, e);
                    }
                }
            }
            
            private void applyCover(View view, Bitmap bitmap, BookMeta item)
            {
                // Checked again because the row may have been rebound while the bitmap was
                // loading.
                if (cancelled) {
                    if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                        Log.debug(LOG_TAG, "Cover load task canceled for " + title);
                    }
                    return;
                }
                try {
                    ImageView coverView = view.findViewById(IdRes.book_cover);
                    if (bitmap != null) {
                        coverView.setImageDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
                    }
                    else {
                        // A null bitmap means the book has no cover, so the default image is
                        // shown.
                        coverView.setImageResource(DrawableRes.default_cover);
                    }
                    if (!cancelled) {
                        coverTasks.remove(view);
                    }
                    if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                        Log.debug(LOG_TAG, "Cover load task complete for " + title);
                    }
                }
                catch (Exception e) {
                    if (Log.isLoggable(LOG_TAG, android.util.Log.ERROR)) {
                        Log.error(LOG_TAG, "Failed to load the cover for " + item.displayName, e);
                    }
                }
            }
        };
        coverTasks.put(view, coverTask);
        // Each cover gets its own thread rather than the sort or save executors, so slow covers
        // never delay sorting or saving.
        new Thread(coverTask).start();
    }
    
    public void reload()
    {
        // Drops any sort still waiting, so that only this newest request runs after the one in
        // progress.
        sortQueue.clear();
        sortExecutor.execute(this::sortAndRefresh);
    }
    
    public void saveCustomOrderAsync()
    {
        // Only a queued custom-order save is dropped, since this one supersedes it.
        saveQueue.remove(pendingCustomOrderSave);
        // The positions are captured now on the calling thread, so the background write saves this
        // exact order.
        final Map<String, Integer> orderMap = buildPositionMap();
        pendingCustomOrderSave = () -> saveCustomOrder(orderMap);
        saveExecutor.execute(pendingCustomOrderSave);
    }
    
    public void saveReadingOrderAsync()
    {
        // Only a queued reading-order save is dropped, so at most one save of each kind waits.
        saveQueue.remove(pendingReadingOrderSave);
        final List<String> titles = getTitles();
        pendingReadingOrderSave = () -> saveReadingOrder(titles);
        saveExecutor.execute(pendingReadingOrderSave);
    }
    
    /**
     * Stores the preference before sorting, because getSortComparator reads it back.
     */
    public void setSortOrder(LibrarySort order)
    {
        AppPrefs.setLibrarySortOrder(order);
        sortItems();
    }
    
    public void sortItems()
    {
        Comparator<BookMeta> comparator = getSortComparator();
        try {
            // Sorts the adapter in place on the calling thread; the error dialog is still posted
            // to the UI thread.
            sort(comparator);
        }
        catch (Exception ignore) {
            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.debug(LOG_TAG, "Sorting reading list failed for comparator " + comparator);
            }
            ThreadUtils.runOnUiThread(this::showSortError);
        }
    }
    
    public void clearReadingList()
    {
        // Iterates from the end because each remove shifts the positions of later rows.
        for (int nn = getCount() - 1; nn >= 0; nn--) {
            BookMeta item = getItem(nn);
            if (item != null) {
                activity.notifyBookDeleted(item.uri);
                remove(item);
                FileManager.deleteBookFolder(item.bookKey);
            }
        }
    }
    
    ReadingListAdapter(final ReadingListActivity activity, final BookMeta currentItem)
    {
        super(activity, LayoutIds.reading_list_item, IdRes.book_title, readingItems);
        this.currentItem = currentItem;
        this.activity = activity;
        final ListView readingListView = activity.findViewById(IdRes.reading_list);
        readingListView.setOnItemClickListener(new ItemClickListener());
        // Fires when the list scraps a row view, so the bitmap of a row that scrolled off is
        // released.
        readingListView.setRecyclerListener(view -> {
            recycleCover(view); // Trigger offloading of the cover bitmap.
        });
        // Starts the asynchronous load at once, so the list fills in after construction returns.
        reload();
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        final View itemView = super.getView(position, view, parent);
        BookMeta item = getItem(position);
        if (item == null) {
            return itemView; // Render an empty entry at the given position rather than raise an exception.
        }
        // Runs before the text is filled in; the cover appears later, when its thread finishes.
        loadCover(itemView, item);
        ((TextView) itemView.findViewById(IdRes.book_title)).setText(item.title);
        TextView authors = itemView.findViewById(IdRes.book_authors);
        if (item.authors.isEmpty()) {
            authors.setVisibility(View.GONE);
        }
        else {
            authors.setText(item.authors);
            authors.setVisibility(View.VISIBLE);
        }
        TextView publishingInfo = itemView.findViewById(IdRes.book_publishing_info);
        if (item.publishingInfo.isEmpty()) {
            publishingInfo.setVisibility(View.GONE);
        }
        else {
            publishingInfo.setText(item.publishingInfo);
            publishingInfo.setVisibility(View.VISIBLE);
        }
        final Resources resources = activity.getResources();
        TextView originalFileName = itemView.findViewById(IdRes.original_file_name);
        if (item.originalFileName == null || item.originalFileName.isEmpty()) {
            originalFileName.setVisibility(View.GONE);
        } else{
            originalFileName.setText(resources.getString(StringIds.original_file_name_format, item.originalFileName));
            originalFileName.setVisibility(View.VISIBLE);
        }
        final Context context = getContext();
        final TextView originalPosition = itemView.findViewById(IdRes.reading_position);
        final View readingStatusBar = itemView.findViewById(IdRes.reading_status_bar);
        if (isCurrent(item)) {
            String savedPosition = activity.getStatusText();
            if (savedPosition == null) {
                originalPosition.setVisibility(View.GONE);
            }
            else {
                originalPosition.setText(savedPosition);
                originalPosition.setVisibility(View.VISIBLE);
            }
            readingStatusBar.setBackground(ResourcesCompat.getDrawable(context.getResources(), DrawableRes.current_book_background, context.getTheme()));
        }
        else {
            originalPosition.setVisibility(View.GONE);
            readingStatusBar.setBackground(ResourcesCompat.getDrawable(context.getResources(), DrawableRes.book_background, context.getTheme()));
        }
        ProgressBar progressBar = itemView.findViewById(IdRes.reading_progress);
        Resources.Theme theme = activity.getTheme();
        Drawable progressDrawable;
        // Keeps a sliver visible for unstarted books and treats nearly finished ones as done: 1
        // shows 2, 50 shows 50, and 99 shows 100 with the completion drawable.
        if (item.percentComplete < 2) {
            progressBar.setProgress(2);
            progressDrawable = ResourcesCompat.getDrawable(resources, DrawableRes.reading_progress_drawable, theme);
        }
        else if (item.percentComplete > 98) {
            progressDrawable = ResourcesCompat.getDrawable(resources, DrawableRes.reading_complete_drawable, theme);
            progressBar.setProgress(100);
        }
        else {
            progressDrawable = ResourcesCompat.getDrawable(resources, DrawableRes.reading_progress_drawable, theme);
            progressBar.setProgress(item.percentComplete);
        }
        progressBar.setProgressDrawable(progressDrawable);
        View actions = itemView.findViewById(IdRes.book_actions);
        // Restores the open action panel when a recycled row is rebound at the selected position;
        // the translation is reset because a slide may have left it shifted.
        if (selectedPosition == position) {
            bindItemButtons(itemView, item);
            actions.setTranslationX(0);
            actions.setVisibility(View.VISIBLE);
            selectedView = actions;
        }
        else {
            // INVISIBLE rather than GONE keeps the panel's space, so rows do not change height
            // when it slides in.
            actions.setVisibility(View.INVISIBLE);
        }
        return itemView;
    }
    
    /**
     * Cancellation is a flag that run and applyCover check; a thread that is already reading from
     * disk is not interrupted.
     */
    private abstract static class CoverLoadTask implements Runnable
    {
        boolean cancelled;
        final String title;
        
        public void cancel()
        {
            cancelled = true;
        }
        
        public CoverLoadTask(String title)
        {
            this.title = title;
        }
    }
    
    private class ItemClickListener implements AdapterView.OnItemClickListener
    {
        private static void scrollIntoView(View itemView, AdapterView parent)
        {
            // Scrolls only when the row is partly outside the list, either above the top or below
            // the bottom.
            if (itemView.getTop() < 0 || itemView.getBottom() > parent.getHeight()) {
                Rect rect = new Rect(0, 0, itemView.getWidth(), itemView.getHeight());
                parent.requestChildRectangleOnScreen(itemView, rect, false);
            }
        }
        
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
        {
            if (selectedView != null) {
                // The previously open panel always slides out, including when the same row was
                // tapped again.
                slideOut(selectedView);
            }
            // Deselect the current item.
            if (selectedView == itemView.findViewById(IdRes.book_actions)) {
                selectedView.announceForAccessibility(activity.getString(StringIds.actions_hidden));
                selectedPosition = -1;
                selectedView = null;
                return;
            }
            BookMeta item = getItem(position);
            if (item == null) {
                return; // Return here to prevent a null pointer exception at the bindItemButtons method.
            }
            bindItemButtons(itemView, item);
            selectedPosition = position;
            selectedView = itemView.findViewById(IdRes.book_actions);
            selectedView.announceForAccessibility(activity.getString(StringIds.actions_shown));
            slideIn(selectedView);
            // Posted so the scroll check uses the row's bounds after the panel is shown.
            parent.post(() -> scrollIntoView(itemView, parent));
        }
    }
}
