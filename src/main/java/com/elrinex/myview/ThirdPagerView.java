package com.elrinex.myview;

public class ThirdPagerView extends BasePager {
}
