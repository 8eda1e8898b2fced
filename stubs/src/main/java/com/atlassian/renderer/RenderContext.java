/* Stand-in for the host's API (Confluence is not rebuilt here): the context of a render. */
package com.atlassian.renderer;

public class RenderContext
{
}
