// Stand-in for the workflow engine server, run in-process behind the process-manager and
// work-list clients. It signs users in through the sign-in service stand-in, keeps a plain set of
// process definitions, and keeps the process instances started, their status, variables, history
// and work items in memory, answering every later call from that state. The work-list port also takes
// the process-manager calls that the catalog makes on it, such as setting the variables of a work
// item's process (the work item ID stands for its process). An approval started for a catalog request item
// (parameters RequestID and RequestItemID) links itself to that item through the catalog's request service,
// signed in with the application's certificate, as the process's first step; when the item waits for
// approval (below status 800), the process hands it to the actor as a pending approval of the item's
// offering (status 400) that carries the work item, and completing that work item approves the item (status 999).
package com.ca.workflow.services.wlservice;

import com.ca.eiam.SafeContext;
import com.ca.eiam.SafeException;
import com.ca.usm.billing.ServiceManager.RequestPendingAction;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.workflow.services.pmservice.PMService;
import com.ca.workflow.services.pmservice.PMServiceException;
import com.ejbtech.processengine.Parameter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.rpc.ServiceException;

public final class WorkflowServer {

	static final int CREATED = 0, RUNNING = 1, COMPLETED = 2, SUSPENDED = 3, TERMINATED = 4;
	private static final String[] STATUS_TEXT = { "Process Created", "Process Running", "Process Completed",
			"Process Suspended", "Process Terminated" };

	private static final WorkflowServer instance = new WorkflowServer();

	private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
	private final Map<String, String> sessions = new LinkedHashMap<String, String>();
	private final Map<String, Definition> definitions = new LinkedHashMap<String, Definition>();
	private final Map<String, Instance> instances = new LinkedHashMap<String, Instance>();
	private final Map<String, WorkItem> workItems = new LinkedHashMap<String, WorkItem>();
	private final Map<String, String> actors = new LinkedHashMap<String, String>();

	private static final class Definition {
		String id, name, shortName, description, activity;
		long modified = System.currentTimeMillis();
		boolean locked;
		final List<String> inputs = new ArrayList<String>();
	}

	private static final class Instance {
		String id, approvedItem;
		Definition def;
		int status = CREATED;
		long started, completed;
		final Map<String, String> vars = new LinkedHashMap<String, String>();
		final Map<String, Boolean> inputVars = new LinkedHashMap<String, Boolean>();
		final List<String[]> history = new ArrayList<String[]>();
	}

	private static final class WorkItem {
		String id, actor, name;
		Instance inst;
		long activated, completed;
	}

	private WorkflowServer() {
		// the plain set of process definitions this server offers: one approval step
		Definition d = new Definition();
		d.id = "1";
		d.name = "Approval";
		d.shortName = "approval";
		d.description = "One approval step by the actor named in the parameter 'actor', else by the starting user;"
				+ " ic_USMView_completeNode names the catalog page whose use through the workflow servlet completes it;"
				+ " RequestID and RequestItemID name the catalog request item it approves";
		d.activity = "Approve";
		d.inputs.add("actor");
		d.inputs.add("ic_USMView_completeNode");
		d.inputs.add("RequestID");
		d.inputs.add("RequestItemID");
		definitions.put(d.id, d);
	}

	/** The server for a loopback address; other hosts are not served here. */
	public static WorkflowServer forAddress(URL address) throws ServiceException {
		String host = address == null ? null : address.getHost();
		// Only a loopback host is served, or an address or host that is null; any other host
		// raises ServiceException, whereas a real web-service client would connect to the host
		// named in the URL.
		if (host != null && !(host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1") || host.equals("[::1]"))) {
			throw new ServiceException("workflow server host not served here: " + host);
		}
		return instance;
	}

	public PMService processManager() {
		return new ProcessManager();
	}

	public WLService workList() {
		final WLService workList = new WorkList();
		final PMService processManager = new ProcessManager();
		return (WLService) Proxy.newProxyInstance(WLService.class.getClassLoader(), new Class<?>[] { WLService.class, PMService.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						try {
							return m.invoke(m.getDeclaringClass() == WLService.class ? workList : processManager, args);
						} catch (InvocationTargetException e) {
							throw e.getTargetException();
						}
					}
				});
	}

