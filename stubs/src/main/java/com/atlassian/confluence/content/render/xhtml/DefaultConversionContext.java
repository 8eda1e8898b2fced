/* Stand-in for the host's API (Confluence is not rebuilt here): a conversion context made from a page context. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

public class DefaultConversionContext implements ConversionContext
{
    private final PageContext pageContext;

    public DefaultConversionContext(PageContext pageContext)
    {
        this.pageContext = pageContext;
    }

    @Override
    public ContentEntityObject getEntity()
    {
        return pageContext.getEntity();
    }

    @Override
    public String getSpaceKey()
    {
        return pageContext.getSpaceKey();
    }

    @Override
    public PageContext getPageContext()
    {
        return pageContext;
    }
}
