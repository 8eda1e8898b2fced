/* Stand-in for the host's API (Confluence is not rebuilt here): the settings scope of one space, named by its key. */
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.spaces.Space;

public class ConfluenceBandanaContext implements KeyedBandanaContext
{
    private final String spaceKey;

    public ConfluenceBandanaContext(Space space)
    {
        this(space.getKey());
    }

    public ConfluenceBandanaContext(String spaceKey)
    {
        this.spaceKey = spaceKey;
    }

    @Override
    public String getContextKey()
    {
        return "space:" + spaceKey;
    }

    @Override
    public BandanaContext getParentContext()
    {
        return null;
    }

    @Override
    public boolean hasParentContext()
    {
        return false;
    }
}
