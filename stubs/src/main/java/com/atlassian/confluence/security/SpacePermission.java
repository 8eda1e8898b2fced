/* Stand-in for the host's API (Confluence is not rebuilt here): a permission of a space, held by a group or a user. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUserImpl;

public class SpacePermission
{
    private final String type;
    private final String group;
    private final ConfluenceUserImpl userSubject;

    public SpacePermission(String type, String group, ConfluenceUserImpl userSubject)
    {
        this.type = type;
        this.group = group;
        this.userSubject = userSubject;
    }

    public SpacePermission(SpacePermission permission)
    {
        this(permission.type, permission.group, permission.userSubject);
    }

    public String getType()
    {
        return type;
    }

    public String getGroup()
    {
        return group;
    }

    public ConfluenceUserImpl getUserSubject()
    {
        return userSubject;
    }
}
