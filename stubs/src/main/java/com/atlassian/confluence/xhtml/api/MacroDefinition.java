/* Stand-in for the host's API (Confluence is not rebuilt here): one macro found in a storage-format body. */
package com.atlassian.confluence.xhtml.api;

import java.util.Map;

public class MacroDefinition
{
    private final String name;
    private final Map<String, String> parameters;
    private final String storageBodyText;

    public MacroDefinition(String name, Map<String, String> parameters, String storageBodyText)
    {
        this.name = name;
        this.parameters = parameters;
        this.storageBodyText = storageBodyText;
    }

    public String getName()
    {
        return name;
    }

    public Map<String, String> getParameters()
    {
        return parameters;
    }

    public String getStorageBodyText()
    {
        return storageBodyText;
    }
}
