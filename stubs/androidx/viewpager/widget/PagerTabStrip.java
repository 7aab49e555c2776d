// Stand-in for androidx.viewpager.widget.PagerTabStrip (androidx.viewpager, not served as a jar).
// Placed inside a ViewPager in the layout, it shows the titles that the pager's adapter gives for
// the previous, current and next pages, underlines the current one with the indicator colour, and
// a tap on the previous or next title turns the pager to that page.
package androidx.viewpager.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerTabStrip extends LinearLayout {

    private final TextView prevText;
    private final TextView currText;
    private final TextView nextText;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private ViewPager pager;
    private int position;

    public PagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        float density = context.getResources().getDisplayMetrics().density;
        indicatorHeight = Math.round(3 * density);
        int pad = Math.round(8 * density);
        setPadding(pad, pad, pad, pad + indicatorHeight);
        prevText = addTitle(context, Gravity.START | Gravity.CENTER_VERTICAL);
        currText = addTitle(context, Gravity.CENTER);
        nextText = addTitle(context, Gravity.END | Gravity.CENTER_VERTICAL);
        prevText.setOnClickListener(v -> turnTo(position - 1));
        nextText.setOnClickListener(v -> turnTo(position + 1));
        setTextColor(currText.getCurrentTextColor());
        indicatorPaint.setColor(Color.DKGRAY);
    }

    private TextView addTitle(Context context, int gravity) {
        TextView title = new TextView(context);
        title.setGravity(gravity);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return title;
    }

    /** Colour of the titles; the side titles are drawn fainter than the current one. */
    public void setTextColor(int color) {
        currText.setTextColor(color);
        int faint = (color & 0x00ffffff) | ((Color.alpha(color) * 6 / 10) << 24);
        prevText.setTextColor(faint);
        nextText.setTextColor(faint);
    }

    /** Colour of the line under the current title. */
    public void setTabIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    private void turnTo(int page) {
        if (pager != null && pager.getAdapter() != null && page >= 0 && page < pager.getAdapter().getCount()) {
            pager.setCurrentItem(page);
        }
    }

    /** Called by the pager when its adapter or current page changes. */
    void updateTitles(ViewPager pager, int position) {
        this.pager = pager;
        this.position = position;
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        currText.setText(position < count ? adapter.getPageTitle(position) : null);
        prevText.setText(position - 1 >= 0 && position - 1 < count ? adapter.getPageTitle(position - 1) : null);
        nextText.setText(position + 1 < count ? adapter.getPageTitle(position + 1) : null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currText.length() > 0) {
            float textWidth = Math.min(currText.getWidth(), currText.getPaint().measureText(currText.getText().toString()));
            float center = currText.getLeft() + currText.getWidth() / 2f;
            int bottom = getHeight();
            canvas.drawRect(center - textWidth / 2f - 8, bottom - indicatorHeight,
                    center + textWidth / 2f + 8, bottom, indicatorPaint);
        }
    }
}
