// Stand-in for com.google.android.material.tabs.TabLayout (Material, not served as a jar).
// A row of tabs, each showing its text or icon; the selected one is drawn in the selected text
// colour over an indicator line. A tap selects a tab and tells the listeners.
package com.google.android.material.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends LinearLayout, so the tabs never scroll; Material's TabLayout is a HorizontalScrollView
 * and can scroll in MODE_SCROLLABLE.
 */
public class TabLayout extends LinearLayout {

    /** Tabs share the width of the layout equally. */
    public static final int GRAVITY_FILL = 0;

    /** Hears tab selection. */
    public interface OnTabSelectedListener {
        void onTabReselected(Tab tab);

        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);
    }

    public static class Tab {
        private final TabLayout parent;
        private final TextView view;
        private Object tag;

        Tab(TabLayout parent) {
            this.parent = parent;
            view = new TextView(parent.getContext());
            view.setGravity(Gravity.CENTER);
            view.setSingleLine(true);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int pad = Math.round(12 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad, pad, pad);
            view.setOnClickListener(v -> parent.selectTab(this));
        }

        public Object getTag() {
            return tag;
        }

        public Tab setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Tab setText(int textId) {
            view.setText(textId);
            return this;
        }

        public Tab setIcon(int iconId) {
            Drawable icon = parent.getContext().getDrawable(iconId);
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(null, icon, null, null);
            return this;
        }

        public Tab setContentDescription(int descriptionId) {
            view.setContentDescription(parent.getContext().getText(descriptionId));
            return this;
        }
    }

    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private Tab selected;
    private int textColor;
    private int selectedTextColor;
    private int tabGravity = GRAVITY_FILL;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        indicatorHeight = Math.round(2 * getResources().getDisplayMetrics().density);
        TextView probe = new TextView(context);
        selectedTextColor = probe.getCurrentTextColor();
        textColor = (selectedTextColor & 0x00ffffff) | 0x99000000;
        indicatorPaint.setColor(Color.DKGRAY);
    }

    public Tab newTab() {
        return new Tab(this);
    }

    /** Appends tab; the first tab added becomes the selected one. */
    public void addTab(Tab tab) {
        tabs.add(tab);
        addView(tab.view, tabParams());
        // Selects the first tab without telling any listener; Material's addTab also calls
        // onTabSelected for it.
        if (selected == null) {
            selected = tab;
        }
        applyColors();
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setTabTextColors(int normalColor, int selectedColor) {
        textColor = normalColor;
        selectedTextColor = selectedColor;
        applyColors();
    }

    public void setSelectedTabIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setTabGravity(int gravity) {
        tabGravity = gravity;
        // Any value other than GRAVITY_FILL centres the tabs, including Material's GRAVITY_START.
        setGravity(gravity == GRAVITY_FILL ? Gravity.START : Gravity.CENTER_HORIZONTAL);
        for (Tab tab : tabs) {
            tab.view.setLayoutParams(tabParams());
        }
    }

    private LayoutParams tabParams() {
        return tabGravity == GRAVITY_FILL
                ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    private void selectTab(Tab tab) {
        // Listeners run in the order they were added; Material's TabLayout calls them last-added
        // first.
        List<OnTabSelectedListener> current = new ArrayList<>(listeners);
        if (tab == selected) {
            for (OnTabSelectedListener l : current) {
                l.onTabReselected(tab);
            }
            return;
        }
        Tab old = selected;
        selected = tab;
        applyColors();
        if (old != null) {
            for (OnTabSelectedListener l : current) {
                l.onTabUnselected(old);
            }
        }
        for (OnTabSelectedListener l : current) {
            l.onTabSelected(tab);
        }
    }

    private void applyColors() {
        for (Tab tab : tabs) {
            boolean isSelected = tab == selected;
            tab.view.setSelected(isSelected);
            tab.view.setTextColor(isSelected ? selectedTextColor : textColor);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (selected != null) {
            View v = selected.view;
            // The indicator jumps to the selected tab; Material's indicator slides between tabs.
            canvas.drawRect(v.getLeft(), getHeight() - indicatorHeight, v.getRight(), getHeight(), indicatorPaint);
        }
    }
}
