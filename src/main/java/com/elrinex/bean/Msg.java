package com.elrinex.bean;

public class Msg {
}
