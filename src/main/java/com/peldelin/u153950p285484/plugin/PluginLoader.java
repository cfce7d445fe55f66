package com.peldelin.u153950p285484.plugin;

import android.app.Activity;

/**
 * Implemented by the host side so a plugin can ask for another plugin to be loaded against a
 * running activity.
 */
public interface PluginLoader {
    /**
     * Load a plugin from an activity
     * @param activity  Handle to the main activity
     * @param name      Name of the plugin
     * @param packagename   Package name of the plugin
     * @param dexpathname   Dex path name
     * @param dexpathjar    Dex path to the jar
     * @return  Load result code
     */
    public int LoadPluginFromActivity(Activity activity, String name, String packagename, String dexpathname, String dexpathjar);
}
