package com.velvara.evoicereader.ui;

import android.view.ViewGroup;
import android.widget.ListView;

import app.res.IdRes;
import app.res.LayoutIds;

import com.velvara.evoicereader.verbaliser.Verbaliser;

/**
 * Page 1 of the main screen: the book's chapters through ReaderListAdapter. A tap on a chapter
 * opens it on the reading page; each row's button records the chapter's audio ahead of time.
 */
class ContentsPage extends BaseScreen
{
  private ReaderListAdapter adapter;

  ContentsPage(int targetIndex, MainActivity activity, Verbaliser verbaliser, ViewGroup container)
  {
    super(targetIndex, activity, verbaliser, container);
  }

  @Override
  int getLayoutId()
  {
    return LayoutIds.contents_page;
  }

  private void showChapters()
  {
    MainActivity activity = activityRef.get();
    if (activity == null || contentView == null)
      return;

    ListView list = contentView.findViewById(IdRes.chapter_list);
    adapter = book == null ? null : new ReaderListAdapter(activity, verbaliser, book);
    list.setAdapter(adapter);
    if (adapter != null)
      list.setSelection(Math.max(0, book.getChapterIndex() - 1));
  }

  private void refresh()
  {
    if (adapter != null)
      adapter.notifyDataSetChanged();
  }

  @Override
  public void onLayoutReady()
  {
    showChapters();
  }

  @Override
  public void onBookChanged()
  {
    if (laidOut)
      showChapters();
  }

  @Override
  public void onShown()
  {
    refresh();
  }

  /** The reading moved to another chapter: the current row moves with it. */
  @Override
  public void onChapterChanged()
  {
    refresh();
  }

  /** A chapter's text is loaded. */
  @Override
  public void onChapterLoaded(int index)
  {
    if (adapter != null)
      adapter.refreshItem(index);
  }

  @Override
  public void onChapterDownloadStateChanged(Integer index)
  {
    if (adapter != null)
      adapter.refreshItem(index);
  }
}
