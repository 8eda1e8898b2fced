/* Stand-in for the host's API (Confluence is not rebuilt here): the context of converting storage format. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

public interface ConversionContext
{
    ContentEntityObject getEntity();

    String getSpaceKey();

    PageContext getPageContext();
}
