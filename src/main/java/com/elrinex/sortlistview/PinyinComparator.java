package com.elrinex.sortlistview;

public class PinyinComparator  {
}
