package com.elrinex.sortlistview;

public class ClearEditText extends android.widget.EditText {
}
