package com.elrinex.sortlistview;

public class GroupMemberBean  {
}
