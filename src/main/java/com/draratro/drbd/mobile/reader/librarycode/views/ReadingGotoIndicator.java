/*
 * Row of equal-width tabs that mirrors a ViewPager whose adapter also supplies each tab's title
 * and icon. setViewPager checks the adapter, registers this indicator as the pager's page listener
 * and builds the tabs; it must come before notifyDataSetChanged or setCurrentItem. A tab click
 * moves the pager, the selection comes back through onPageSelected, and setCurrentItem recolors
 * the tabs. Page events are also passed to an optional listener.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.viewpagerindicator.PageIndicator;

/**
 * Tab indicator for a ViewPager whose tabs show a title and an icon.
 */
public class ReadingGotoIndicator
      extends LinearLayout
      implements PageIndicator {

    /**
     * Package-private so the tab click handler can move the pager. It stays null until
     * setViewPager runs.
     */
    ViewPager viewPager;
    private OnPageChangeListener pageChangeListener;
    private LayoutInflater inflater;
    private LinearLayout tabContainer;
    /**
     * Kept across rebuilds so that notifyDataSetChanged can restore the highlight.
     */
    private int currentItem;

    public ReadingGotoIndicator(Context context) {
        this(context, null);
    }

    public ReadingGotoIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        inflater = LayoutInflater.from(context);
        tabContainer = new LinearLayout(getContext());
        addView(tabContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Discards and re-inflates every tab from the adapter on each call, so the tabs match the
     * adapter's current count.
     */
    public void notifyDataSetChanged() {
        tabContainer.removeAllViews();
        ReadingGotoIndicator$TabInfoProvider adapter = (ReadingGotoIndicator$TabInfoProvider) viewPager.getAdapter();
        int count = ((PagerAdapter) adapter).getCount();
        for (int i = 0; i < count; i++) {
            String title = adapter.getTitle(i);
            int resourceId = adapter.getResourceId(i);
            ReadingGotoIndicator$TabView tabView = (ReadingGotoIndicator$TabView) inflater.inflate(LayoutIds.readingGotoTab, null);
            tabView.init(title, resourceId, i);
            tabView.setFocusable(true);
            tabView.setOnClickListener(tabClickListener);
            // A width of 0 with weight 1 splits the row equally: three tabs in a 900-pixel row get
            // 300 pixels each.
            tabContainer.addView(tabView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Only a value above count is pulled back; for example, currentItem 5 with 3 tabs becomes
        // 2.
        if (currentItem > count) {
            currentItem = count - 1;
        }
        setCurrentItem(currentItem);
        requestLayout();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(arg0);
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(arg0, arg1, arg2);
        }
    }

    @Override
    public void onPageSelected(int arg0) {
        // The highlight is updated before the outside listener hears of the selection.
        setCurrentItem(arg0);
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(arg0);
        }
    }

    /**
     * Only recolors the tabs and does not move the pager. An index with no matching tab leaves
     * every tab unselected in the unselected color.
     */
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        currentItem = item;
        int tabCount = tabContainer.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            View v = tabContainer.getChildAt(i);
            boolean isSelected = (i == item);
            v.setSelected(isSelected);
            if (isSelected) {
                v.setBackgroundColor(Color.parseColor("#474747"));
            } else {
                v.setBackgroundColor(Color.parseColor("#303030"));
            }
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * The pager holds a single page-change listener, so this replaces any listener set on it
     * directly. Callers who want page events pass their listener to setOnPageChangeListener here,
     * which forwards the events.
     */
    public void setViewPager(ViewPager view) {
        PagerAdapter adapter = view.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        if (!(adapter instanceof ReadingGotoIndicator$TabInfoProvider)) {
            throw new IllegalStateException(
                  "ViewPager adapter must implement TitleProvider to be used with TitlePageIndicator.");
        }
        viewPager = view;
        view.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    /**
     * The initial position only sets the highlight; the pager's own current page is unchanged.
     */
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    private OnClickListener tabClickListener = new ReadingGotoIndicator$1(this);
}
