/*
 * Final, empty Display type whose whole behaviour is inherited from Core.
 */
package com.dalderel.j2j.javax.microedition.lcdui;

import com.dalderel.j2j.Core;

public final class Display extends Core
{
}
