// Stand-in for the swipe list library's listener (not served by any registry reached here).
package com.fortysevendeg.swipelistview;

/**
 * Callbacks of a SwipeListView; each does nothing until overridden.
 */
public class BaseSwipeListViewListener {

    public void onClickFrontView(int position) {
    }
}
