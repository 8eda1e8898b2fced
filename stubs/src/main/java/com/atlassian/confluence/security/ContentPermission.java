/* Stand-in for the host's API (Confluence is not rebuilt here): a view or edit permission of content, held by a group. */
package com.atlassian.confluence.security;

public class ContentPermission
{
    private final String type;
    private final String group;

    public ContentPermission(String type, String group)
    {
        this.type = type;
        this.group = group;
    }

    public ContentPermission(ContentPermission permission)
    {
        this(permission.type, permission.group);
    }
}