	// ------------------------------------------------------------------ shared state handling

	private static PMServiceException pm(String id, String msg) {
		return new PMServiceException(id, msg);
	}

	private synchronized String login(String user, String password, String token) throws PMServiceException {
		String identity;
		try {
			SafeContext sc = new SafeContext();
			identity = token != null ? sc.authenticateWithArtifact(token).getIdentity()
					: sc.authenticateWithPassword(user, password).getIdentity();
		} catch (SafeException e) {
			throw pm("302", "Login refused: " + e.getMessage());
		}
		String sid = Long.toString(ids.incrementAndGet());
		sessions.put(sid, identity);
		return sid;
	}

	private String user(String session) throws PMServiceException {
		String u = sessions.get(session);
		if (u == null) {
			throw pm("401", "Session not valid");
		}
		return u;
	}

	private Definition definition(String id) throws PMServiceException {
		Definition d = definitions.get(id);
		if (d == null) {
			for (Definition c : definitions.values()) {
				if (c.name.equalsIgnoreCase(id)) {
					return c;
				}
			}
			throw pm("102", "Process definition not found: " + id);
		}
		return d;
	}

	private Instance inst(String id) throws PMServiceException {
		Instance i = instances.get(id);
		if (i == null) {
			throw pm("200", "Process instance not found: " + id);
		}
		return i;
	}

	private void setStatus(Instance i, int status, String what) {
		i.status = status;
		long now = System.currentTimeMillis();
		if (status == COMPLETED || status == TERMINATED) {
			i.completed = now;
		}
		i.history.add(new String[] { Integer.toString(status), what, "", "", "", now + "" });
	}

	private static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String el(String name, Object value) {
		return "<" + name + ">" + esc(value == null ? "" : value.toString()) + "</" + name + ">";
	}

	private String defXml(Definition d) {
		return "<processdefinitiondescriptor id=\"" + esc(d.id) + "\">" + el("name", d.name) + el("shortname", d.shortName)
				+ el("description", d.description) + el("inuse", d.locked ? "Y" : "null") + el("modified", d.modified)
				+ "<version id=\"1\">" + el("version-active", "Y") + el("version-effective", d.modified)
				+ el("version-expiration", 0) + "</version></processdefinitiondescriptor>";
	}

	private String instBody(Instance i) {
		StringBuilder b = new StringBuilder();
		b.append(el("name", i.def.name)).append(el("description", i.def.description)).append(el("status", i.status))
				.append(el("started", i.started)).append("<completed>").append(i.completed == 0 ? "" : Long.toString(i.completed))
				.append("</completed><externals>\n"); // the client reads the first child of each element as text
		for (Map.Entry<String, String> v : i.vars.entrySet()) {
			boolean input = Boolean.TRUE.equals(i.inputVars.get(v.getKey()));
			b.append("<attribute>").append(el("name", v.getKey())).append(el("type", 0)).append(el("isInput", input ? "Y" : "N"))
					.append(el("isOutput", "N")).append(el("isExternal", input ? "N" : "Y")).append(el("value", v.getValue()))
					.append(el("description", "")).append("</attribute>");
		}
		return b.append("</externals>").toString();
	}

	private void checkWritable(Instance i) throws PMServiceException {
		if (i.status == COMPLETED || i.status == TERMINATED) {
			throw pm("25", "Process instance has ended: " + i.id);
		}
	}

	// ------------------------------------------------------------------ process manager

	private final class ProcessManager implements PMService {

		public String logIn(String user, String password, String url) throws PMServiceException {
			return login(user, password, null);
		}

		public String logInPM(String user, String password) throws PMServiceException {
			return login(user, password, null);
		}

		public String logInToken(String token, String url) throws PMServiceException {
			return login(null, null, token);
		}

		public String logInTokenPM(String token) throws PMServiceException {
			return login(null, null, token);
		}

		public void logOut(String session) throws PMServiceException {
			synchronized (WorkflowServer.this) {
				user(session);
				sessions.remove(session);
			}
		}

