package com.elrinex.myview;

public class CircularImage extends android.widget.ImageView {
}
