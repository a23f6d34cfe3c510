package com.elrinex.bean;

public class TaeaTJmsg {
}
