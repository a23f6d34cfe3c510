package com.elrinex.comui;

public class HeaderTabWidgetButton extends android.widget.TextView {
}
