package com.velvara.evoicereader.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The cover image of the cover page. It draws a thin frame around the picture when asked to,
 * which a book's own cover gets and the app's default cover does not.
 */
public class BorderedImageView extends AppCompatImageView
{
  private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private boolean drawBorder = false;

  public BorderedImageView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setColor(Color.GRAY);
    borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
  }

  public void setDrawBorder(boolean drawBorder)
  {
    this.drawBorder = drawBorder;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    Drawable drawable = getDrawable();
    if (!drawBorder || drawable == null)
      return;

    // The frame follows the picture as it is scaled into the view, not the view's own edges.
    float[] box = {0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()};
    getImageMatrix().mapPoints(box);
    float half = borderPaint.getStrokeWidth() / 2;
    canvas.drawRect(getPaddingLeft() + box[0] + half, getPaddingTop() + box[1] + half,
        getPaddingLeft() + box[2] - half, getPaddingTop() + box[3] - half, borderPaint);
  }
}
