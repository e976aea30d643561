/*
 * Compiles a plugin source at test time with the system Java compiler, packs it into a jar with a
 * plugin.properties file in a temporary plugin directory next to a non-jar file, and points a
 * PluginManager at that directory through an inline host service. The test checks listing, lookup
 * by id and that the plugin lives in its own class loader. It then registers the manager in a
 * Spring context installed into SpringApplicationContext through reflection, so
 * PolicyEvaluationEngine can run the plugin by id; the context is cleared after each test.
 */
package com.ca.usm.plugins.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import com.ca.usm.plugins.apis.CatalogPlugin;
import com.ca.usm.plugins.apis.policies.AssignmentPolicyPlugin;
import com.ca.usm.plugins.host.PluginContextProvider;
import com.ca.usm.plugins.host.PluginHostService;
import com.ca.usm.policy.base.actions.ApprovalLevel;
import com.ca.usm.policy.engine.PolicyEvaluationEngine;
import com.ca.usm.system.SpringApplicationContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.commons.logging.Log;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.GenericApplicationContext;

/**
 * A plugin jar dropped into the plugin directory is found, loaded in its own class loader and
 * used as an approval policy plugin.
 */
public class PluginManagerTest {

	/**
	 * Reads the approver input and returns one approval level holding one group with one user
	 * approver of that id.
	 */
	private static final String PLUGIN_SOURCE = "package sample;\n"
			+ "import com.ca.usm.plugins.apis.policies.*;\n"
			+ "import com.ca.usm.plugins.host.PluginContextProvider;\n"
			+ "import java.util.*;\n"
			+ "public class ManagerApproval implements AssignmentPolicyPlugin {\n"
			+ "  private Map<String, Object> inputs;\n"
			+ "  public void init(PluginContextProvider context) {}\n"
			+ "  public void setInputs(Map<String, Object> inputs) { this.inputs = inputs; }\n"
			+ "  public List<ApprovalLevel> getApprovalLevels() {\n"
			+ "    Approver a = new Approver(\"user\", (String) inputs.get(\"approver\"), null, 0);\n"
			+ "    return Collections.singletonList(new ApprovalLevel(Collections.singletonList(\n"
			+ "        new ApproverGroup(1, 1, Collections.singletonList(a)))));\n"
			+ "  }\n"
			+ "}\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() throws Exception {
		// Clears the installed context so later tests do not resolve this test's manager.
		setSpringContext(null);
	}

	@Test
	public void loadsPluginJarFromPluginDirectory() throws Exception {
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		// Skips the test on a runtime that has no compiler.
		assumeNotNull(javac);
		File src = tmp.newFolder("src");
		File classes = tmp.newFolder("classes");
		File source = new File(src, "sample/ManagerApproval.java");
		source.getParentFile().mkdirs();
		Files.write(source.toPath(), PLUGIN_SOURCE.getBytes(StandardCharsets.UTF_8));
		// Compile classpath is the code location of the plugin API plus that of the logging API.
		String cp = location(CatalogPlugin.class) + File.pathSeparator + location(Log.class);
		// A zero return means the compile succeeded and the class file exists.
		assertEquals(0, javac.run(null, null, null, "-cp", cp, "-d", classes.getPath(), source.getPath()));

		final File pluginDir = tmp.newFolder("plugins");
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(pluginDir, "approval.jar")))) {
			jar.putNextEntry(new JarEntry("plugin.properties"));
			// Gives the id, the implementing class and a display name; written in ISO-8859-1, the
			// encoding Properties files use.
			jar.write("id=managerApproval\nclass=sample.ManagerApproval\nname=Manager approval\n".getBytes(StandardCharsets.ISO_8859_1));
			jar.putNextEntry(new JarEntry("sample/ManagerApproval.class"));
			jar.write(Files.readAllBytes(new File(classes, "sample/ManagerApproval.class").toPath()));
		}
		// A file that is not a jar, which the list below must skip because only one plugin is
		// expected.
		try (OutputStream notAPlugin = new FileOutputStream(new File(pluginDir, "readme.txt"))) {
			notAPlugin.write('x');
		}

		// Host service with no context provider and nothing to clear; only the plugin directory
		// matters here.
		PluginManager manager = new PluginManager(new PluginHostService() {
			public File getPluginDirectory() {
				return pluginDir;
			}

			public PluginContextProvider getPluginContextProvider() {
				return null;
			}

			public void clearPluginCaches() {
			}
		});

		List<InstalledPlugin> plugins = manager.list();
		assertEquals(1, plugins.size());
		assertEquals("managerApproval", plugins.get(0).getId());
		assertEquals("Manager approval", plugins.get(0).getPluginProperties().get("name"));
		CatalogPlugin plugin = manager.getPlugin("managerApproval");
		assertTrue(plugin instanceof AssignmentPolicyPlugin);
		// A different loader shows the plugin class came from the jar, not the test classpath.
		assertNotSame(getClass().getClassLoader(), plugin.getClass().getClassLoader());
		assertNull(manager.getPlugin("unknown"));

		GenericApplicationContext ctx = new GenericApplicationContext();
		// The supplier returns this manager instance, so the engine sees the plugins already
		// loaded above.
		ctx.registerBean("PluginManager", PluginManager.class, () -> manager);
		ctx.refresh();
		setSpringContext(ctx);
		// The approver input jdoe should come back as the only approver of the single level.
		List<ApprovalLevel> levels = new PolicyEvaluationEngine().executePlugin("managerApproval",
				Collections.<String, Object> singletonMap("approver", "jdoe"));
		assertEquals(1, levels.size());
		assertEquals(1, levels.get(0).getLevel());
		assertEquals("jdoe", levels.get(0).getApproverGroups().get(0).getApprovers().get(0).getApproverId());

		// Reloading rescans the directory and still finds the one jar.
		manager.reloadPlugins();
		assertEquals(1, manager.list().size());
	}

	/**
	 * Turns the code source URL of a class into a file path, either a jar or a classes directory.
	 */
	private static String location(Class<?> cls) throws Exception {
		return new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	/**
	 * The constructor is not public, so it is opened by reflection; the tests rely on the context
	 * set on this throwaway instance staying visible to the engine.
	 */
	private static void setSpringContext(GenericApplicationContext ctx) throws Exception {
		Constructor<SpringApplicationContext> c = SpringApplicationContext.class.getDeclaredConstructor();
		c.setAccessible(true);
		c.newInstance().setApplicationContext(ctx);
	}
}
