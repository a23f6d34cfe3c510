package com.elrinex.myview.swipelistview;

public class BaseSwipeListViewListener  {
}
