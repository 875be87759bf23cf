/*
 * Registers the update plugin and FileSavePlugin before super.onCreate starts the Capacitor
 * bridge, so web code can call both.
 */
package com.lanvetix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(FileSavePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
