package app.reader.settings;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * The image of a PDF page in the reading text. Its source is the page number; while the page is
 * zoomed and dragged sideways, the image is drawn shifted by the pan offset.
 */
public class ZoomPanHandler extends ImageSpan
{
	private int panOffset;

	public ZoomPanHandler(final Drawable drawable, final String name)
	{
		super(drawable, name, ImageSpan.ALIGN_BASELINE);
	}

	public void setPanOffset(final int px)
	{
		panOffset = px;
	}

	public int getPanOffset()
	{
		return panOffset;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
			int bottom, Paint paint)
	{
		super.draw(canvas, text, start, end, x + panOffset, top, y, bottom, paint);
	}
}
