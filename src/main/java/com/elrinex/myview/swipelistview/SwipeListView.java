package com.elrinex.myview.swipelistview;

public class SwipeListView extends android.widget.ListView {
}
