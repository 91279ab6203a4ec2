package com.dalderel.j2j.javax.microedition.lcdui;

import javax.microedition.lcdui.Command;

public interface CommandListener
{
	/**
	 * called when the user activates the given Command.
	 */
	public void commandAction(Command c, Displayable d);
}
