/*
 * MIDlet entry point: it passes its own lifecycle calls to the j2j Core and implements
 * J2JStartProxy. The proxy methods either expose this MIDlet's platform services or forward start,
 * pause and destroy to a CompassMIDlet. That CompassMIDlet is built only by proxyCreateGameMIDlet,
 * and until then the forwarding methods do nothing.
 */
import com.dalderel.j2j.Core;
import com.dalderel.j2j.J2JStartProxy;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class g extends MIDlet implements J2JStartProxy {

	private CompassMIDlet gameMIDlet;

	public g() {
		Core.onInit(this);
	}

	public final void startApp() throws MIDletStateChangeException {
		Core.onInit(this);
		Core.onStartApp();
	}

	public final void pauseApp() {
		Core.onPauseApp();
	}

	public final void destroyApp(boolean b)
			throws MIDletStateChangeException {
		Core.onDestroyApp(b);
	}

	public final void proxyCreateGameMIDlet() {
		// Created once; later calls keep the existing instance.
		if (gameMIDlet == null) {
			gameMIDlet = new CompassMIDlet();
		}
	}

	public final MIDlet proxyGetNativeMIDlet() {
		return this;
	}

	public final void proxyNotifyDestroyed() {
		notifyDestroyed();
	}

	public final void proxyNotifyPaused() {
		notifyPaused();
	}

	public final String proxyGetAppProperty(String key) {
		return getAppProperty(key);
	}

	public final void proxyResumeRequest() {
		resumeRequest();
	}

	public final void proxyStartApp() throws MIDletStateChangeException {
		if (gameMIDlet != null) {
			gameMIDlet.startApp();
		}
	}

	public final void proxyDestroyApp(boolean b)
			throws MIDletStateChangeException {
		if (gameMIDlet != null) {
			gameMIDlet.destroyApp(b);
		}
	}

	public final void proxyPauseApp() {
		if (gameMIDlet != null) {
			gameMIDlet.pauseApp();
		}
	}

	public final boolean proxyPlatformRequest(String url)
			throws ConnectionNotFoundException {
		return platformRequest(url);
	}

	public final int proxyCheckPermission(String permission) {
		return checkPermission(permission);
	}
}
