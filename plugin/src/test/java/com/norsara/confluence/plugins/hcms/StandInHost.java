/*
 * Builds one set of Confluence service objects in static fields, and in the static block registers
 * most of them with OsgiServices and signs in a user "editor" in group "writers". Test classes
 * pass these fields straight to the classes they exercise. They use the helpers to add spaces,
 * pages and macro storage markup, make conversion contexts and drain sent mail. Everything is
 * static, so spaces, pages, grants and Bandana values build up across test classes in one JVM run.
 * licence swaps the registered licence manager and remakes the descriptor's macros, so it must run
 * before a macro is constructed.
 */
package com.norsara.confluence.plugins.hcms;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The stand-in host's services, made once for all tests (the caption counter keeps the first
 * services it is given), and the pages, licences and mails the tests work with.
 */
public final class StandInHost
{
    public static final PageManager PAGES = new PageManager();
    public static final SpaceManager SPACES = new SpaceManager(PAGES);
    public static final BandanaManager BANDANA = new BandanaManager();
    public static final AttachmentManager ATTACHMENTS = new AttachmentManager();
    public static final PermissionManager PERMISSIONS = new PermissionManager();
    public static final UserManager USERS = new UserManager();
    public static final EventPublisher EVENTS = new EventPublisher();
    public static final XhtmlContent XHTML = new XhtmlContent();
    /**
     * APPLICATION, TASKS, LABELS and CONTENT_PERMISSIONS are not registered below; tests hand
     * APPLICATION and TASKS to service constructors directly.
     */
    public static final ApplicationProperties APPLICATION = new ApplicationProperties("http://localhost:1990/confluence");
    public static final MultiQueueTaskManager TASKS = new MultiQueueTaskManager();
    public static final LabelManager LABELS = new LabelManager();
    public static final ContentPermissionManager CONTENT_PERMISSIONS = new ContentPermissionManager();
    public static final NotificationManager NOTIFICATIONS = new NotificationManager();

    /** A licence bought and valid: set by test code only. */
    public static final PluginLicenseManager PAID = licence(Option.none());
    /**
     * EXPIRED's licence reports LicenseError.EXPIRED; UNPAID does not override getLicense.
     */
    public static final PluginLicenseManager EXPIRED = licence(Option.some(LicenseError.EXPIRED));
    public static final PluginLicenseManager UNPAID = new PluginLicenseManager();

    /**
     * Only grows, and being static it keeps counting across test classes, so each space() call
     * gets a key not used before in the run.
     */
    private static int spaces;

    /**
     * Runs once, on first use of the class, so code that looks services up through OsgiServices
     * gets these same instances. setRemoteUsername makes "editor" the current user, and its
     * "writers" group is what AttachmentServiceTest grants a space permission to.
     */
    static
    {
        OsgiServices.register(PageManager.class, PAGES);
        OsgiServices.register(SpaceManager.class, SPACES);
        OsgiServices.register(BandanaManager.class, BANDANA);
        OsgiServices.register(AttachmentManager.class, ATTACHMENTS);
        OsgiServices.register(PermissionManager.class, PERMISSIONS);
        OsgiServices.register(UserManager.class, USERS);
        OsgiServices.register(EventPublisher.class, EVENTS);
        OsgiServices.register(XhtmlContent.class, XHTML);
        OsgiServices.register(ContentPropertyManager.class, new ContentPropertyManager());
        OsgiServices.register(NotificationManager.class, NOTIFICATIONS);
        USERS.addUser("editor", "editor@example.com", "writers");
        USERS.setRemoteUsername("editor");
        PERMISSIONS.grant("editor", Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    private StandInHost()
    {
    }

    /**
     * The licence is a lambda returning the given error option, and getLicense always returns it
     * wrapped in Option.some: none for PAID, EXPIRED for EXPIRED.
     */
    private static PluginLicenseManager licence(Option<LicenseError> error)
    {
        PluginLicense license = () -> error;
        return new PluginLicenseManager()
        {
            @Override
            public Option<PluginLicense> getLicense()
            {
                return Option.some(license);
            }
        };
    }

    /** Macros take the licence manager the host registered when they are made: the descriptor's macros are made anew. */
    public static void licence(PluginLicenseManager licenceManager)
    {
        OsgiServices.register(PluginLicenseManager.class, licenceManager);
        // Reads atlassian-plugin.xml from the classpath root and builds each xhtml-macro element's
        // class with its public no-argument constructor, registering it with XHTML under the
        // element's name. A missing file, bad XML, unknown class, missing constructor or a class
        // that is not a Macro ends in an IllegalStateException wrapping the cause.
        try
        {
            NodeList macros = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(StandInHost.class.getResourceAsStream("/atlassian-plugin.xml")).getElementsByTagName("xhtml-macro");
            for (int i = 0; i < macros.getLength(); i++)
            {
                Element macro = (Element) macros.item(i);
                XHTML.registerMacro(macro.getAttribute("name"), (Macro) Class.forName(macro.getAttribute("class")).getConstructor().newInstance());
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** A new space, named by a key of letters alone, on which the editor holds the given permissions. */
    public static Space space(Permission... granted)
    {
        // Pre-increment makes the first key use n = 1: n/26 and n%26 pick two letters, so n = 1
        // gives "SPAB" and n = 27 gives "SPBB", named "Space 27". Keys stay letters alone for n
        // from 1 to 675.
        int n = ++spaces;
        Space space = new Space("SP" + (char) ('A' + n / 26) + (char) ('A' + n % 26));
        space.setName("Space " + n);
        SPACES.createSpace(space);
        for (Permission permission : granted)
        {
            PERMISSIONS.grant("editor", permission, space);
        }
        return space;
    }

    public static Page page(Page parent, String title, String body)
    {
        Page page = new Page();
        page.setTitle(title);
        page.setSpace(parent.getSpace());
        page.setBodyAsString(body);
        // Position is the parent's child count before adding, so siblings get 0, 1, 2 in the order
        // they are made. No event is published, so listeners see the page only when a test
        // publishes one.
        page.setPosition(parent.getChildren().size());
        parent.addChild(page);
        PAGES.saveContentEntity(page, null);
        return page;
    }

    public static String macro(String name, String body, String... parameters)
    {
        // Parameters are read as name/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException. For example, macro("m", "b", "k", "v") gives one
        // ac:parameter named k holding v, followed by a rich-text-body holding b.
        StringBuilder storage = new StringBuilder("<ac:structured-macro ac:name=\"" + name + "\">");
        for (int i = 0; i < parameters.length; i += 2)
        {
            storage.append("<ac:parameter ac:name=\"").append(parameters[i]).append("\">").append(parameters[i + 1]).append("</ac:parameter>");
        }
        return storage.append("<ac:rich-text-body>").append(body).append("</ac:rich-text-body></ac:structured-macro>").toString();
    }

    public static ConversionContext rendering(Page page)
    {
        // Uses the page's own context, so macros render as on that page and not as included
        // elsewhere.
        return new DefaultConversionContext(page.toPageContext());
    }

    public static PluginSettingsFactory settings()
    {
        return new PluginSettingsFactory();
    }

    /** The mails sent since the last call. */
    public static List<ConfluenceMailQueueItem> mails()
    {
        // Copies before clearing, so the returned list survives the clear; tests call mails() once
        // beforehand to discard mail sent earlier.
        List<ConfluenceMailQueueItem> sent = new ArrayList<>(ConfluenceMailQueueItem.SENT);
        ConfluenceMailQueueItem.SENT.clear();
        return sent;
    }
}
