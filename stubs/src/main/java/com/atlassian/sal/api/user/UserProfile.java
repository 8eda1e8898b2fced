/* Stand-in for the host's API (Confluence is not rebuilt here): a user's name and e-mail. */
package com.atlassian.sal.api.user;

public class UserProfile
{
    private final String username;
    private final String email;

    public UserProfile(String username, String email)
    {
        this.username = username;
        this.email = email;
    }

    public String getUsername()
    {
        return username;
    }

    public String getEmail()
    {
        return email;
    }
}
