/*
 * Declares a proxy over the MIDlet lifecycle: creating the game MIDlet, exposing the native
 * MIDlet, start, pause and destroy with their notifications, app properties, platform requests and
 * permission checks.
 */
package com.dalderel.j2j;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public interface J2JStartProxy
{
	public void proxyCreateGameMIDlet();

	public MIDlet proxyGetNativeMIDlet();
	
	public void proxyNotifyDestroyed();

	public void proxyNotifyPaused();

	public String proxyGetAppProperty(String key);
	
	public void proxyResumeRequest();
	
	public void proxyStartApp() throws MIDletStateChangeException;

	/**
	 * As in MIDlet.destroyApp, unconditional tells whether throwing to refuse destruction is
	 * allowed.
	 */
	public void proxyDestroyApp(boolean unconditional) throws MIDletStateChangeException;
	
	public void proxyPauseApp();

	public boolean proxyPlatformRequest(String url) throws ConnectionNotFoundException;

	public int proxyCheckPermission(String permission);
}
