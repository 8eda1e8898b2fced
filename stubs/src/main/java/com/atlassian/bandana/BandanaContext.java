/* Stand-in for the host's API (Confluence is not rebuilt here): a scope of stored key-value settings. */
package com.atlassian.bandana;

public interface BandanaContext
{
    BandanaContext getParentContext();

    boolean hasParentContext();
}
