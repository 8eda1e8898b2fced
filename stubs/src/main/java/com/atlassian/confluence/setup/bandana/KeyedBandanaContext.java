/* Stand-in for the host's API (Confluence is not rebuilt here): a settings scope named by a key. */
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

public interface KeyedBandanaContext extends BandanaContext
{
    String getContextKey();
}
