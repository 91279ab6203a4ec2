/*
 * Re-exposes the mmapisimple Manager under this package by subclassing it, adding no members.
 */
package com.dalderel.j2j.javax.microedition.media;

public final class Manager extends com.dalderel.j2j.javax.microedition.media.mmapisimple.Manager {
}
