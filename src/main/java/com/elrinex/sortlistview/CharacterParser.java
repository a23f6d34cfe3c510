package com.elrinex.sortlistview;

public class CharacterParser  {
}
