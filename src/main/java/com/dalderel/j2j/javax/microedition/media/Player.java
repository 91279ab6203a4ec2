package com.dalderel.j2j.javax.microedition.media;

/**
 * Marker type for players handed out by the media managers.
 */
public interface Player {
}
