package com.elrinex.adapter;

public class MsgListItem {
}
