/*
 * Shows a book's annotations as list rows: a title, an excerpt tinted by annotation type, and an
 * optional note. A tap or long press on a row selects it, which collapses the previously selected
 * row and expands the new one with action buttons and four-line text. selectedPosition survives
 * view recycling, so getView can redraw the expanded state when the list rebinds rows. The edit,
 * remove and open buttons pass their row's annotation back to the owning activity.
 */
package com.velvara.evoicereader.ui;

import app.book.Book2;
import app.dialog.ColorScheme;
import app.dialog.ColorSchemeDrawable;
import app.reader.model.Annotation;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Objects;

class BookmarkAdapter extends ArrayAdapter<Annotation>
{
    /**
     * Receives the open, delete and edit requests raised by the row buttons.
     */
    private final BookmarksActivity activity;
    /**
     * May be null, in which case getBookmarkTitle falls back to a formatted chapter number.
     */
    private final Book2 formatter;
    
    /**
     * Is -1 when no row is selected; getView compares it with each position it binds.
     */
    private int selectedPosition = -1;
    /**
     * The row view whose actions are currently expanded, so that hideActions can collapse it
     * before another row opens.
     */
    private View selectedView = null;
    
    private void handleItemClick(AdapterView parent, View itemView, int position, long id)
    {
        selectItem(parent, itemView, position);
    }
    
    private boolean handleItemLongClick(AdapterView parent, View itemView, int position, long id)
    {
        selectItem(parent, itemView, position);
        // Returning true consumes the long press, so no ordinary click fires after it.
        return true;
    }
    
    /**
     * Extends the rectangle one row height below the item. For example, a row 60 high requests
     * 0 to 120 in its own coordinates.
     */
    private static void scrollIntoView(View itemView, AdapterView parent)
    {
        Rect rect = new Rect(0, 0,
                itemView.getWidth(), itemView.getHeight() * 2);
        // Passing false as the immediate flag lets the list animate the scroll instead of jumping.
        parent.requestChildRectangleOnScreen(itemView, rect, false);
    }
    
    private void openBookmark(Annotation item)
    {
        activity.selectBookmark(item);
    }
    
    private void removeBookmark(Annotation item)
    {
        activity.deleteBookmark(item);
    }
    
    private void editBookmark(Annotation item)
    {
        activity.editBookmark(item);
    }
    
    private void onEditClick(Annotation item, View view)
    {
        editBookmark(item);
    }
    
    private void onRemoveClick(Annotation item, View view)
    {
        removeBookmark(item);
    }
    
    private void onOpenClick(Annotation item, View view)
    {
        openBookmark(item);
    }
    
    private void hideActions()
    {
        // Does nothing before the first selection; otherwise it returns the old row to one-line
        // text with its actions hidden.
        if (selectedView != null) {
            selectedView.findViewById(IdRes.bookmark_extra_actions).setVisibility(View.GONE);
            selectedView.findViewById(IdRes.bookmark_actions).setVisibility(View.GONE);
            ((TextView) selectedView.findViewById(IdRes.bookmark_excerpt)).setMaxLines(1);
            ((TextView) selectedView.findViewById(IdRes.bookmark_note)).setMaxLines(1);
        }
    }
    
    private void selectItem(AdapterView<?> parent, View itemView, int position)
    {
        try {
            selectedPosition = position;
            Annotation item = getItem(position);
            Objects.requireNonNull(item); // For regular use this won't happen, but, just in case it does.
            // Collapsing before expanding matters: when the same row is tapped again, the row ends
            // up expanded rather than hidden.
            hideActions();
            showActions(itemView, item);
            // Posting defers the scroll until layout has applied the expanded height, so the
            // measured height includes the actions.
            parent.post(() -> scrollIntoView(itemView, parent));
        }
        catch (Exception ignore) {
        }
    }
    
