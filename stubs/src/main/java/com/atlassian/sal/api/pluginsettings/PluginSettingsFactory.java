/* Stand-in for the host's API (Confluence is not rebuilt here): hands out the one global settings store. */
package com.atlassian.sal.api.pluginsettings;

public class PluginSettingsFactory
{
    private final PluginSettings globalSettings = new PluginSettings();

    public PluginSettings createGlobalSettings()
    {
        return globalSettings;
    }
}
