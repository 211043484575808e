// Stand-in for the swipe list library's list view (not served by any registry reached here).
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A ListView whose rows have a front, their last child, over the buttons behind it. A tap on a
 * row's front goes to the listener; a long press opens the row, hiding its front so that the
 * buttons behind it show, and closes any other open row.
 */
public class SwipeListView extends ListView {

    private View openedFront;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
                closeOpenedItems();
                ViewGroup group = (ViewGroup) row;
                openedFront = group.getChildAt(group.getChildCount() - 1);
                openedFront.setVisibility(INVISIBLE);
                return true;
            }
        });
    }

    public void setSwipeListViewListener(final BaseSwipeListViewListener listener) {
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                listener.onClickFrontView(position);
            }
        });
    }

    public void closeOpenedItems() {
        if (openedFront != null) {
            openedFront.setVisibility(VISIBLE);
            openedFront = null;
        }
    }
}
