/*
 * Top-level Bandana storage context named by a fixed key string; it reports no parent, so lookups
 * have no wider context to fall back to.
 */
package com.norsara.confluence.plugins.hcms.rest;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.setup.bandana.KeyedBandanaContext;

public class NorsaraFindReplaceBandanaContext implements KeyedBandanaContext
{
    @Override
    public String getContextKey()
    {
        return "com.norsara.confluence.plugins.hcms.util.NorsaraFindReplaceBandanaContext";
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
