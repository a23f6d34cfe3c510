package com.elrinex.bean;

public class TeaListItem {
}
