package com.elrinex.bean;

public class LXR {
}
