/* Stand-in for the host's API (Confluence is not rebuilt here): users, their groups and the user of the current request, kept in memory. */
package com.atlassian.sal.api.user;

import com.atlassian.confluence.user.ConfluenceUserImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps users in maps by name, where addUser replaces an earlier entry; the request's user is only
 * the name last passed to setRemoteUsername.
 */
public class UserManager
{
    private final Map<String, UserProfile> profiles = new HashMap<>();
    private final Map<String, ConfluenceUserImpl> users = new HashMap<>();
    private final Map<String, List<String>> groups = new HashMap<>();
    private String remoteUsername;

    public void addUser(String username, String email, String... groupNames)
    {
        profiles.put(username, new UserProfile(username, email));
        users.put(username, new ConfluenceUserImpl(username));
        groups.put(username, List.of(groupNames));
    }

    public void setRemoteUsername(String username)
    {
        this.remoteUsername = username;
    }

    public String getRemoteUsername()
    {
        return remoteUsername;
    }

    public UserProfile getRemoteUser()
    {
        return profiles.get(remoteUsername);
    }

    public UserProfile getUserProfile(String username)
    {
        return profiles.get(username);
    }

    public ConfluenceUserImpl resolve(String username)
    {
        return users.get(username);
    }

    public boolean isUserInGroup(String username, String group)
    {
        return groups.getOrDefault(username, List.of()).contains(group);
    }
}
