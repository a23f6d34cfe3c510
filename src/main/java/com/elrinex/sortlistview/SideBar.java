package com.elrinex.sortlistview;

public class SideBar extends android.view.View {
}
