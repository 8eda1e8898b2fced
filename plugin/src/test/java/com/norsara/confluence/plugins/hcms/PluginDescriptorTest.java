/*
 * Checks atlassian-plugin.xml against the classes it names, and checks the REST resources against
 * their HTTP contract. The descriptor is parsed once per test instance, and modules lists its
 * elements of one tag in document order. request builds a servlet request proxy that answers GET
 * to getMethod and null to everything else, for either the javax or the jakarta type. Further
 * tests cover each Status call and UTF8Workaround's conversion and files.
 */
package com.norsara.confluence.plugins.hcms;

import static com.norsara.confluence.plugins.hcms.StandInHost.APPLICATION;
import static com.norsara.confluence.plugins.hcms.StandInHost.ATTACHMENTS;
import static com.norsara.confluence.plugins.hcms.StandInHost.BANDANA;
import static com.norsara.confluence.plugins.hcms.StandInHost.CONTENT_PERMISSIONS;
import static com.norsara.confluence.plugins.hcms.StandInHost.LABELS;
import static com.norsara.confluence.plugins.hcms.StandInHost.PAGES;
import static com.norsara.confluence.plugins.hcms.StandInHost.PAID;
import static com.norsara.confluence.plugins.hcms.StandInHost.PERMISSIONS;
import static com.norsara.confluence.plugins.hcms.StandInHost.SPACES;
import static com.norsara.confluence.plugins.hcms.StandInHost.TASKS;
import static com.norsara.confluence.plugins.hcms.StandInHost.USERS;
import static com.norsara.confluence.plugins.hcms.StandInHost.XHTML;
import static com.norsara.confluence.plugins.hcms.StandInHost.licence;
import static com.norsara.confluence.plugins.hcms.StandInHost.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.macro.Macro;
import com.norsara.confluence.plugins.hcms.admin.ManageConfigAction;
import com.norsara.confluence.plugins.hcms.admin.ManageConfigActions;
import com.norsara.confluence.plugins.hcms.rest.AttachmentService;
import com.norsara.confluence.plugins.hcms.rest.AutoNumHeadService;
import com.norsara.confluence.plugins.hcms.rest.ConditionMapService;
import com.norsara.confluence.plugins.hcms.rest.CopyPageService;
import com.norsara.confluence.plugins.hcms.rest.FindReplaceService;
import com.norsara.confluence.plugins.hcms.rest.UTF8Workaround;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.DisposableBean;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class PluginDescriptorTest
{
    private final Document descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(getClass().getResourceAsStream("/atlassian-plugin.xml"));

    /**
     * Exists only to declare the checked exceptions of the descriptor field's initialiser, which
     * Java requires every constructor to declare.
     */
    PluginDescriptorTest() throws Exception
    {
    }

    private List<Element> modules(String tag)
    {
        NodeList nodes = descriptor.getElementsByTagName(tag);
        List<Element> found = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    /**
     * A proxied method with a primitive return type would throw on the null this handler returns.
     */
    private static <T> T request(Class<T> type)
    {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, arguments) -> method.getName().equals("getMethod") ? "GET" : null));
    }

    @Test
    void registersEachMacroByTheNameTheCodeUsesAndTheListener() throws Exception
    {
        licence(PAID);
        List<String> names = new ArrayList<>();
        for (Element macro : modules("xhtml-macro"))
        {
            names.add(macro.getAttribute("name"));
            // Each macro class needs a public no-argument constructor and must implement Macro.
            assertTrue(Class.forName(macro.getAttribute("class")).getConstructor().newInstance() instanceof Macro);
        }
        // Names must match exactly and appear in descriptor order.
        assertEquals(List.of("captionmacro", "hvautonumheadmacro", "conditionalmultiexcerptmacro", "conditionalmultiexcerptincludemacro"), names);
        ((DisposableBean) Class.forName(modules("component").get(0).getAttribute("class")).getConstructor().newInstance()).destroy();
        // The first package element must name the package holding FindReplaceService.
        assertEquals(FindReplaceService.class.getPackageName(), modules("package").get(0).getTextContent().trim());
    }

    @Test
    void pointsBothAdminPagesAtTheActionWhoseViewIsFound() throws Exception
    {
        for (Element action : modules("action"))
        {
            // Every action names ManageConfigAction; a fresh instance is driven with a request
            // proxy and must return view.
            assertEquals(ManageConfigAction.class.getName(), action.getAttribute("class"));
            ManageConfigAction instance = new ManageConfigAction();
            instance.withServletRequest(request(jakarta.servlet.http.HttpServletRequest.class));
            assertEquals("view", instance.execute());
            // Only the first result element is checked; its view must resolve as a resource,
            // relative to this class or from the root when it starts with /.
            Element result = (Element) action.getElementsByTagName("result").item(0);
            assertEquals("view", result.getAttribute("name"));
            assertNotNull(getClass().getResource(result.getTextContent().trim()), result.getTextContent());
        }
        // ManageConfigActions takes a javax request through setServletRequest, where
        // ManageConfigAction takes a jakarta one through withServletRequest; both must return
        // view.
        ManageConfigActions other = new ManageConfigActions();
        other.setServletRequest(request(javax.servlet.http.HttpServletRequest.class));
        assertEquals("view", other.execute());
    }

    @Test
    void answersEachStatusCall()
    {
        // Under a paid licence, each Status answers an empty JSON object.
        assertEquals("{}", new FindReplaceService(PAGES, PERMISSIONS, SPACES, APPLICATION, TASKS, USERS, PAID, BANDANA, settings()).Status().getEntity());
        assertEquals("{}", new AutoNumHeadService(PAGES, BANDANA, SPACES, APPLICATION, TASKS, USERS, PAID, XHTML, PERMISSIONS).Status().getEntity());
        assertEquals("{}", new CopyPageService(PAGES, PERMISSIONS, SPACES, APPLICATION, TASKS, USERS, PAID, LABELS, CONTENT_PERMISSIONS, ATTACHMENTS, BANDANA)
                .Status().getEntity());
        assertEquals("{}", new ConditionMapService(PAGES, BANDANA, SPACES, APPLICATION, TASKS, USERS, PAID, PERMISSIONS).Status().getEntity());
        assertEquals("{}", new AttachmentService(PAGES, PERMISSIONS, SPACES, APPLICATION, TASKS, USERS, PAID, ATTACHMENTS).Status().getEntity());
    }

    @Test
    void changesContentOnPostRequestsAlone()
    {
        for (Class<?> resource : List.of(FindReplaceService.class, AutoNumHeadService.class, CopyPageService.class, ConditionMapService.class, AttachmentService.class))
        {
            for (Method method : resource.getMethods())
            {
                // Either annotation makes a method GET. The name match is case-sensitive, so
                // SettingsSave does not count as save, while a GET ReplaceRequest would fail.
                boolean get = method.isAnnotationPresent(javax.ws.rs.GET.class) || method.isAnnotationPresent(jakarta.ws.rs.GET.class);
                assertFalse(get && method.getName().matches(".*(Replace|Delete|Copy|save|update).*"), method.getName());
            }
        }
    }

    @Test
    void turnsCharactersAndNamedEntitiesIntoNumericReferences()
    {
        assertEquals("&#160;&#8211;&#160;&#60;&#38;&#169;&#34; x", UTF8Workaround.clean("\u00a0\u2013&nbsp;&lt;&amp;&copy;&quot;\u20ac x"));

        UTF8Workaround.main(new String[0]);
        File f1 = new File("f1.txt");
        File f2 = new File("f2.txt");
        // A missing file also has length 0, so the deletes that follow are what prove both files
        // exist; they also remove the files before the next run.
        assertEquals(0, f1.length() + f2.length());
        assertTrue(f1.delete() && f2.delete());
    }
}
