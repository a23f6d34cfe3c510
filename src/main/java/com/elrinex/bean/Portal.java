package com.elrinex.bean;

public class Portal {
}
