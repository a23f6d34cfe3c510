package com.elrinex.bean;

public class GroupUser {
}
