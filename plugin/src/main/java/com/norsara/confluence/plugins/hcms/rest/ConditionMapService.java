/*
 * Serves a REST resource under /condition that reads and writes the per-space map and variable
 * settings that the macro uses. Both fetch and save look up the space from a page id, check the
 * remote user's permission on it through permitted (VIEW for fetch, EDIT for save), and use a
 * Bandana context scoped to that space. save also records the modification date and timestamp.
 */
package com.norsara.confluence.plugins.hcms.rest;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.GateKeeper;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/condition")
public class ConditionMapService {
	private static final Logger LOG = LoggerFactory.getLogger(ConditionMapService.class);
	private PageManager pageManager;
	private SpaceManager spaceManager;
	private ApplicationProperties applicationProperties;
	private MultiQueueTaskManager taskManager;
	private UserManager userManager;
	private PluginLicenseManager pluginLicenseManager;
	private BandanaManager bandanaManager;
	private AttachmentManager attachmentManager;
	private ImportExportManager importExportManager;
	private GateKeeper gateKeeper;
	private PermissionManager permissionManager;

	/**
	 * Constructor injection. attachmentManager, importExportManager and gateKeeper are set only
	 * through the setters below.
	 */
	@Autowired
	public ConditionMapService(@ComponentImport PageManager pageManager,
							   @ComponentImport BandanaManager bandanaManager, @ComponentImport SpaceManager spaceManager,
							   @ComponentImport ApplicationProperties applicationProperties,
							   @ComponentImport MultiQueueTaskManager taskManager,
							   @ComponentImport UserManager userManager, @ComponentImport PluginLicenseManager pluginLicenseManager,
							   @ComponentImport PermissionManager permissionManager) {
		this.pageManager = pageManager;
		this.bandanaManager = bandanaManager;
		this.spaceManager = spaceManager;
		this.applicationProperties = applicationProperties;
		this.taskManager = taskManager;
		this.userManager = userManager;
		this.pluginLicenseManager = pluginLicenseManager;
		this.permissionManager = permissionManager;
	}

        public ConditionMapService()
        {
                pageManager = OsgiServices.importOsgiService(PageManager.class);
                bandanaManager = OsgiServices.importOsgiService(BandanaManager.class); 
                spaceManager = OsgiServices.importOsgiService(SpaceManager.class);
                applicationProperties = OsgiServices.importOsgiService(ApplicationProperties.class);
                taskManager = OsgiServices.importOsgiService(MultiQueueTaskManager.class);
                userManager = OsgiServices.importOsgiService(UserManager.class);
                pluginLicenseManager = (PluginLicenseManager) OsgiServices.importOsgiService(PluginLicenseManager.class);
                permissionManager = OsgiServices.importOsgiService(PermissionManager.class);
        }

	@GET
	@Path("/status")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Response Status() {
		JSONObject obj = new JSONObject();
		return Response.ok(obj.toString()).build();
	}

	@GET
	@Path("/fetch/{page-id}")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Response fetch(@PathParam("page-id") final String pageId) {
		LOG.debug("Got the request. Fetching condition for page: " + pageId);
		JSONObject obj = new JSONObject();
		JSONObject objvar = new JSONObject();
		String space_map = "";

		try {

			// A non-numeric id throws NumberFormatException, which the JSONException handler below
			// does not catch.
			Space space = pageManager.getPage(Long.parseLong(pageId))
					.getSpace();
			if (!permitted(Permission.VIEW, space))
				return Response.status(Response.Status.FORBIDDEN).build();
			ConfluenceBandanaContext cfc = new ConfluenceBandanaContext(space);

			String spaceMap = (String) bandanaManager.getValue(cfc,
					"norsara-cond-spacemap");
			if (spaceMap != null)
				obj.put("norsara-cond-spacemap", spaceMap);
			String variable = (String) bandanaManager.getValue(cfc,
					"norsara-cond-variable");
			if (variable != null)
				objvar.put("norsara-cond-variable", variable);
			JSONArray array = new JSONArray();
			array.put(obj);
			array.put(objvar);
			space_map = array.toString();
		} catch (JSONException e) {
		}

		LOG.debug("Sending response to caller.");
		return Response.ok(space_map).build();
	}

