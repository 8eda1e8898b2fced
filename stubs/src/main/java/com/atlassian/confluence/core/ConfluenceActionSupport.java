/* Stand-in for the host's API (Confluence is not rebuilt here): the base of admin actions. */
package com.atlassian.confluence.core;

public class ConfluenceActionSupport
{
    public String execute() throws Exception
    {
        return "success";
    }
}
