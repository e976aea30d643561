package com.ca.usm.soap.services;

import com.ca.usm.system.WebTestSupport;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.CommonDB;

import java.io.File;
import java.util.Arrays;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.encoding.SerializerFactory;
import org.apache.axis.encoding.DeserializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.local.LocalTransport;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fixture of the SOAP tests: the Axis engine of the web application, deployed from its
 * server-config.wsdd against a fresh database, called in-process through Axis's local transport.
 * Every call is written and parsed as SOAP, the client mapping the beans as the wsdd maps them.
 */
public final class SoapTestSupport {

	private static final String WSDD = WebTestSupport.webRoot() + "/WEB-INF/server-config.wsdd";

	private static AxisServer server = null;

	private SoapTestSupport() {
	}

	private static synchronized AxisServer server() throws Exception {
		if (server == null) {
			WebTestSupport.createDatabase();
			BillingManager.connect("");
			server = new AxisServer(new FileProvider(WSDD));
		}
		return server;
	}

	/** Calls operation op of the named service with args and returns what it answers. */
	public static Object call(String service, String op, Object... args) throws Exception {
		LocalTransport transport = new LocalTransport(server());
		transport.setRemoteService(service);
		Call call = (Call) new Service().createCall();
		call.setTransport(transport);
		call.setOperationName(new QName("urn:usm" + service, op));
		NodeList services = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(WSDD))
				.getElementsByTagName("service");
		for (int i = 0; i < services.getLength(); i++) {
			Element s = (Element) services.item(i);
			if (!s.getAttribute("name").equals(service))
				continue;
			NodeList maps = s.getElementsByTagName("*");
			for (int j = 0; j < maps.getLength(); j++) {
				Element m = (Element) maps.item(j);
				String qname = m.getAttribute("qname");
				if (qname.length() == 0)
					continue;
				String prefix = qname.substring(0, qname.indexOf(':'));
				QName q = new QName(m.getAttribute("xmlns:" + prefix), qname.substring(prefix.length() + 1));
				String type = m.hasAttribute("type") ? m.getAttribute("type") : m.getAttribute("languageSpecificType");
				Class<?> bean = Class.forName(type.substring("java:".length()));
				if (m.hasAttribute("serializer"))
					call.registerTypeMapping(bean, q,
							(SerializerFactory) Class.forName(m.getAttribute("serializer")).newInstance(),
							(DeserializerFactory) Class.forName(m.getAttribute("deserializer")).newInstance());
				else
					call.registerTypeMapping(bean, q, new BeanSerializerFactory(bean, q), new BeanDeserializerFactory(bean, q));
			}
		}
		return call.invoke(args);
	}

	/** Runs one statement of test data against the database the services use. */
	public static void update(String sql, Object... args) throws Exception {
		server();
		CommonDB db = CommonDB.getDB();
		db.executeUpdate(sql, Arrays.asList(args));
		db.commit();
	}

	/** Logs the administrator of the seed data in to the named service; gives the session id. */
	public static String logIn(String service) throws Exception {
		return (String) call(service, "logIn", "spadmin", "spadmin", "");
	}
}
