// Stand-in for the service-desk server itself, reached through the generated client's port interface.
// It runs in process and keeps in static memory, shared by all ports: sessions (and whom they act for),
// contacts looked up by user id, and tickets with their attributes, properties, comments and URL
// attachments. Later calls are answered from that state.
package com.ca.www.UnicenterServicePlus.ServiceDesk;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.rpc.holders.StringHolder;

/**
 * Nothing goes over the network: every call holds one static lock, all state lasts until the JVM
 * exits, and session ids start at 1000 and ticket numbers at 1 for the whole JVM.
 */
public class USD_WebServiceStandIn implements USD_WebServiceSoap {

	/** The server's configuration mode, as reported by getConfigurationMode. */
	private static final String CONFIGURATION_MODE = "itil";

	private static class Ticket {
		String handle;
		String refNum;
		String creator;
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		List<String> properties = new ArrayList<String>();
		List<String> comments = new ArrayList<String>();
		List<String[]> attachments = new ArrayList<String[]>();
	}

	private static final Object lock = new Object();
	private static final Map<Integer, String> sessions = new HashMap<Integer, String>();
	private static final Map<String, String> contacts = new HashMap<String, String>();
	private static final Map<String, String> bopsids = new HashMap<String, String>();
	private static final Map<String, Ticket> tickets = new LinkedHashMap<String, Ticket>();
	private static int nextSession = 1000;
	private static int nextTicket = 1;
	private static int nextAttachment = 1;

	private static String user(int sid) throws RemoteException {
		String user = sessions.get(sid);
		if (user == null) {
			throw new RemoteException("Invalid session id " + sid);
		}
		return user;
	}

	private static int open(String user) {
		int sid = nextSession++;
		sessions.put(sid, user);
		return sid;
	}

	private static Ticket ticket(String handle) throws RemoteException {
		Ticket t = tickets.get(handle);
		if (t == null) {
			throw new RemoteException("Object not found: " + handle);
		}
		return t;
	}

	private static void apply(Map<String, String> target, String[] attrVals) throws RemoteException {
		if (attrVals == null) {
			return;
		}
		if (attrVals.length % 2 != 0) {
			throw new RemoteException("Attribute values must come in name/value pairs");
		}
		for (int i = 0; i < attrVals.length; i += 2) {
			target.put(attrVals[i], attrVals[i + 1]);
		}
	}

	private static String describe(Ticket t, String[] attributes) {
		StringBuilder sb = new StringBuilder("<UDSObject><Handle>").append(t.handle).append("</Handle><Attributes>");
		if (attributes != null) {
			for (String a : attributes) {
				String v = "id".equals(a) ? t.handle.substring(t.handle.indexOf(':') + 1) : t.attributes.get(a);
				sb.append("<Attribute><AttrName>").append(a).append("</AttrName><AttrValue>")
						.append(v == null ? "" : v).append("</AttrValue></Attribute>");
			}
		}
		return sb.append("</Attributes></UDSObject>").toString();
	}

	public int login(String username, String password) throws RemoteException {
		// Any non-empty user name with a non-null password opens a session here, where the real
		// server checks the credentials.
		if (username == null || username.length() == 0 || password == null) {
			throw new RemoteException("Login failed");
		}
		synchronized (lock) {
			return open(username);
		}
	}

	public String loginServiceManaged(String policy, String encryptedPolicy) throws RemoteException {
		if (policy == null || policy.length() == 0 || encryptedPolicy == null || encryptedPolicy.length() == 0) {
			throw new RemoteException("Login failed");
		}
		synchronized (lock) {
			return String.valueOf(open(policy));
		}
	}

	public String getConfigurationMode(int sid) throws RemoteException {
		synchronized (lock) {
			user(sid);
			// The same mode is always reported here, whatever the real server is configured with.
			return CONFIGURATION_MODE;
		}
	}

	public void logout(int sid) throws RemoteException {
		synchronized (lock) {
			user(sid);
			sessions.remove(sid);
		}
	}

	public int impersonate(int sid, String userid) throws RemoteException {
		synchronized (lock) {
			user(sid);
			if (userid == null || userid.length() == 0) {
				throw new RemoteException("No user to impersonate");
			}
			return open(userid);
		}
	}

	public String getHandleForUserid(int sid, String userid) throws RemoteException {
		synchronized (lock) {
			user(sid);
			if (userid == null || userid.length() == 0) {
				throw new RemoteException("No user id given");
			}
			String handle = contacts.get(userid.toLowerCase());
			// An unknown user id gets a handle made here from the lowercased id, so the same id
			// always yields the same handle, where the real server looks up an existing contact.
			if (handle == null) {
				handle = "cnt:" + UUID.nameUUIDFromBytes(userid.toLowerCase().getBytes()).toString().replace("-", "").toUpperCase();
				contacts.put(userid.toLowerCase(), handle);
			}
			return handle;
		}
	}

	public String getBopsid(int sid, String contact) throws RemoteException {
		synchronized (lock) {
			user(sid);
			String bopsid = UUID.randomUUID().toString();
			bopsids.put(bopsid, contact);
			return bopsid;
		}
	}

	public String createRequest(int sid, String creatorHandle, String[] attrVals, String[] propertyValues, String template,
			String[] attributes, StringHolder newRequestHandle, StringHolder newRequestNumber) throws RemoteException {
		synchronized (lock) {
			String user = user(sid);
			Ticket t = new Ticket();
			apply(t.attributes, attrVals);
			if (propertyValues != null) {
				for (String p : propertyValues) {
					t.properties.add(p);
				}
			}
			t.creator = creatorHandle == null || creatorHandle.length() == 0 ? user : creatorHandle;
			int n = nextTicket++;
			t.handle = "cr:" + n;
			t.refNum = String.valueOf(n);
			tickets.put(t.handle, t);
			if (newRequestHandle != null) {
				newRequestHandle.value = t.handle;
			}
			if (newRequestNumber != null) {
				newRequestNumber.value = t.refNum;
			}
			return describe(t, attributes);
		}
	}

	public String updateObject(int sid, String objectHandle, String[] attrVals, String[] attributes) throws RemoteException {
		synchronized (lock) {
			user(sid);
			Ticket t = ticket(objectHandle);
			apply(t.attributes, attrVals);
			return describe(t, attributes);
		}
	}

	public void logComment(int sid, String ticketHandle, String comment, int internalFlag) throws RemoteException {
		synchronized (lock) {
			String user = user(sid);
			ticket(ticketHandle).comments.add(user + (internalFlag != 0 ? " (internal): " : ": ") + comment);
		}
	}

	public String attachURLLinkToTicket(int sid, String ticketHandle, String url, String attmntName, String description)
			throws RemoteException {
		synchronized (lock) {
			user(sid);
			Ticket t = ticket(ticketHandle);
			String handle = "attmnt:" + nextAttachment++;
			t.attachments.add(new String[] { handle, url, attmntName, description });
			return handle;
		}
	}
}
