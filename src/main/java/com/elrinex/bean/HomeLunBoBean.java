package com.elrinex.bean;

public class HomeLunBoBean {
}
