/*
 * Prepares the environment that web, SOAP and tool tests share in one JVM. createDatabase builds
 * the database once: a temporary folder, a config.properties copy pointing at it, the schema
 * script, then the seed import, with every later call returning at once. The servlet objects are
 * dynamic proxies whose handlers switch on the method name and keep their state in private maps. A
 * method not listed falls through to none, which answers with a value the return type can take.
 * request, at, response and config build on one another or on servletContext, so a test can
 * assemble a full request and response pair without a container.
 */
package com.ca.usm.system;

import com.ca.usm.util.seeddata.SeedDataImporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ReadListener;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.h2.tools.RunScript;

/**
 * Fixture of the web tests: a fresh database built from the shipped schema and seed data in a
 * temporary folder (once per JVM), a copy of config.properties pointing at it with a free broker
 * port, and plain in-memory servlet objects.
 */
public final class WebTestSupport {

	/**
	 * Non-null once createDatabase has started; it is the once-per-JVM guard, and it holds the
	 * folder the shutdown hook removes.
	 */
	private static File dir = null;

	private WebTestSupport() {
	}

	/**
	 * Resolves usm.home, or the relative folder "home" when it is unset, against the working
	 * directory, so every path the fixture builds is absolute.
	 */
	public static String usmHome() {
		return new File(System.getProperty("usm.home", "home")).getAbsolutePath();
	}

	public static String webRoot() {
		return usmHome() + "/view/webapps/usm";
	}

