package com.dalderel.j2j.javax.microedition.lcdui;

public class DisplayableClosure {
}
