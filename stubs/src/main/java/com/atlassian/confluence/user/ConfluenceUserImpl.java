/* Stand-in for the host's API (Confluence is not rebuilt here): a user. */
package com.atlassian.confluence.user;

public class ConfluenceUserImpl
{
    private final String name;

    public ConfluenceUserImpl(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