		public boolean isLoggingEnabled(String session) throws PMServiceException {
			synchronized (WorkflowServer.this) {
				user(session);
				return true;
			}
		}

		public String[] getDefinitions(String session) throws PMServiceException {
			synchronized (WorkflowServer.this) {
				user(session);
				List<String> out = new ArrayList<String>();
				for (Definition d : definitions.values()) {
					out.add(defXml(d));
				}
				return out.toArray(new String[out.size()]);
			}
		}

		public String[] getInputParametersArray(String session, String definitionId) throws PMServiceException {
			synchronized (WorkflowServer.this) {
				user(session);
				Definition d = definition(definitionId);
				List<String> out = new ArrayList<String>();
				for (String p : d.inputs) {
					out.add("<attribute>" + el("name", p) + el("type", 0) + el("description", "input " + p) + "</attribute>");
				}
				return out.toArray(new String[out.size()]);
			}
		}

		public void lock(String session, String definitionId) throws PMServiceException {
			synchronized (WorkflowServer.this) {
				user(session);
				definition(definitionId).locked = true;
			}
		}

		public void unlock(String session, String definitionId) throws PMServiceException {
			synchronized (WorkflowServer.this) {
				user(session);
				definition(definitionId).locked = false;
			}
		}

		public void deleteDefinition(String session, String definitionId) throws PMServiceException {
			synchronized (WorkflowServer.this) {
				user(session);
				Definition d = definition(definitionId);
				if (d.locked) {
					throw pm("103", "Process definition is locked: " + definitionId);
				}
				for (Instance i : instances.values()) {
					if (i.def == d && (i.status == RUNNING || i.status == SUSPENDED)) {
						throw pm("104", "Process definition has running instances: " + definitionId);
					}
				}
				definitions.remove(d.id);
			}
		}

		public String start(String session, String definitionId, Parameter[] parameters) throws PMServiceException {
			synchronized (WorkflowServer.this) {
				String starter = user(session);
				Definition d = definition(definitionId);
				Instance i = new Instance();
				i.id = Long.toString(ids.incrementAndGet());
				i.def = d;
				i.started = System.currentTimeMillis();
				if (parameters != null) {
					for (Parameter p : parameters) {
						i.vars.put(p.getName(), p.getValue());
						i.inputVars.put(p.getName(), Boolean.TRUE);
					}
				}
				instances.put(i.id, i);
				setStatus(i, RUNNING, "started by " + starter);
				WorkItem w = new WorkItem();
				w.id = Long.toString(ids.incrementAndGet());
				w.inst = i;
				w.name = d.activity;
				String actor = i.vars.get("actor");
				w.actor = actor == null || actor.length() == 0 ? starter : actor;
				w.activated = System.currentTimeMillis();
				workItems.put(w.id, w);
				i.history.add(new String[] { "10", "activated", w.actor, w.id, w.name, w.activated + "" });
				if (linkToRequestItem(i)) {
					assignRequestItem(i, w);
				}
				return i.id;
			}
		}

		private boolean linkToRequestItem(Instance i) {
			String request = i.vars.get("RequestID"), item = i.vars.get("RequestItemID");
			if (request == null || request.length() == 0 || item == null || item.length() == 0) {
				return false;
			}
			try {
				new com.ca.usm.soap.services.RequestServiceImpl().addProcessInstanceToRequestItem(
						com.ca.usm.user.security.authentication.EiamAuthHelper.createEiamDefaultCertArtifact(),
						Integer.parseInt(request), Integer.parseInt(item), i.id);
				return true;
			} catch (Exception e) {
				i.history.add(new String[] { "13", "not linked to request item " + item + ": " + e.getMessage(), "", "", "",
						System.currentTimeMillis() + "" });
				return false;
			}
		}