	@POST
	@Path("/save")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response save(@FormParam("pageId") final String pageId,
			@FormParam("spacemap") String spaceMap, @FormParam("variable") final String variable) {
		LOG.debug("Got the Condition data. Saving to DB");
		Space space = pageManager.getPage(Long.parseLong(pageId)).getSpace();
		if (!permitted(Permission.EDIT, space))
			return Response.status(Response.Status.FORBIDDEN).build();
		ConfluenceBandanaContext cfc = new ConfluenceBandanaContext(space);

		if (spaceMap != null) {
			bandanaManager.setValue(cfc, "norsara-cond-spacemap", spaceMap);
		}
		if (variable != null) {
			bandanaManager.setValue(cfc, "norsara-cond-variable", variable);
		}

		StringWriter dsw = new StringWriter();
		PrintWriter dpw = new PrintWriter(dsw, true);
		StringWriter tsw = new StringWriter();
		PrintWriter tpw = new PrintWriter(tsw, true);
		Date d = new Date();
		// The date is taken in GMT. Calendar months start at zero, hence the +1, and no zero
		// padding is added, so the stored form is YYYY-M-D.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		dpw.printf("%d-%d-%d", c.get(Calendar.YEAR), 1 + c.get(Calendar.MONTH),
				c.get(Calendar.DATE));
		// Milliseconds since the epoch, stored as decimal text.
		tpw.printf("%d", d.getTime());

		bandanaManager.setValue(cfc, "cond-modified-date", dsw.toString());
		bandanaManager.setValue(cfc, "cond-modified-time", tsw.toString());

		LOG.debug("Sending response to caller.");
		return Response.status(Response.Status.OK).build();
	}

	/**
	 * Resolves the remote username to a user and casts it to ConfluenceUserImpl before asking the
	 * PermissionManager for the permission on that space.
	 */
	private boolean permitted(Permission permission, Space space) {
		return permissionManager.hasPermission((ConfluenceUserImpl) userManager.resolve(userManager.getRemoteUsername()), permission, space);
	}

	/**
	 * Each setter replaces the injected service and logs the new value at debug level.
	 */
	public void setBandanaManager(BandanaManager bandanaManager) {
		this.bandanaManager = bandanaManager;
		LOG.debug("BandanaManager: " + this.bandanaManager);
	}

	public void setPageManager(PageManager pageManager) {
		this.pageManager = pageManager;
		LOG.debug("PageManager: " + this.pageManager);
	}

	public void setAttachmentManager(AttachmentManager attachmentManager) {
		this.attachmentManager = attachmentManager;
		LOG.debug("AttachmentManager: " + this.attachmentManager);
	}

	public void setSpaceManager(SpaceManager spaceManager) {
		this.spaceManager = spaceManager;
		LOG.debug("SpaceManager: " + this.spaceManager);
	}

	public void setImportExportManager(ImportExportManager importExportManager) {
		this.importExportManager = importExportManager;
		LOG.debug("ImportExportManager: " + this.importExportManager);
	}

	public void setApplicationProperties(
			ApplicationProperties applicationProperties) {
		this.applicationProperties = applicationProperties;
		LOG.debug("ApplicationProperties: " + this.applicationProperties);
	}

	public void setGateKeeper(GateKeeper gateKeeper) {
		this.gateKeeper = gateKeeper;
		LOG.debug("GateKeeper: " + this.gateKeeper);
	}

	public void setMultiQueueTaskManager(MultiQueueTaskManager taskManager) {
		this.taskManager = taskManager;
		LOG.debug("TaskManager: " + this.taskManager);
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
		LOG.debug("UserManager: " + this.userManager);
	}

}
