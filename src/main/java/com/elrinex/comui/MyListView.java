package com.elrinex.comui;

public class MyListView extends android.widget.ListView {
}
