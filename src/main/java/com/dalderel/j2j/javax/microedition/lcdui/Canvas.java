package com.dalderel.j2j.javax.microedition.lcdui;

public abstract class Canvas extends Displayable
{
}
