package com.elrinex.sortlistview;

public class AddSortGroupMemberAdapter extends android.widget.BaseAdapter {
}
