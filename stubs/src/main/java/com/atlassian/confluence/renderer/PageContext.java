/* Stand-in for the host's API (Confluence is not rebuilt here): the render context of a piece of content; an included one keeps the context it started from. */
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.renderer.RenderContext;

public class PageContext extends RenderContext
{
    private final ContentEntityObject entity;
    private final PageContext originalContext;

    public PageContext(ContentEntityObject entity)
    {
        this(entity, null);
    }

    public PageContext(ContentEntityObject entity, PageContext previousContext)
    {
        this.entity = entity;
        this.originalContext = previousContext == null ? this : previousContext.getOriginalContext();
    }

    public ContentEntityObject getEntity()
    {
        return entity;
    }

    public PageContext getOriginalContext()
    {
        return originalContext;
    }

    public String getSpaceKey()
    {
        return entity instanceof Page && ((Page) entity).getSpace() != null ? ((Page) entity).getSpace().getKey() : null;
    }
}
