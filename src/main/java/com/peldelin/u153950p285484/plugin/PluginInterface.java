package com.peldelin.u153950p285484.plugin;

public interface PluginInterface {
    /**
     * Get main activity name
     * @return  Main activity name
     */
    String getPluginMainActivityName();

    /**
     * Gives the plugin the loader it can call back into; the interface itself does not say whether
     * null is accepted or whether a second call replaces the first.
     */
    void SetPluginLoader(PluginLoader loader);

    void SetApplicationPackage(String name);
}
