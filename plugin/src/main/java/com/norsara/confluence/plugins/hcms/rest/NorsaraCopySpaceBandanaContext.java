package com.norsara.confluence.plugins.hcms.rest;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.setup.bandana.KeyedBandanaContext;

/**
 * For obtaining data from Bandana Database.
 *
 * This is for global bandana key-value pairs; it has no parent context.
 */
public class NorsaraCopySpaceBandanaContext implements KeyedBandanaContext
{
	/**
	 * Stored values are found by this key, so changing it leaves earlier data unreachable.
	 */
	public String getContextKey() 
	{
		// this is a unique identifier for separating this data from another's data.
		// follow Java package naming convention.
		return "com.norsara.confluence.plugins.hcms.util.NorsaraCopySpaceBandanaContext";
	}

	public BandanaContext getParentContext() 
	{
		// No parent, which agrees with hasParentContext returning false.
		return null;
	}

	public boolean hasParentContext() 
	{
		return false;
	}	
}
