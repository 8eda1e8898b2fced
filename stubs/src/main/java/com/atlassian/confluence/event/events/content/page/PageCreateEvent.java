/* Stand-in for the host's API (Confluence is not rebuilt here): a page was created. */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageCreateEvent
{
    private final Page page;

    public PageCreateEvent(Object source, Page page)
    {
        this.page = page;
    }

    public Page getPage()
    {
        return page;
    }
}
