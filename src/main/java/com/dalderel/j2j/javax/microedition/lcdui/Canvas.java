/*
 * Canvas that keeps its state in its own DisplayableClosure and delegates full-screen mode and
 * game actions to it; key callbacks do nothing unless overridden.
 */
package com.dalderel.j2j.javax.microedition.lcdui;

public abstract class Canvas extends Displayable
{
	protected Canvas()
	{
		this( false );
	}

	protected Canvas( boolean suppressKeyEvents )
	{
		super( new DisplayableClosure( suppressKeyEvents ) );
		// Set after super returns, since this cannot be passed into the super call.
		closure.canvas = this;
	}

	public void setFullScreenMode( boolean mode )
	{
		closure.setFullScreenMode( mode );
	}

	public int getGameAction( int keyCode )
	{
		return closure.getGameAction( keyCode );
	}

	protected void keyPressed( int keyCode )
	{
	}

	protected void keyReleased( int keyCode )
	{
	}
}
