package com.velvara.evoicereader.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text view of the reading page. Between beginUpdate and endUpdate several settings (colours,
 * typeface, size, justification, line spacing) are changed with one layout pass at the end
 * instead of one per setter.
 */
public class JustifiedTextView extends AppCompatTextView
{
  private int updates = 0;
  private boolean layoutRequested = false;

  public JustifiedTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public void beginUpdate()
  {
    updates++;
  }

  public void endUpdate()
  {
    if (updates > 0 && --updates == 0 && layoutRequested)
    {
      layoutRequested = false;
      requestLayout();
    }
  }

  @Override
  public void requestLayout()
  {
    if (updates > 0)
    {
      layoutRequested = true;
      return;
    }
    super.requestLayout();
  }
}
