/* Stand-in for the host's API (Confluence is not rebuilt here): how a macro body is rendered. */
package com.atlassian.renderer.v2;

public final class RenderMode
{
    public static final RenderMode ALL = new RenderMode();

    private RenderMode()
    {
    }
}
