/*
 * Loads the plug-in outside a server and drives each kind of module it declares over a small
 * space, printing every outcome. main first registers the host services through service, and only
 * then creates modules. create fills @Autowired constructor arguments from those registrations,
 * and page() fetches PageManager from the same registry. Macros, components and @Path resources
 * come from atlassian-plugin.xml, with restResources scanning the packages named under rest. Later
 * sections read state left by earlier ones: the caption counts are read only after the page
 * events, and the unused-attachment calls need the attachments saved while building pages.
 */
package com.norsara.confluence.plugins.example;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermission;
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
import com.norsara.confluence.plugins.hcms.rest.AttachmentService;
import com.norsara.confluence.plugins.hcms.rest.AutoNumHeadService;
import com.norsara.confluence.plugins.hcms.rest.ConditionMapService;
import com.norsara.confluence.plugins.hcms.rest.CopyPageService;
import com.norsara.confluence.plugins.hcms.rest.FindReplaceService;
import com.norsara.confluence.plugins.hcms.rest.UTF8Workaround;
import com.norsara.confluence.plugins.hcms.rest.UniqueId;
import com.norsara.confluence.plugins.hcms.util.NorsaraBandanaContext;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Does the host's part for the plug-in on the stand-in host of stubs/: registers the stand-in
 * services, loads the plug-in through its atlassian-plugin.xml, builds a small space, publishes a
 * page-created event for each page, renders each page's macros, makes each REST call once and runs
 * the admin actions, printing each result and each mail sent.
 */
public final class ExampleHost
{
    /**
     * JSON options passed unchanged to every find and replace call below; only option-ic is true.
     */
    private static final String OPTIONS = "{\"option-ic\":true,\"option-ew\":false,\"option-sf\":false,\"option-po\":false}";

    /**
     * Only static members are used, so no instance is ever made.
     */
    private ExampleHost()
    {
    }

