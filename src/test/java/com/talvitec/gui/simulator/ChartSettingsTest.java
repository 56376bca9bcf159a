/*
 * Checks that JMSCLog.saveSettings stores logEventHeight in user preferences, where JMSCLog's
 * static initialiser reads it back. It does this by loading the class anew in a separate class
 * loader. The preferences node is snapshotted first and put back afterwards.
 */
package com.talvitec.gui.simulator;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import org.junit.Test;

public class ChartSettingsTest {
    @Test
    public void savedSettingIsReadAtNextStart() throws Exception {
        Preferences prefs = Preferences.userRoot().node("/com/talvitec/gui");
        Map<String, String> before = new HashMap<String, String>();
        // The snapshot of the node's keys and values lets the finally block take back what the
        // test writes.
        for (String key : prefs.keys()) {
            before.put(key, prefs.get(key, null));
        }
        int height = JMSCLog.logEventHeight;
        try {
            JMSCLog.logEventHeight = 37;
            JMSCLog.saveSettings();
            // A new class loader runs JMSCLog's static initialiser again, as a new start does.
            String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
            URL[] urls = new URL[path.length];
            for (int i = 0; i < path.length; i++) {
                urls[i] = new File(path[i]).toURI().toURL();
            }
            Class<?> fresh = Class.forName(JMSCLog.class.getName(), true,
                    new URLClassLoader(urls, ClassLoader.getPlatformClassLoader()));
            assertEquals(37, fresh.getField("logEventHeight").getInt(null));
        } finally {
            JMSCLog.logEventHeight = height;
            // Keys that saveSettings added are removed, then every earlier value is put back.
            for (String key : prefs.keys()) {
                if (!before.containsKey(key)) {
                    prefs.remove(key);
                }
            }
            for (Map.Entry<String, String> e : before.entrySet()) {
                prefs.put(e.getKey(), e.getValue());
            }
        }
    }
}
