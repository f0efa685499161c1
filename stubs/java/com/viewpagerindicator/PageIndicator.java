/*
 * Stand-in for the view-pager indicator library, which is served only as an apklib for the old
 * support library: an indicator follows the pages of a ViewPager.
 */
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator {
    void setViewPager(ViewPager view);
}
