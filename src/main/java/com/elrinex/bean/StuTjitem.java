package com.elrinex.bean;

public class StuTjitem {
}
