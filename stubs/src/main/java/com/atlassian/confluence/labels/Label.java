/* Stand-in for the host's API (Confluence is not rebuilt here): a label of content. */
package com.atlassian.confluence.labels;

public class Label
{
    private final String name;

    public Label(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
