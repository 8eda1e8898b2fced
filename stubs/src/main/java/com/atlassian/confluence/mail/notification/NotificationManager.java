/* Stand-in for the host's API (Confluence is not rebuilt here): which users watch which content, kept in memory. */
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUserImpl;

import java.util.HashSet;
import java.util.Set;

public class NotificationManager
{
    private final Set<String> watches = new HashSet<>();

    public void addContentNotification(ConfluenceUserImpl user, ContentEntityObject content)
    {
        watches.add(user.getName() + " " + content.getId());
    }

    public boolean isWatchingContent(ConfluenceUserImpl user, ContentEntityObject content)
    {
        return watches.contains(user.getName() + " " + content.getId());
    }
}
