/* Stand-in for the host's API (Confluence is not rebuilt here): plug-in settings kept in memory. */
package com.atlassian.sal.api.pluginsettings;

import java.util.HashMap;
import java.util.Map;

public class PluginSettings
{
    private final Map<String, Object> values = new HashMap<>();

    public Object get(String key)
    {
        return values.get(key);
    }

    public Object put(String key, Object value)
    {
        return values.put(key, value);
    }
}
