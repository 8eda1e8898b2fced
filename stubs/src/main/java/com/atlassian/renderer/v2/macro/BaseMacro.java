/* Stand-in for the host's API (Confluence is not rebuilt here): an older-style wiki macro. */
package com.atlassian.renderer.v2.macro;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;

import java.util.Map;

public abstract class BaseMacro
{
    public abstract boolean isInline();

    public abstract boolean hasBody();

    public abstract RenderMode getBodyRenderMode();

    public abstract String execute(Map parameters, String body, RenderContext renderContext) throws MacroException;
}
