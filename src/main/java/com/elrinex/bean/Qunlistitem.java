package com.elrinex.bean;

public class Qunlistitem {
}
