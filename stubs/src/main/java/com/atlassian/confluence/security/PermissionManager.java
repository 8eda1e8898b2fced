/* Stand-in for the host's API (Confluence is not rebuilt here): permissions granted in memory; one granted on a space holds for its pages. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUserImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PermissionManager
{
    /** The whole site: a permission granted on it, such as ADMINISTER, holds for the site's settings. */
    public static final Object TARGET_APPLICATION = new Object();

    private final Map<Object, Set<String>> granted = new HashMap<>();

    public void grant(String username, Permission permission, Object target)
    {
        granted.computeIfAbsent(target, t -> new HashSet<>()).add(username + " " + permission);
    }

    public boolean hasPermission(ConfluenceUserImpl user, Permission permission, Object target)
    {
        String grant = user.getName() + " " + permission;
        return granted.getOrDefault(target, Set.of()).contains(grant)
                || target instanceof Page && granted.getOrDefault(((Page) target).getSpace(), Set.of()).contains(grant);
    }
}
