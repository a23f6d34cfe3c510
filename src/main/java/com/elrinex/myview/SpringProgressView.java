package com.elrinex.myview;

public class SpringProgressView extends android.view.View {
}