		private void assignRequestItem(Instance i, WorkItem w) {
			String item = i.vars.get("RequestItemID");
			try {
				com.ca.usm.soap.services.RequestServiceImpl requests = new com.ca.usm.soap.services.RequestServiceImpl();
				String session = com.ca.usm.user.security.authentication.EiamAuthHelper.createEiamDefaultCertArtifact();
				com.ca.usm.soap.axisInterfaces.SubscriptionDetail sd = requests.getRequestItem(session, Integer.parseInt(item));
				if (sd.getStatus() < SubscriptionDetails.ST_APPROVED) {
					requests.addWorkflowPendingAction(session, sd.getRequestID(), RequestPendingAction.OBJ_TY_OFFERING, sd.getOfferingID(), sd.getGroupID(), w.id, i.id,
							w.actor);
					requests.updateRequestItemStatus(session, -1, sd.getSubscriptionDetailID(), SubscriptionDetails.ST_PENDING_APPROVAL);
					i.approvedItem = item;
				}
			} catch (Exception e) {
				i.history.add(new String[] { "13", "approval not assigned for request item " + item + ": " + e.getMessage(), "", "",
						"", System.currentTimeMillis() + "" });
			}
		}

		public String getInstance(String session, String instanceId) throws PMServiceException {
			synchronized (WorkflowServer.this) {
				user(session);
				Instance i = inst(instanceId);
				return "<processinstance id=\"" + esc(i.id) + "\">" + instBody(i) + "</processinstance>";
			}
		}

		public String[] getInstances(String session, String definitionId, long from, long to) throws PMServiceException {
			synchronized (WorkflowServer.this) {
				user(session);
				Definition d = definition(definitionId);
				List<String> out = new ArrayList<String>();
				for (Instance i : instances.values()) {
					if (i.def == d && i.started >= from && i.started <= to) {
						out.add("<processinstancedescriptor id=\"" + esc(i.id) + "\">" + instBody(i) + "</processinstancedescriptor>");
					}
				}
				return out.toArray(new String[out.size()]);
			}
		}

		public String getInstanceHistory(String session, String instanceId) throws PMServiceException {
			synchronized (WorkflowServer.this) {
				user(session);
				Instance i = inst(instanceId);
				StringBuilder b = new StringBuilder("<instancehistory>");
				for (String[] h : i.history) {
					b.append("<record>").append(el("type", h[0])).append(el("typestring", h[1])).append(el("typepresentation", h[1]))
							.append(el("actorname", h[2])).append(el("workitemid", h[3])).append(el("workiteminfo", h[4]))
							.append(el("nodename", h[4])).append(el("nodeid", h[3])).append(el("timestamp", h[5])).append("</record>");
				}
				return b.append("</instancehistory>").toString();
			}
		}

		public String getStatus(String session, String instanceId) throws PMServiceException {
			synchronized (WorkflowServer.this) {
				user(session);
				return STATUS_TEXT[inst(instanceId).status];
			}
		}

		public String getStatusCode(String session, String instanceId) throws PMServiceException {
			synchronized (WorkflowServer.this) {
				user(session);
				return Integer.toString(inst(instanceId).status);
			}
		}

		public void suspendInstance(String session, String instanceId) throws PMServiceException {
			synchronized (WorkflowServer.this) {
				String u = user(session);
				Instance i = inst(instanceId);
				checkWritable(i);
				setStatus(i, SUSPENDED, "suspended by " + u);
			}
		}

		public void resumeInstance(String session, String instanceId) throws PMServiceException {
			synchronized (WorkflowServer.this) {
				String u = user(session);
				Instance i = inst(instanceId);
				checkWritable(i);
				setStatus(i, RUNNING, "resumed by " + u);
			}
		}

		public void terminateInstance(String session, String instanceId) throws PMServiceException {
			synchronized (WorkflowServer.this) {
				String u = user(session);
				Instance i = inst(instanceId);
				checkWritable(i);
				setStatus(i, TERMINATED, "terminated by " + u);
			}
		}

		public void deleteInstance(String session, String instanceId) throws PMServiceException {
			synchronized (WorkflowServer.this) {
				user(session);
				Instance i = inst(instanceId);
				instances.remove(i.id);
				for (Iterator<WorkItem> it = workItems.values().iterator(); it.hasNext();) {
					if (it.next().inst == i) {
						it.remove();
					}
				}
			}
		}

