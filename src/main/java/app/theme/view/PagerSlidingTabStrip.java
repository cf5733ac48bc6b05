/*
 * Builds a horizontal row of text tabs from a ViewPager's adapter titles and draws a bar under the
 * selected tab. setViewPager installs its own page listener on the pager, builds one TextView per
 * page with the style fields set so far, and selects the pager's current item; later page
 * selections go through the same selectTab, which marks the tab selected, scrolls it into view and
 * redraws the bar. Page events are passed on to the listener given to setOnPageChangeListener,
 * since the pager's own listener slot is taken here.
 */
package app.theme.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of text tabs, one per page of a ViewPager, with an underline under the selected tab.
 * The style setters take effect for the tabs built by setViewPager, so call them first.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * The only child of the scroll view; tab i is child i, matching page i of the pager.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private ViewPager pager;
    /**
     * Gets every page event after this strip has handled it.
     */
    private ViewPager.OnPageChangeListener delegateListener;
    /**
     * Index of the tab the bar is drawn under; onDraw reads it.
     */
    private int currentPosition = 0;

    /**
     * The style fields are read only while tabs are built, so changing them later does not restyle
     * existing tabs.
     */
    private int tabPadding;
    private int scrollOffset;
    private int indicatorHeight;
    private int textSize;
    private ColorStateList textColor;
    /**
     * When true, tabs share the width equally instead of each taking its text width.
     */
    private boolean shouldExpand = false;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the container stretch to the full width, which equal-share tabs need when they fit
        // without scrolling.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // Without this the view would skip onDraw and the bar would never appear.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // White until setIndicatorColor is called.
        indicatorPaint.setColor(Color.WHITE);
    }

    /**
     * Horizontal padding of each tab, how far from the left edge the selected tab is scrolled,
     * and the height of the underline, all in pixels.
     */
    public void setTabDimensions(int tabPadding, int scrollOffset, int indicatorHeight) {
        this.tabPadding = tabPadding;
        this.scrollOffset = scrollOffset;
        this.indicatorHeight = indicatorHeight;
    }

    public void setTextSize(int textSizePx) {
        this.textSize = textSizePx;
    }

    public void setTextColorStateList(int colorRes) {
        this.textColor = getResources().getColorStateList(colorRes);
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        // Only the paint changes, so a redraw is enough to show the new colour.
        invalidate();
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegateListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        // Replaces any listener set earlier on the pager with setOnPageChangeListener; use this
        // class's setter to receive page events instead.
        pager.setOnPageChangeListener(new PageListener());
        // Clears old tabs, so calling again rebuilds the row for the new adapter.
        tabsContainer.removeAllViews();
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            addTab(i, pager.getAdapter().getPageTitle(i));
        }
        // Marks the start page without waiting for a page event.
        selectTab(pager.getCurrentItem());
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setPadding(tabPadding, 0, tabPadding, 0);
        // A size of 0, the default, keeps the TextView's own text size.
        if (textSize > 0) {
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        if (textColor != null) {
            // The selected state set in selectTab lets this state list colour the chosen tab.
            tab.setTextColor(textColor);
        }
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The final position captured here ties each tab to its page.
                pager.setCurrentItem(position);
            }
        });
        LinearLayout.LayoutParams params = shouldExpand
                ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        tabsContainer.addView(tab, params);
    }

    /**
     * Called for the pager's current item at setup and for each page selection afterwards.
     */
    private void selectTab(int position) {
        currentPosition = position;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setSelected(i == position);
        }
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // Scrolls so the tab's left edge sits scrollOffset pixels from the left, clamped at 0:
            // a tab at 40 with offset 100 scrolls to 0, one at 400 scrolls to 300.
            smoothScrollTo(Math.max(0, tab.getLeft() - scrollOffset), 0);
        }
        // Redraws so the bar moves to the new tab.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentPosition);
        // No tab at that index, e.g. an empty adapter, means no bar.
        if (tab == null) {
            return;
        }
        int height = getHeight();
        // The bar spans the tab's width at the bottom; height 48 with indicatorHeight 4 fills rows
        // 44 to 48, and an indicatorHeight of 0 draws nothing.
        canvas.drawRect(tab.getLeft(), height - indicatorHeight, tab.getRight(), height, indicatorPaint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (delegateListener != null) {
                delegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The strip updates before the delegate hears of the change.
            selectTab(position);
            if (delegateListener != null) {
                delegateListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegateListener != null) {
                delegateListener.onPageScrollStateChanged(state);
            }
        }
    }
}
