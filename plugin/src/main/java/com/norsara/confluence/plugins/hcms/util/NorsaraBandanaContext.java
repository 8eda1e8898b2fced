/*
 * Gives Bandana storage one fixed context key with no parent, so values stored under it are not
 * looked up through any parent context.
 */
package com.norsara.confluence.plugins.hcms.util;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.setup.bandana.KeyedBandanaContext;

public class NorsaraBandanaContext implements KeyedBandanaContext {

    @Override
    public String getContextKey() {
        // The key is a literal, so moving or renaming the class leaves it unchanged.
        return "com.norsara.confluence.plugins.hcms.util.NorsaraBandanaContext";
    }

    @Override
    public boolean hasParentContext() {
        return false;
    }

    @Override
    public BandanaContext getParentContext() {
        return null;
    }
}