		public void purgeInstances(String session, String definitionId, long from, long to) throws PMServiceException {
			synchronized (WorkflowServer.this) {
				user(session);
				Definition d = definition(definitionId);
				List<String> gone = new ArrayList<String>();
				for (Instance i : instances.values()) {
					if (i.def == d && (i.status == COMPLETED || i.status == TERMINATED) && i.completed >= from && i.completed <= to) {
						gone.add(i.id);
					}
				}
				for (String id : gone) {
					deleteInstance(session, id);
				}
			}
		}

		public void setExternalVariables(String session, String instanceId, String[] names, String[] values)
				throws PMServiceException {
			synchronized (WorkflowServer.this) {
				user(session);
				Instance i = workItems.containsKey(instanceId) ? workItems.get(instanceId).inst : inst(instanceId);
				checkWritable(i);
				for (int k = 0; k < names.length; k++) {
					i.vars.put(names[k], values[k]);
				}
			}
		}

		public String getActor(String session, String actorName) throws PMServiceException {
			synchronized (WorkflowServer.this) {
				user(session);
				String xml = actors.get(actorName);
				if (xml == null) {
					throw pm("203", "Actor not found: " + actorName);
				}
				return xml;
			}
		}

		/** Keeps each actor element of the document under its name attribute. */
		public void putActors(String session, String actorsXml) throws PMServiceException {
			synchronized (WorkflowServer.this) {
				user(session);
				java.util.regex.Matcher m = java.util.regex.Pattern
						.compile("<actor\\b[^>]*\\bname\\s*=\\s*\"([^\"]*)\"[^>]*?(/>|>.*?</actor>)", java.util.regex.Pattern.DOTALL)
						.matcher(actorsXml == null ? "" : actorsXml);
				boolean any = false;
				while (m.find()) {
					actors.put(m.group(1), m.group());
					any = true;
				}
				if (!any) {
					throw pm("204", "No actor in the document");
				}
			}
		}

		public void updateActor(String session, String actorXml, String actorName) throws PMServiceException {
			synchronized (WorkflowServer.this) {
				user(session);
				if (!actors.containsKey(actorName)) {
					throw pm("203", "Actor not found: " + actorName);
				}
				actors.put(actorName, actorXml);
			}
		}
	}

	// ------------------------------------------------------------------ work list

	private static WLServiceException wl(PMServiceException e) {
		return new WLServiceException(e.getErrorID(), e.getFaultString());
	}

	private final class WorkList implements WLService {

		public String logIn(String user, String password, String url) throws WLServiceException {
			try {
				return login(user, password, null);
			} catch (PMServiceException e) {
				throw wl(e);
			}
		}

		public String logInWL(String user, String password) throws WLServiceException {
			return logIn(user, password, null);
		}

		public String logInToken(String token, String url) throws WLServiceException {
			try {
				return login(null, null, token);
			} catch (PMServiceException e) {
				throw wl(e);
			}
		}

		public String logInTokenWL(String token) throws WLServiceException {
			return logInToken(token, null);
		}

		public void logOut(String session) throws WLServiceException {
			synchronized (WorkflowServer.this) {
				if (sessions.remove(session) == null) {
					throw new WLServiceException("401", "Session not valid");
				}
			}
		}

		/** Sign-in goes through the sign-in service. */
		public boolean isEIAMEnabled(String session) throws WLServiceException {
			synchronized (WorkflowServer.this) {
				session(session);
				return true;
			}
		}

		private String session(String session) throws WLServiceException {
			try {
				return user(session);
			} catch (PMServiceException e) {
				throw wl(e);
			}
		}

		private WorkItem item(String id) throws WLServiceException {
			WorkItem w = workItems.get(id);
			if (w == null) {
				throw new WLServiceException("6", "Work item not found: " + id);
			}
			return w;
		}

