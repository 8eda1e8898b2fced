/* Stand-in for the host's API (Confluence is not rebuilt here): text properties of content, kept in memory. */
package com.atlassian.confluence.core;

import java.util.HashMap;
import java.util.Map;

public class ContentPropertyManager
{
    private final Map<String, String> properties = new HashMap<>();

    public String getTextProperty(ContentEntityObject entity, String key)
    {
        return entity == null ? null : properties.get(entity.getId() + "\n" + key);
    }

    public void setTextProperty(ContentEntityObject entity, String key, String value)
    {
        properties.put(entity.getId() + "\n" + key, value);
    }
}
