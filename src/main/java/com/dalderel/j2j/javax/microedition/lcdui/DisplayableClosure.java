package com.dalderel.j2j.javax.microedition.lcdui;

import com.dalderel.j2j.Core;

/**
 * The native side of a wrapped canvas: the displayable that the native Display
 * shows. It passes the host's key events to the wrapped canvas and its own
 * show/hide to Core.
 */
public class DisplayableClosure extends javax.microedition.lcdui.game.GameCanvas {

	Canvas canvas;

	DisplayableClosure(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
	}

	public javax.microedition.lcdui.Graphics getGraphics() {
		return super.getGraphics();
	}

	protected void keyPressed(int keyCode) {
		canvas.keyPressed(keyCode);
	}

	protected void keyReleased(int keyCode) {
		canvas.keyReleased(keyCode);
	}

	protected void showNotify() {
		// Not on the host's thread: the start may hold Core's lock while it waits for this show.
		Core.spawnDaemon(new Runnable() {
			public void run() {
				Core.j2j_onShowNotify(DisplayableClosure.this);
			}
		});
	}

	protected void hideNotify() {
		Core.j2j_onHideNotify(this);
	}
}
