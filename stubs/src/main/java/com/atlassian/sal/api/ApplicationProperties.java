/* Stand-in for the host's API (Confluence is not rebuilt here): the application's base URL. */
package com.atlassian.sal.api;

public class ApplicationProperties
{
    private final String baseUrl;

    public ApplicationProperties(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }
}
