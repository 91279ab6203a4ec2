/*
 * Gives applications an abstract base with lifecycle callbacks for subclasses to implement, while
 * its final helper methods hold no instance state and hand each request straight to a static
 * method on Core with the same argument.
 */
package com.dalderel.j2j.javax.microedition.midlet;

import com.dalderel.j2j.Core;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class MIDlet {
    
    /**
     * Subclasses supply the start, pause and destroy behaviour; this class never invokes these
     * callbacks itself.
     */
    public abstract void startApp() throws MIDletStateChangeException;
    
    public abstract void pauseApp();
    
    public abstract void destroyApp(boolean unconditional)
                               throws MIDletStateChangeException;
    
    /**
     * The final helpers cannot be overridden, so every notification or query always reaches Core.
     */
    public final void notifyDestroyed() {
        Core.notifyDestroyed();
    }
    
    public final void notifyPaused() {
        Core.notifyPaused();
    }
    
    public final String getAppProperty(String key) {
        return Core.getAppProperty(key);
    }
    
    public final void resumeRequest() {
        Core.resumeRequest();
    }
    
    /**
     * The result and any ConnectionNotFoundException come from Core.platformRequest unchanged.
     */
    public final boolean platformRequest(String URL)
      throws ConnectionNotFoundException {
        return Core.platformRequest(URL);
    }
    
    public final int checkPermission(String permission) {
        return Core.checkPermission(permission);
    }
}
