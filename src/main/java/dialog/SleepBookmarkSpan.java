package dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import app.res.ColorRes;

/**
 * Marks, on the reading page, the sentence where the sleep timer stopped the reading: a small dot
 * drawn before the sentence's first character. It carries the note of the stop (its time).
 */
public class SleepBookmarkSpan extends ReplacementSpan
{
  private final String note;
  private final int color;

  public SleepBookmarkSpan(Context context, String note)
  {
    this.note = note;
    this.color = context.getColor(ColorRes.pageLabelActive);
  }

  public String getNote()
  {
    return note;
  }

  private static float markWidth(Paint paint)
  {
    return paint.getTextSize() * 0.8f;
  }

  @Override
  public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
  {
    if (fm != null)
      paint.getFontMetricsInt(fm);
    return Math.round(markWidth(paint) + paint.measureText(text, start, end));
  }

  @Override
  public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
  {
    float mark = markWidth(paint);
    int textColor = paint.getColor();
    paint.setColor(color);
    canvas.drawCircle(x + mark / 2, y - paint.getTextSize() / 3, mark / 4, paint);
    paint.setColor(textColor);
    canvas.drawText(text, start, end, x + mark, y, paint);
  }
}