	public static synchronized void createDatabase() throws Exception {
		if (dir != null) return;
		// Writes the absolute form back into the property, so code that reads usm.home later gets
		// the same folder however the working directory changes.
		System.setProperty("usm.home", usmHome());
		if (System.getProperty("org.owasp.esapi.resources") == null)
			System.setProperty("org.owasp.esapi.resources", usmHome() + "/view/conf");
		dir = Files.createTempDirectory("usmweb").toFile();
		// A final copy for the anonymous Thread, which cannot capture the mutable static field.
		final File tmp = dir;
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				delete(tmp);
			}
		});
		// The database file is named usm inside the temporary folder, so each JVM gets its own
		// empty database.
		String url = "jdbc:usmh2://localhost:" + new File(dir, "usm").getAbsolutePath();
		Properties config = new Properties();
		try (InputStream in = new FileInputStream(usmHome() + "/view/conf/config.properties")) {
			config.load(in);
		}
		config.setProperty("DBSource.url", url);
		// Binding port 0 lets the operating system pick a free port. The socket closes at once so
		// the broker can bind that port later.
		try (ServerSocket socket = new ServerSocket(0)) {
			config.setProperty("jms.port", String.valueOf(socket.getLocalPort()));
		}
		File configFile = new File(dir, "config.properties");
		try (OutputStream out = new FileOutputStream(configFile)) {
			config.store(out, null);
		}
		// Code that reads DBSource.properties now loads the patched copy instead of the shipped
		// config.properties.
		System.setProperty("DBSource.properties", configFile.getAbsolutePath());

		// The driver class is loaded before getConnection so DriverManager has a driver for the
		// usmh2 URL.
		Class.forName("com.ca.usm.stubs.h2.H2Driver");
		// The schema is read from the classpath as UTF-8 and runs on this one connection before
		// any seed data goes in.
		try (Connection conn = DriverManager.getConnection(url, "usm", "usm");
				InputStreamReader schema = new InputStreamReader(
						WebTestSupport.class.getResourceAsStream("/db/schema.sql"), "UTF-8")) {
			RunScript.execute(conn, schema);
		}
		// A path relative to the working directory, so tests must run from the project root for
		// the seed folder to be found.
		String seed = new File("src/main/resources/db/seed").getAbsolutePath();
		// A false result aborts with an exception, so no test runs against a half-seeded database.
		if (!SeedDataImporter.importSeeddata(seed, seed + "/seeddata.properties", false))
			throw new IllegalStateException("seed data not imported");
	}

	/** What a method that is not modelled answers: nothing, false or 0. */
	private static Object none(Class<?> type) {
		// A proxy handler that returns null for a primitive return type makes the proxy throw
		// NullPointerException. For that reason boolean, int and long get false, 0 and 0L. Any
		// other type gets null.
		if (type == boolean.class) return false;
		if (type == int.class) return 0;
		if (type == long.class) return 0L;
		return null;
	}

	/**
	 * Removes depth-first because a directory must be empty before it can be deleted. listFiles
	 * gives null for a plain file, which ends the recursion.
	 */
	private static void delete(File f) {
		File[] kids = f.listFiles();
		if (kids != null)
			for (File k : kids)
				delete(k);
		f.delete();
	}

	/** A servlet context of the web root on disk, with the init parameters of web.xml. */
	public static ServletContext servletContext() {
		// Each call makes a new context with its own attribute map, so attributes set on one
		// context are not seen through another, including the one inside config.
		final Map<String, Object> attributes = new HashMap<String, Object>();
		final Map<String, String> params = new HashMap<String, String>();
		params.put("slcmContextConfigLocation", "/WEB-INF/applicationContext.xml");
		params.put("setupContextConfigLocation", "/WEB-INF/applicationContext.xml");
		return (ServletContext) Proxy.newProxyInstance(WebTestSupport.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, m, a) -> {
					// Built for any call with one String argument, though only the resource
					// methods use it. For example, getResource("/WEB-INF/web.xml") looks at
					// webRoot() + "/WEB-INF/web.xml", and a missing file gives null.
					File file = a != null && a.length == 1 && a[0] instanceof String ? new File(webRoot() + a[0]) : null;
					switch (m.getName()) {
					case "getContextPath": return "/usm";
					case "getServletContextName": return "usm";
					// An unknown name gives null, as a real context answers for a parameter it
					// does not define.
					case "getInitParameter": return params.get(a[0]);
					case "getInitParameterNames": return Collections.enumeration(params.keySet());
					case "getAttribute": return attributes.get(a[0]);
					case "getAttributeNames": return Collections.enumeration(attributes.keySet());
					case "setAttribute": attributes.put((String) a[0], a[1]); return null;
					case "removeAttribute": attributes.remove(a[0]); return null;
					case "getRealPath": return file.getAbsolutePath();
					case "getResource": return file.exists() ? file.toURI().toURL() : null;
					case "getResourceAsStream": return file.exists() ? new FileInputStream(file) : null;
					case "getClassLoader": return WebTestSupport.class.getClassLoader();
					// Reports servlet specification 3.1, both declared and effective.
					case "getMajorVersion": case "getEffectiveMajorVersion": return 3;
					case "getMinorVersion": case "getEffectiveMinorVersion": return 1;
					// Identity hashCode and equals let the proxy work as a map key and equal
					// itself. Falling to none would give 0 and false.
					case "hashCode": return System.identityHashCode(proxy);
					case "equals": return proxy == a[0];
					case "toString": return "ServletContext " + webRoot();
					default: return none(m.getReturnType());
					}
				});
	}

	/** A session that keeps its attributes in memory. */
	public static HttpSession session() {
		// Each session has its own attribute map. Invalidation and timeouts fall to none and do
		// nothing.
		final Map<String, Object> attributes = new HashMap<String, Object>();
		return (HttpSession) Proxy.newProxyInstance(WebTestSupport.class.getClassLoader(),
				new Class<?>[] { HttpSession.class }, (proxy, m, a) -> {
					switch (m.getName()) {
					case "getAttribute": return attributes.get(a[0]);
					case "getAttributeNames": return Collections.enumeration(attributes.keySet());
					case "setAttribute": attributes.put((String) a[0], a[1]); return null;
					case "removeAttribute": attributes.remove(a[0]); return null;
					case "isNew": return false;
					// A fixed id, so every session from this method reports the same id.
					case "getId": return "test";
					case "getMaxInactiveInterval": return 1800;
					case "hashCode": return System.identityHashCode(proxy);
					case "equals": return proxy == a[0];
					case "toString": return "HttpSession " + attributes.keySet();
					default: return none(m.getReturnType());
					}
				});
	}

	/** A request to /usm/wpf with the given parameters (name, value, name, value, ...; a name may repeat). */
	public static HttpServletRequest request(final String method, final HttpSession session, String... nameValues) {
		// Pairs are grouped by name in order. For example, "a","1","b","2","a","3" gives
		// a=["1","3"] and b=["2"]. nameValues must have an even length, because the last name
		// reads the next slot.
		final Map<String, String[]> params = new HashMap<String, String[]>();
		for (int i = 0; i < nameValues.length; i += 2) {
			String[] old = params.get(nameValues[i]);
			// A first value gets a one-slot array. A repeated name copies the old array one slot
			// longer, and the new value goes in the last slot.
			String[] values = old == null ? new String[1] : Arrays.copyOf(old, old.length + 1);
			values[values.length - 1] = nameValues[i + 1];
			params.put(nameValues[i], values);
		}
		final Map<String, Object> attributes = new HashMap<String, Object>();
		return (HttpServletRequest) Proxy.newProxyInstance(WebTestSupport.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, a) -> {
					switch (m.getName()) {
					case "getMethod": return method;
					// Answers the first value of a repeated name, or null for an absent one.
					case "getParameter": return params.containsKey(a[0]) ? params.get(a[0])[0] : null;
					case "getParameterValues": return params.get(a[0]);
					case "getParameterNames": return Collections.enumeration(params.keySet());
					// Hands out the live map, so a caller that changes it changes what the other
					// parameter methods answer.
					case "getParameterMap": return params;
					case "getAttribute": return attributes.get(a[0]);
					case "getAttributeNames": return Collections.enumeration(attributes.keySet());
					case "setAttribute": attributes.put((String) a[0], a[1]); return null;
					case "removeAttribute": attributes.remove(a[0]); return null;
					// Answers the given session whatever the create flag is, so a null session
					// stays null.
					case "getSession": return session;
					case "getLocale": return Locale.US;
					case "getLocales": return Collections.enumeration(Collections.singleton(Locale.US));
					// No headers at all, so getHeader falls to none and gives null.
					case "getHeaderNames": return Collections.emptyEnumeration();
					case "getHeaders": return Collections.emptyEnumeration();
					case "isSecure": return false;
					case "getScheme": return "http";
					case "getServerName": return "127.0.0.1";
					case "getServerPort": return 8080;
					case "getContextPath": return "/usm";
					case "getServletPath": return "/wpf";
					case "getRequestURI": return "/usm/wpf";
					case "getRequestURL": return new StringBuffer("http://127.0.0.1:8080/usm/wpf");
					case "getContentType": return "application/x-www-form-urlencoded";
					case "getCharacterEncoding": return "UTF-8";
					// -1 means the length is unknown. A body is only available through at.
					case "getContentLength": return -1;
					case "hashCode": return System.identityHashCode(proxy);
					case "equals": return proxy == a[0];
					case "toString": return "HttpServletRequest " + params.keySet();
					default: return none(m.getReturnType());
					}
				});
	}

	/** The request r made to another path of /usm, with the given headers and body. */
	public static HttpServletRequest at(HttpServletRequest r, final String servletPath, final String pathInfo,
			final Map<String, String> headers, byte[] body) {
		// A null body reads as empty. The one stream is shared by every getInputStream call, so a
		// second reader continues where the first stopped.
		final ByteArrayInputStream in = new ByteArrayInputStream(body == null ? new byte[0] : body);
		return new HttpServletRequestWrapper(r) {
			public String getServletPath() { return servletPath; }
			public String getPathInfo() { return pathInfo; }
			public String getRequestURI() { return "/usm" + servletPath + (pathInfo == null ? "" : pathInfo); }
			// headers must not be null, because every header lookup goes to it.
			public String getHeader(String name) { return headers.get(name); }
			// Counts the bytes left, not the full body, so it drops as the body is read.
			public int getContentLength() { return in.available(); }
			public ServletInputStream getInputStream() {
				return new ServletInputStream() {
					// Answers -1 at the end, which ends a caller's read loop.
					public int read() { return in.read(); }
					public boolean isFinished() { return in.available() == 0; }
					public boolean isReady() { return true; }
					public void setReadListener(ReadListener l) { }
				};
			}
		};
	}

	/** A response that keeps its status (under "status"), its headers (a redirect as Location) and its body. */
	public static HttpServletResponse response(final Map<String, String> headers, final ByteArrayOutputStream body) {
		// The status shares the caller's map with the headers and starts at 200 until setStatus,
		// sendError or sendRedirect replaces it.
		headers.put("status", "200");
		final ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) { body.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener l) { }
		};
		return (HttpServletResponse) Proxy.newProxyInstance(WebTestSupport.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, m, a) -> {
					switch (m.getName()) {
					// The first argument is the code. A message passed to sendError is not stored.
					case "setStatus": case "sendError": headers.put("status", String.valueOf(a[0])); return null;
					case "sendRedirect": headers.put("status", "302"); headers.put("Location", (String) a[0]); return null;
					case "setHeader": case "addHeader": case "setDateHeader": case "addDateHeader": case "setIntHeader":
						// One value per name: an add replaces an earlier value, and a date or int
						// header is stored as its decimal string.
						headers.put((String) a[0], String.valueOf(a[1])); return null;
					case "setContentType": headers.put("Content-Type", (String) a[0]); return null;
					case "getHeader": return headers.get(a[0]);
					case "containsHeader": return headers.containsKey(a[0]);
					case "encodeURL": case "encodeRedirectURL": return a[0];
					case "getOutputStream": return out;
					// Each call makes a new UTF-8 writer over the same stream. Its autoflush
					// writes through on println, printf and format, while text from print stays
					// buffered until flush.
					case "getWriter": return new PrintWriter(new OutputStreamWriter(out, "UTF-8"), true);
					case "getCharacterEncoding": return "UTF-8";
					case "hashCode": return System.identityHashCode(proxy);
					case "equals": return proxy == a[0];
					case "toString": return "HttpServletResponse " + headers;
					default: return none(m.getReturnType());
					}
				});
	}

	/** A servlet or filter configuration of the web root's context, with the given init parameters (name, value, ...). */
	public static <T> T config(Class<T> type, final String name, String... nameValues) {
		// Pairs are read two at a time, and a repeated name keeps its last value. For example,
		// "x","1","x","2" gives x=2.
		final Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < nameValues.length; i += 2)
			params.put(nameValues[i], nameValues[i + 1]);
		// A new context for this config alone, whose attributes are separate from those of any
		// other servletContext call.
		final ServletContext context = servletContext();
		// type must be an interface such as ServletConfig or FilterConfig, because dynamic proxies
		// implement interfaces only.
		return type.cast(Proxy.newProxyInstance(WebTestSupport.class.getClassLoader(), new Class<?>[] { type },
				(proxy, m, a) -> {
					switch (m.getName()) {
					case "getServletName": case "getFilterName": return name;
					case "getServletContext": return context;
					case "getInitParameter": return params.get(a[0]);
					case "getInitParameterNames": return Collections.enumeration(params.keySet());
					// This handler has no hashCode or equals case, so a config proxy hashes to 0
					// and is not equal even to itself.
					default: return none(m.getReturnType());
					}
				}));
	}
}
