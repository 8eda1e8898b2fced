/* Stand-in for the host's API (Confluence is not rebuilt here): a page was updated. */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageUpdateEvent
{
    private final Page page;

    public PageUpdateEvent(Object source, Page page)
    {
        this.page = page;
    }

    public Page getPage()
    {
        return page;
    }
}
