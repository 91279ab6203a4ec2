package com.dalderel.j2j.javax.microedition.lcdui;

/**
 * Wrapped displayable: stands on a native displayable, which the native
 * Display shows (see {@link com.dalderel.j2j.Core#setCurrent(Displayable)}).
 */
public abstract class Displayable
{
	final DisplayableClosure closure;

	Displayable( DisplayableClosure closure )
	{
		this.closure = closure;
	}

	public final javax.microedition.lcdui.Displayable getNativeDisplayable()
	{
		return closure;
	}

	public boolean isShown()
	{
		return closure.isShown();
	}

	/** Called by Core when this displayable is shown, by the application or on start. */
	public void j2j_onShowNotify( boolean onStart )
	{
		showNotify();
	}

	/** Called by Core when this displayable is hidden, by the application or on pause. */
	public void j2j_onHideNotify( boolean onPause )
	{
		hideNotify();
	}

	protected void showNotify()
	{
	}

	protected void hideNotify()
	{
	}
}
