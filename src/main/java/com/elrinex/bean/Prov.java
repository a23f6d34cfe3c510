package com.elrinex.bean;

public class Prov {
}
