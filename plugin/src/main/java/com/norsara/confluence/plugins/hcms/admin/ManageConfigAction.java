/*
 * Confluence admin action that shows a configuration form. The framework injects the current
 * request and a BandanaManager through the setters before execute runs. execute then checks the
 * request's HTTP method, and every path returns the "view" result.
 */
package com.norsara.confluence.plugins.hcms.admin;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.struts2.action.ServletRequestAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageConfigAction extends ConfluenceActionSupport implements ServletRequestAware {

    private final Logger LOG = LoggerFactory.getLogger(this.getClass());

    private HttpServletRequest servletRequest;

    private BandanaManager bandanaManager ;

    @Override
    public String execute() {
        // The result starts as "view" and the non-POST branch sets the same value again, so POST
        // and non-POST requests both end in "view".
        String result = "view";


        // The request must have been injected first; a null servletRequest makes getMethod throw
        // NullPointerException.
        if (!"POST".equals(this.servletRequest.getMethod())) { // Display form
            LOG.debug(this.servletRequest.getMethod() + " method. Redirect to form.");
            result = "view";
        }

        return result;
    }

    public void setServletRequest(HttpServletRequest servletRequest) {
        this.servletRequest = servletRequest;
        LOG.debug("ServletRequest set");
    }

    @Override
    public void withServletRequest(HttpServletRequest servletRequest) {
        this.servletRequest = servletRequest;
        LOG.debug("ServletRequest set");
    }

    public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
        LOG.debug("BandanaManager: " + this.bandanaManager);
    }
}
