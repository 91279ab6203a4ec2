/*
 * Game-canvas calls go to the DisplayableClosure behind this displayable: getGraphics wraps its
 * off-screen graphics, flushGraphics and getKeyStates pass straight through.
 */
package com.dalderel.j2j.javax.microedition.lcdui.game;

import com.dalderel.j2j.javax.microedition.lcdui.Canvas;
import com.dalderel.j2j.javax.microedition.lcdui.DisplayableClosure;
import com.dalderel.j2j.javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends Canvas
{
	protected GameCanvas( boolean suppressKeyEvents )
	{
		super( suppressKeyEvents );
	}

	/** The off-screen buffer's graphics, wrapped. */
	protected Graphics getGraphics()
	{
		// The cast holds because getNativeDisplayable returns the closure field; each call builds
		// a new wrapper.
		return new Graphics( ((DisplayableClosure) getNativeDisplayable()).getGraphics() );
	}

	public void flushGraphics()
	{
		((DisplayableClosure) getNativeDisplayable()).flushGraphics();
	}

	public int getKeyStates()
	{
		return ((DisplayableClosure) getNativeDisplayable()).getKeyStates();
	}
}
