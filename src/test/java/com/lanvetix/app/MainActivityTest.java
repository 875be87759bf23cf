/*
 * Checks that launching MainActivity yields a bridge in which the plugin ids QuotrFileSave and
 * QuotrAppUpdate, the ones the other tests call, resolve to the two plugin classes.
 */
package com.lanvetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.Test;

/** The start: MainActivity builds the Capacitor bridge with both plugins registered. */
public class MainActivityTest extends BridgeTest {
    @Test
    public void launchBuildsTheBridgeWithBothPlugins() {
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge);
        assertEquals(FileSavePlugin.class, bridge.getPlugin("QuotrFileSave").getInstance().getClass());
        assertEquals(AppUpdatePlugin.class, bridge.getPlugin("QuotrAppUpdate").getInstance().getClass());
    }
}
