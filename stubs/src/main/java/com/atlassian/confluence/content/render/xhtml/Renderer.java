/* Stand-in for the host's API (Confluence is not rebuilt here): the renderer service; the plug-in only holds it. */
package com.atlassian.confluence.content.render.xhtml;

public interface Renderer
{
}
