/* Stand-in for the host's API (Confluence is not rebuilt here): sets the view or edit permissions of content. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;

import java.util.Set;

public class ContentPermissionManager
{
    public void setContentPermissions(Set<ContentPermission> permissions, ContentEntityObject entity, String type)
    {
        entity.permissionSets.put(type, new ContentPermissionSet(permissions));
    }
}