    private void showActions(View itemView, Annotation item)
    {
        selectedView = itemView;
        View originalPosition = itemView.findViewById(IdRes.bookmark_extra_actions);
        // Entries typed as the current reading position never get the extra actions row.
        if (item.getType() != ColorScheme.currentReadingPosition) {
            originalPosition.setVisibility(View.VISIBLE);
        }
        else {
            originalPosition.setVisibility(View.GONE);
        }
        selectedView.findViewById(IdRes.bookmark_actions).setVisibility(View.VISIBLE);
        ((TextView) selectedView.findViewById(IdRes.bookmark_excerpt)).setMaxLines(4);
        ((TextView) selectedView.findViewById(IdRes.bookmark_note)).setMaxLines(4);
    }
    
    public BookmarkAdapter(final BookmarksActivity activity, final List<Annotation> bookmarks, final Book2 formatter)
    {
        // ArrayAdapter inflates the row layout and fills the title view; getView then overwrites
        // that title with getBookmarkTitle.
        super(activity, LayoutIds.bookmark_item, IdRes.bookmark_title, bookmarks);
        this.activity = activity;
        this.formatter = formatter;
        // The activity's content view must already contain the bookmark list, because the click
        // listeners are attached here.
        AdapterView list = activity.findViewById(IdRes.bookmark_list);
        list.setOnItemClickListener((parent, view, position, id) -> handleItemClick(parent, view, position, id));
        list.setOnItemLongClickListener((parent, view, position, id) -> handleItemLongClick(parent, view, position, id));
    }
    
    private String getBookmarkTitle(Annotation item)
    {
        String title = item.getChapterTitle();
        if (title == null) {
            if (formatter != null) {
                title = formatter.describePosition(item.bookmark);
            }
            else {
                title = getContext().getString(StringIds.bookmark_position_format, item.bookmark.chapter);
            }
            // Caches the computed title on the annotation, so later binds skip formatting.
            item.setChapterTitle(title);
        }
        return title;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        View itemView = super.getView(position, view, parent);
        Annotation item = getItem(position);
        if (item == null) {
            return itemView;
        }
        TextView bookmarkTitle = itemView.findViewById(IdRes.bookmark_title);
        bookmarkTitle.setText(getBookmarkTitle(item));
        TextView highlightedText = itemView.findViewById(IdRes.bookmark_excerpt);
        // The color span covers the whole excerpt, from 0 to its length.
        SpannableStringBuilder str = new SpannableStringBuilder(item.excerpt);
        str.setSpan(new ColorSchemeDrawable(activity, item.getType()), 0, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        highlightedText.setText(str);
        TextView highlightNote = itemView.findViewById(IdRes.bookmark_note);
        if ("".equals(item.getNote())) {
            highlightNote.setVisibility(View.GONE);
        }
        else {
            highlightNote.setVisibility(View.VISIBLE);
            highlightNote.setText(item.getNote());
        }
        // Listeners are rebound on every call because a recycled row still holds the previous
        // item's listeners.
        itemView.findViewById(IdRes.bookmark_edit_button).setOnClickListener((view1) -> onEditClick(item, view1));
        itemView.findViewById(IdRes.bookmark_remove_button).setOnClickListener((view1) -> onRemoveClick(item, view1));
        itemView.findViewById(IdRes.bookmark_open_button).setOnClickListener((view1) -> onOpenClick(item, view1));
        View separator = itemView.findViewById(IdRes.bookmark_actions);
        View originalPosition = itemView.findViewById(IdRes.bookmark_extra_actions);
        // A recycled view may carry another row's expanded state, so every unselected row is reset
        // to hidden actions and one line of text.
        if (position == selectedPosition) {
            separator.setVisibility(View.VISIBLE);
            if (item.getType() != ColorScheme.currentReadingPosition) {
                originalPosition.setVisibility(View.VISIBLE);
            }
            else {
                originalPosition.setVisibility(View.GONE);
            }
        }
        else {
            separator.setVisibility(View.GONE);
            originalPosition.setVisibility(View.GONE);
            highlightedText.setMaxLines(1);
            highlightNote.setMaxLines(1);
        }
        return itemView;
    }
}