		/** Open work items of the signed-in user, grouped under its actor element. */
		public String getWorkItems(String session) throws WLServiceException {
			synchronized (WorkflowServer.this) {
				String u = session(session);
				StringBuilder b = new StringBuilder("<workitems><actor name=\"" + esc(u) + "\">");
				for (WorkItem w : workItems.values()) {
					if (w.completed == 0 && w.actor.equalsIgnoreCase(u) && w.inst.status == RUNNING) {
						b.append("<workitem>").append(el("workitemid", w.id)).append(el("name", w.name))
								.append(el("procinstid", w.inst.id)).append(el("procdefname", w.inst.def.name))
								.append(el("activated", w.activated)).append(el("completed", "")).append("<inputparameters>");
						for (Map.Entry<String, String> v : w.inst.vars.entrySet()) {
							b.append("<parameter>").append(el("name", v.getKey())).append(el("value", v.getValue())).append("</parameter>");
						}
						b.append("</inputparameters><outputparameters/></workitem>");
					}
				}
				return b.append("</actor></workitems>").toString();
			}
		}

		/** Completes the work item; variables come as name=value pairs split by ';'. Ends the instance. */
		public long completeActivity(String session, String variables, String workItemId) throws WLServiceException {
			synchronized (WorkflowServer.this) {
				String u = session(session);
				WorkItem w = item(workItemId);
				if (w.completed != 0) {
					throw new WLServiceException("19", "Work item already completed: " + workItemId);
				}
				if (w.inst.status != RUNNING) {
					throw new WLServiceException("25", "Process instance is not running: " + w.inst.id);
				}
				if (variables != null) {
					for (String kv : variables.split(";")) {
						int eq = kv.indexOf('=');
						if (eq > 0) {
							w.inst.vars.put(kv.substring(0, eq).trim(), kv.substring(eq + 1));
						}
					}
				}
				w.completed = System.currentTimeMillis();
				w.inst.history.add(new String[] { "11", "completed", u, w.id, w.name, w.completed + "" });
				setStatus(w.inst, COMPLETED, "completed by " + u);
				if (w.inst.approvedItem != null) {
					try {
						new com.ca.usm.soap.services.RequestServiceImpl().updateRequestItemStatus(
								com.ca.usm.user.security.authentication.EiamAuthHelper.createEiamDefaultCertArtifact(), -1,
								Integer.parseInt(w.inst.approvedItem), SubscriptionDetails.ST_APPROVAL_DONE);
					} catch (Exception e) {
						w.inst.history.add(new String[] { "13", "request item " + w.inst.approvedItem + " not approved: " + e.getMessage(),
								u, w.id, w.name, System.currentTimeMillis() + "" });
					}
				}
				return w.completed;
			}
		}

		/** Reassigns (action "transfer" or any other) the listed work items, split by ',', to the first listed user. */
		public String makeAssignment(String session, String action, String selectedWorkItems, String names, String usersTo,
				String taskOwners, String assignedBy, String completedBefore, String dateFormat) throws WLServiceException {
			synchronized (WorkflowServer.this) {
				session(session);
				String to = usersTo == null ? "" : usersTo.split(",")[0].trim();
				if (to.length() == 0) {
					throw new WLServiceException("7", "No user to assign to");
				}
				int n = 0;
				for (String id : (selectedWorkItems == null ? "" : selectedWorkItems).split(",")) {
					if (id.trim().length() > 0) {
						WorkItem w = item(id.trim());
						w.inst.history.add(new String[] { "12", action + " from " + w.actor + " to " + to, assignedBy, w.id, w.name,
								System.currentTimeMillis() + "" });
						w.actor = to;
						n++;
					}
				}
				return Integer.toString(n);
			}
		}

		/** Variables of the work item's process as name,type,value triples split by ';'. */
		public String getProcessAttributes(String session, String workItemId) throws WLServiceException {
			synchronized (WorkflowServer.this) {
				session(session);
				StringBuilder b = new StringBuilder();
				for (Map.Entry<String, String> v : item(workItemId).inst.vars.entrySet()) {
					if (b.length() > 0) {
						b.append(';');
					}
					String value = v.getValue() == null || v.getValue().length() == 0 ? " " : v.getValue();
					b.append(v.getKey()).append(",0,").append(value);
				}
				return b.toString();
			}
		}
	}
}
