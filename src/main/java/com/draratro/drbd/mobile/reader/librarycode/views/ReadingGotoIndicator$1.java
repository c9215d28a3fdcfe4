/*
 * Single click handler shared by all tabs. A click on a TabView moves the indicator's ViewPager to
 * that tab's index, and clicks on other views are ignored.
 */
package com.draratro.drbd.mobile.reader.librarycode.views;

import android.view.View;

class ReadingGotoIndicator$1 implements View.OnClickListener {
    
    final ReadingGotoIndicator indicator;

    ReadingGotoIndicator$1(ReadingGotoIndicator indicator) {
        this.indicator = indicator;
    }

    @Override
    public void onClick(View v) {
        if (v instanceof ReadingGotoIndicator$TabView) {
            ReadingGotoIndicator$TabView tv = (ReadingGotoIndicator$TabView) v;
            indicator.viewPager.setCurrentItem(tv.getIndex());
        }
    }
}
