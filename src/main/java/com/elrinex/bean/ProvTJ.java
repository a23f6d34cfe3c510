package com.elrinex.bean;

public class ProvTJ {
}
