/* Stand-in for the host's API (Confluence is not rebuilt here): how a save is made; the stand-in saves the same way whatever it says. */
package com.atlassian.confluence.core;

public class DefaultSaveContext
{
    public DefaultSaveContext(boolean suppressNotifications, boolean updateLastModifier, boolean suppressEvents)
    {
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        public DefaultSaveContext build()
        {
            return new DefaultSaveContext(false, true, false);
        }
    }
}
