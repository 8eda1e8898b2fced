/*
 * Serves an administration-console page as a WebWork action: the framework injects the request and
 * a BandanaManager through the setters, then calls execute, which returns "view" for every request
 * method and only logs when it is not POST.
 */
package com.norsara.confluence.plugins.hcms.admin;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * For configuration in administration console
 */
public class ManageConfigActions extends ConfluenceActionSupport 
		implements ServletRequestAware
{

	private final Logger LOG = Logger.getLogger(this.getClass());

	private HttpServletRequest servletRequest;
    
	private BandanaManager bandanaManager;
	
	
	public String execute()
	{
		String result = "view";

		// setServletRequest must run before execute; otherwise servletRequest is null and this
		// line throws a NullPointerException.
		if (!"POST".equals(servletRequest.getMethod()))
		{
			// not a form post: show the form
			LOG.debug(servletRequest.getMethod() + " method. Redirect to form.");
			result = "view";
		}

		return result;
	}

	public void setServletRequest(HttpServletRequest servletRequest) 
	{
		this.servletRequest = servletRequest;
		LOG.debug("ServletRequest set");
	}
	
	public void setBandanaManager(BandanaManager bandanaManager) 
	{
		this.bandanaManager = bandanaManager;
		LOG.debug("BandanaManager: " + bandanaManager);
	}

}
