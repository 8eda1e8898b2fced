/* Stand-in for the host's API (Confluence is not rebuilt here): the permissions of one type on one piece of content. */
package com.atlassian.confluence.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ContentPermissionSet implements Iterable<ContentPermission>
{
    private final List<ContentPermission> permissions;

    public ContentPermissionSet(Collection<ContentPermission> permissions)
    {
        this.permissions = new ArrayList<>(permissions);
    }

    @Override
    public Iterator<ContentPermission> iterator()
    {
        return permissions.iterator();
    }
}