    /**
     * Steps run in a fixed order: services, then modules, then pages, then calls. Each section
     * prints a heading and one line per call.
     */
    public static void main(String[] args) throws Exception
    {
        // Every service is registered before the first create, because create resolves constructor
        // arguments from these registrations by type; the returned instances are kept where main
        // drives them itself.
        PageManager pageManager = service(PageManager.class, new PageManager());
        SpaceManager spaceManager = service(SpaceManager.class, new SpaceManager(pageManager));
        BandanaManager bandanaManager = service(BandanaManager.class, new BandanaManager());
        AttachmentManager attachmentManager = service(AttachmentManager.class, new AttachmentManager());
        PermissionManager permissionManager = service(PermissionManager.class, new PermissionManager());
        UserManager userManager = service(UserManager.class, new UserManager());
        EventPublisher eventPublisher = service(EventPublisher.class, new EventPublisher());
        XhtmlContent xhtmlContent = service(XhtmlContent.class, new XhtmlContent());
        // Registered only for modules to import; main keeps no reference to these.
        service(ApplicationProperties.class, new ApplicationProperties("http://localhost:1990/confluence"));
        service(MultiQueueTaskManager.class, new MultiQueueTaskManager());
        service(PluginLicenseManager.class, new PluginLicenseManager());
        service(PluginSettingsFactory.class, new PluginSettingsFactory());
        service(ContentPropertyManager.class, new ContentPropertyManager());
        service(ContentPermissionManager.class, new ContentPermissionManager());
        service(LabelManager.class, new LabelManager());
        service(NotificationManager.class, new NotificationManager());
        // Makes admin the remote user, in confluence-administrators and holding application-wide
        // ADMINISTER, so the calls below run as that user.
        userManager.addUser("admin", "admin@example.com", "confluence-administrators");
        userManager.setRemoteUsername("admin");
        permissionManager.grant("admin", Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);

        // The plug-in's modules, created from its descriptor as the host creates them.
        Document descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(ExampleHost.class.getResourceAsStream("/atlassian-plugin.xml"));
        // LinkedHashMap keeps descriptor order for the printed list, and rendering later looks
        // each macro up here by name.
        Map<String, Macro> macros = new LinkedHashMap<>();
        for (Element module : elements(descriptor, "xhtml-macro"))
        {
            // Created through create so an @Autowired constructor gets registered services.
            // Registering under the same name lets handleMacroDefinitions report definitions that
            // this map can resolve.
            Macro macro = (Macro) create(Class.forName(module.getAttribute("class")));
            macros.put(module.getAttribute("name"), macro);
            xhtmlContent.registerMacro(module.getAttribute("name"), macro);
        }
        // Each component is created but its instance is not kept.
        for (Element module : elements(descriptor, "component"))
        {
            create(Class.forName(module.getAttribute("class")));
        }
        Map<Class<?>, Object> resources = new HashMap<>();
        for (Element module : elements(descriptor, "package"))
        {
            // getElementsByTagName finds every package element; only those directly inside a rest
            // element name resource packages.
            if (module.getParentNode().getNodeName().equals("rest"))
            {
                for (Class<?> type : restResources(module.getTextContent().trim()))
                {
                    // Keyed by class so later sections fetch each resource by the type they cast
                    // to. A class found in two rest packages is created twice, and the later
                    // instance is kept.
                    resources.put(type, create(type));
                }
            }
        }
        System.out.println("Loaded macros " + macros.keySet() + " and REST resources " + resources.size());

        // A small space whose pages use each macro.
        Space space = new Space("DOC");
        space.setName("Documentation");
        spaceManager.createSpace(space);
        // Grants the administrators' group REMOVEATTACHMENT in the space, in addition to the
        // per-user grants that follow.
        space.addPermission(new SpacePermission("REMOVEATTACHMENT", "confluence-administrators", null));
        // admin gets every Permission value on this space as well as the application grant above.
        for (Permission permission : Permission.values())
        {
            permissionManager.grant("admin", permission, space);
        }
        // page() sets each new page's position to its parent's current child count, so siblings
        // are numbered in call order.
        Page home = space.getHomePage();
        page(home, "Preface", "<p>About this guide.</p>");
        Page intro = page(home, "Introduction", macro("hvautonumheadmacro", "<h1>Overview</h1><h2>Scope</h2><h1>Terms</h1>",
                "num-format", "Decimal")
                + macro("captionmacro", "<p>System overview</p>", "captionOf", "Figure", "uniqueId", "f1")
                + "<p><ac:image><ri:attachment ri:filename=\"overview.png\"/></ac:image></p>");
        // The excerpt body holds three sections, each between a KEY_x_ST and a KEY_x_END marker;
        // the include on Requirements names this page by title and uses the same conname.
        Page install = page(home, "Installation", macro("captionmacro", "<p>Installer</p>", "captionOf", "Figure", "uniqueId", "f2")
                + macro("conditionalmultiexcerptmacro",
                        "<p>KEY_DOC_ST Install $product on Linux. KEY_DOC_END KEY_ADMIN_ST Ask an administrator. KEY_ADMIN_END KEY_WEB_ST Open the web console. KEY_WEB_END</p>",
                        "conname", "setup", "whereused", "True"));
        page(install, "Requirements", macro("captionmacro", "<p>Sizing</p>", "captionOf", "Figure", "uniqueId", "f3")
                + macro("conditionalmultiexcerptincludemacro", "", "source", "Installation", "conname", "setup"));
        page(home, "Appendix A: Glossary", "<p>Terms used.</p>");
        // overview.png is referenced by the ac:image on Introduction and unused.png by no page,
        // giving the attachment section one of each.
        attachmentManager.saveAttachment(new Attachment(intro, "overview.png", ""));
        attachmentManager.saveAttachment(new Attachment(intro, "unused.png", ""));

        System.out.println("\n== Conditional section settings");
        ConditionMapService conditions = (ConditionMapService) resources.get(ConditionMapService.class);
        // Saves a condition and a $product value for Introduction, which fetch then reads back.
        show("save", conditions.save(intro.getIdAsString(), "DOC:ADMIN", "$product:Norsara Suite"));
        show("fetch", conditions.fetch(intro.getIdAsString()));
        show("status", conditions.Status());

        System.out.println("\n== Page events keep caption counts");
        // Pre-order list: each page comes before its children, so Requirements directly follows
        // Installation.
        List<Page> pages = tree(home, new ArrayList<>());
        for (Page page : pages)
        {
            // Events are published before the counts are read below; a page whose count was never
            // stored prints null.
            eventPublisher.publish(new PageCreateEvent(ExampleHost.class, page));
        }
        for (Page page : pages)
        {
            System.out.println(page.getTitle() + ": figures counted "
                    + bandanaManager.getValue(new NorsaraBandanaContext(), "_FIGURE_COUNT[" + page.getId() + "]"));
        }

        System.out.println("\n== Pages rendered (the licence answer while unlicensed)");
        for (Page page : pages)
        {
            // The callback runs once per macro definition in the stored body. Each definition is
            // executed by the instance registered under its name, with a conversion context built
            // from this page.
            xhtmlContent.handleMacroDefinitions(page.getBodyAsString(), null, definition -> {
                try
                {
                    // A name missing from the map makes macros.get return null, and the resulting
                    // NullPointerException lands in the catch below.
                    System.out.println(page.getTitle() + " / " + definition.getName() + ": " + macros.get(definition.getName())
                            .execute(definition.getParameters(), definition.getStorageBodyText(), new DefaultConversionContext(page.toPageContext())));
                }
                catch (Exception e)
                {
                    // A failing macro prints its exception, and the walk goes on to the next
                    // definition and page.
                    System.out.println(page.getTitle() + " / " + definition.getName() + " failed: " + e);
                }
            });
        }

        String homeId = home.getIdAsString();
        String introId = intro.getIdAsString();
        System.out.println("\n== Heading numbering settings and space numbering");
        AutoNumHeadService autoNum = (AutoNumHeadService) resources.get(AutoNumHeadService.class);
        show("fetch config", autoNum.FetchRequest("DOC"));
        show("save config", autoNum.save(introId, "Alphabetical", "3", "on", null, "", null));
        show("update space", autoNum.update(introId, "Alphabetical", "3", "on", null, "", null));
        show("unique id", autoNum.getUniqueId());
        show("status", autoNum.Status());

        System.out.println("\n== Find and replace");
        FindReplaceService findReplace = (FindReplaceService) resources.get(FindReplaceService.class);
        // Each operation is reached through its plain and its Post-prefixed method, so both entry
        // points print a result.
        show("find", findReplace.FindRequest("DOC", "figure", OPTIONS, homeId));
        show("find (post)", findReplace.PostFindRequest("DOC", "figure", OPTIONS, homeId));
        show("replace", findReplace.ReplaceRequest("DOC", "Installer", "Setup", introId, OPTIONS));
        show("replace (post)", findReplace.PostReplaceRequest("DOC", "Installer", "Setup", "replaceall_" + homeId, OPTIONS));
        show("save settings", findReplace.SettingsSave(null, "admin-perm-user", null, "false"));
        show("fetch settings", findReplace.Settings());
        show("status", findReplace.Status());

        System.out.println("\n== Copy page hierarchy");
        CopyPageService copy = (CopyPageService) resources.get(CopyPageService.class);
        String installId = install.getIdAsString();
        // Child ids are passed as an underscore-terminated list; with the single child
        // Requirements it is that id followed by _.
        String childIds = pageManager.getPage("DOC", "Requirements").getIdAsString() + "_";
        show("hierarchy", copy.GetPageHierarchy("DOC", homeId));
        // The two copies to new spaces use different keys, NEW then NEW2.
        show("copy to a new space", copy.CopySpaceRequest("DOC", installId, "NEW", childIds));
        show("copy to a new space (post)", copy.PostCopySpaceRequest("DOC", installId, "NEW2", childIds));
        show("copy under a page", copy.CopyHierarchyRequest("DOC", installId, "DOC", childIds, "Preface"));
        show("copy under a page (post)", copy.PostCopyHierarchyRequest("DOC", installId, "DOC", childIds, "Preface"));
        // The delete runs after both copies have used the same ids.
        show("delete", copy.DeleteHierarchyRequest("DOC", installId, childIds));
        show("delete (post)", copy.PostDeleteHierarchyRequest("DOC", installId, childIds));
        show("save settings", copy.SettingsSave(null, "admin-perm-user"));
        show("fetch settings", copy.Settings());
        show("status", copy.Status());

        System.out.println("\n== Unused attachments");
        AttachmentService attachments = (AttachmentService) resources.get(AttachmentService.class);
        show("list", attachments.GetPageAttachments("DOC", introId));
        // The id is looked up by file name so the delete targets unused.png, passed again as an
        // underscore-terminated list.
        String unusedId = String.valueOf(attachmentManager.getAttachment(intro, "unused.png").getId());
        show("delete", attachments.DeleteAttachmentRequest("DOC", introId, unusedId + "_"));
        show("delete (post)", attachments.PostDeleteAttachmentRequest("DOC", introId, unusedId + "_"));
        show("status", attachments.Status());

        System.out.println("\n== Admin configuration pages");
        // Each action is instantiated and driven in host order: request, then BandanaManager, then
        // execute, whose returned name picks the matching result element.
        for (Element action : elements(descriptor, "action"))
        {
            Object instance = create(Class.forName(action.getAttribute("class")));
            // The request proxy answers GET to getMethod and null to every other call.
            instance.getClass().getMethod("withServletRequest", jakarta.servlet.http.HttpServletRequest.class)
                    .invoke(instance, getRequest());
            instance.getClass().getMethod("setBandanaManager", BandanaManager.class).invoke(instance, bandanaManager);
            String result = (String) instance.getClass().getMethod("execute").invoke(instance);
            String view = "";
            // When several results share the returned name the last wins; when none does, view
            // stays empty.
            for (Element candidate : elements(action, "result"))
            {
                if (candidate.getAttribute("name").equals(result))
                {
                    view = candidate.getTextContent().trim();
                }
            }
            // The namespace comes from the enclosing element. getResource resolves the view
            // against this class's package, or against the classpath root when it starts with /.
            System.out.println(((Element) action.getParentNode()).getAttribute("namespace") + "/" + action.getAttribute("name")
                    + " -> " + result + " -> " + view + (ExampleHost.class.getResource(view) != null ? " (found)" : " (missing)"));
        }

        System.out.println("\n== Numeric character references");
        System.out.println(UTF8Workaround.clean("Caf\u00e9 \u2013 &nbsp;&copy; \u201cquoted\u201d"));
        // Reports afterwards whether both f1.txt and f2.txt exist in the working directory; they
        // are left in place.
        UTF8Workaround.main(new String[0]);
        System.out.println("f1.txt and f2.txt made: " + (new File("f1.txt").isFile() && new File("f2.txt").isFile()));

        System.out.println("\n== Mails sent");
        for (ConfluenceMailQueueItem mail : ConfluenceMailQueueItem.SENT)
        {
            // Style blocks go first so their text does not survive tag removal, then tags, then
            // runs of whitespace. For example, "<p>Hi</p>\n<b>x</b>" becomes "Hi x".
            String text = mail.getBody().replaceAll("<style>.*?</style>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            // A body longer than 160 characters prints its first 160 followed by "...".
            System.out.println("to " + mail.getTo() + " [" + mail.getSubject() + "] " + (text.length() > 160 ? text.substring(0, 160) + "..." : text));
        }
    }

    /**
     * Registers under the given type, which may be an interface the object implements, and returns
     * the object so main can keep a typed reference.
     */
    private static <T> T service(Class<T> type, T service)
    {
        OsgiServices.register(type, service);
        return service;
    }

    /**
     * As the host: the @Autowired constructor with the services it names, else the no-argument one.
     */
    private static Object create(Class<?> type) throws ReflectiveOperationException
    {
        // getConstructors lists public constructors only. The first one carrying @Autowired is
        // used, and each of its parameters is imported by its declared type.
        for (Constructor<?> constructor : type.getConstructors())
        {
            if (constructor.isAnnotationPresent(Autowired.class))
            {
                Object[] arguments = new Object[constructor.getParameterCount()];
                for (int i = 0; i < arguments.length; i++)
                {
                    arguments[i] = OsgiServices.importOsgiService(constructor.getParameterTypes()[i]);
                }
                return constructor.newInstance(arguments);
            }
        }
        // Without an @Autowired constructor, a public no-argument one is required; otherwise
        // getConstructor throws NoSuchMethodException.
        return type.getConstructor().newInstance();
    }

    /**
     * The classes of a package that carry a javax or jakarta @Path.
     */
    private static List<Class<?>> restResources(String packageName) throws Exception
    {
        String path = packageName.replace('.', '/');
        // getResource returns null when the package directory is not on the classpath, and
        // getProtocol would then throw.
        URL location = ExampleHost.class.getClassLoader().getResource(path);
        List<String> names = new ArrayList<>();
        // Inside a jar every entry is listed; on disk only the directory's own files are, prefixed
        // with the package path so both forms meet the same pattern.
        if (location.getProtocol().equals("jar"))
        {
            JarURLConnection connection = (JarURLConnection) location.openConnection();
            // With caching off, the JarFile closed by try-with-resources is not a shared cached
            // instance.
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile())
            {
                jar.stream().forEach(entry -> names.add(entry.getName()));
            }
        }
        else
        {
            for (String file : new File(location.toURI()).list())
            {
                names.add(path + "/" + file);
            }
        }
        List<Class<?>> found = new ArrayList<>();
        for (String name : names)
        {
            // Keeps only classes directly in the package: a/b/C.class matches, but a/b/sub/C.class
            // and a/b/C$1.class do not.
            if (name.matches(path + "/[^/$]+\\.class"))
            {
                // Class.forName also initialises each class found.
                Class<?> type = Class.forName(name.replace('/', '.').replace(".class", ""));
                // Either the javax or the jakarta @Path annotation qualifies a class.
                if (type.isAnnotationPresent(javax.ws.rs.Path.class) || type.isAnnotationPresent(jakarta.ws.rs.Path.class))
                {
                    found.add(type);
                }
            }
        }
        return found;
    }

