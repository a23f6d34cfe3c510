package com.elrinex.sortlistview;

public class SortGroupMemberAdapter extends android.widget.BaseAdapter {
}