    private static List<Element> elements(Object parent, String tag)
    {
        // getElementsByTagName searches all descendants, not just children, in document order.
        NodeList nodes = parent instanceof Document ? ((Document) parent).getElementsByTagName(tag) : ((Element) parent).getElementsByTagName(tag);
        List<Element> found = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    private static Page page(Page parent, String title, String body)
    {
        Page page = new Page();
        page.setTitle(title);
        page.setSpace(parent.getSpace());
        page.setBodyAsString(body);
        // A parent that already has two children gives the new page position 2.
        page.setPosition(parent.getChildren().size());
        parent.addChild(page);
        // Saved through the registered PageManager, so service(PageManager...) must run before the
        // first call.
        OsgiServices.importOsgiService(PageManager.class).saveContentEntity(page, null);
        return page;
    }

    /**
     * Builds storage-format XML from name and value pairs, inserted without escaping. An odd count
     * of parameters makes parameters[i + 1] run past the array. For example, macro("m", "b", "k",
     * "v") gives one ac:parameter k holding v, then the rich-text body b.
     */
    private static String macro(String name, String body, String... parameters)
    {
        StringBuilder storage = new StringBuilder("<ac:structured-macro ac:name=\"" + name + "\">");
        for (int i = 0; i < parameters.length; i += 2)
        {
            storage.append("<ac:parameter ac:name=\"").append(parameters[i]).append("\">").append(parameters[i + 1]).append("</ac:parameter>");
        }
        return storage.append("<ac:rich-text-body>").append(body).append("</ac:rich-text-body></ac:structured-macro>").toString();
    }

    private static List<Page> tree(Page page, List<Page> pages)
    {
        pages.add(page);
        for (Page child : page.getSortedChildren())
        {
            tree(child, pages);
        }
        return pages;
    }

    private static jakarta.servlet.http.HttpServletRequest getRequest()
    {
        // A proxied method with a primitive return type would throw on the null this handler
        // returns.
        return (jakarta.servlet.http.HttpServletRequest) Proxy.newProxyInstance(ExampleHost.class.getClassLoader(),
                new Class<?>[] {jakarta.servlet.http.HttpServletRequest.class},
                (proxy, method, arguments) -> method.getName().equals("getMethod") ? "GET" : null);
    }

    private static void show(String call, javax.ws.rs.core.Response response)
    {
        // A UniqueId entity prints its id rather than the object; a response without an entity
        // prints nothing after the status.
        Object entity = response.hasEntity() ? response.getEntity() : "";
        System.out.println(call + ": " + response.getStatus() + " " + (entity instanceof UniqueId ? ((UniqueId) entity).getId() : entity));
    }

    private static void show(String call, jakarta.ws.rs.core.Response response)
    {
        System.out.println(call + ": " + response.getStatus() + " " + (response.hasEntity() ? response.getEntity() : ""));
    }
}
