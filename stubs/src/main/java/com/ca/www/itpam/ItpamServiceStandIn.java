// Stand-in for the process-automation server itself, reached through the generated client's port
// interface. It runs in process and keeps everything it is sent in static memory shared by all ports:
// start request forms (learnt from the requests that name them), interactions, process instances with
// their state and logs, asynchronous replies and imported objects. It runs no process logic but that of the
// catalog connectivity check (a form named CheckSLCMConnectivity): that process signs in to the catalog's
// request service with the caller's credentials, returns the session id in SLCM_SessionID__ and completes
// (or fails, with "undefined"). Any other started instance stays "Running" until it is aborted or archived.
package com.ca.www.itpam;

import java.io.StringWriter;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.axis.message.MessageElement;

/**
 * All state lasts until the JVM exits, every call that touches it holds one static lock, and
 * process and interaction ids count from 1 for the whole JVM.
 */
public class ItpamServiceStandIn implements ItpamServiceSoap {

	private static final String NOT_FOUND = "The specified object could not be found";
	private static final String NO_INSTANCE = "The instance does not exist.  It may have been archived.  Please refresh the screen.";
	private static final String RUNNING = "Running";

	private static class Form {
		String path;
		String name;
		Set<String> paramNames = new LinkedHashSet<String>();
	}

	private static class Interaction {
		long id;
		String tagId;
		long processId;
	}

	private static class Process {
		long id;
		String displayName;
		String state = RUNNING;
		Date start = new Date();
		Date end;
		Map<String, String> params = new LinkedHashMap<String, String>();
		List<String> log = new ArrayList<String>();
	}

	private static final Object lock = new Object();
	private static final Map<String, Form> forms = new LinkedHashMap<String, Form>();
	private static final Map<Long, Interaction> interactions = new HashMap<Long, Interaction>();
	private static final Map<String, Long> interactionsByTag = new HashMap<String, Long>();
	private static final Map<Long, Process> processes = new HashMap<Long, Process>();
	private static final Map<String, Map<String, String>> asyncReplies = new HashMap<String, Map<String, String>>();
	private static final Map<String, List<String>> importedObjects = new LinkedHashMap<String, List<String>>();
	private static long nextInteractionId = 1;
	private static long nextProcessId = 1;

	private static void checkAuth(Auth auth) throws RemoteException {
		// A non-blank token, or a non-blank user with a non-blank password, passes here; no
		// credential is checked against any account, unlike the real server.
		if (auth == null || (isEmpty(auth.getToken()) && (isEmpty(auth.getUser()) || isEmpty(auth.getPassword())))) {
			throw new RemoteException("Invalid user/password or token.");
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	private static String date(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	private static Form form(ObjLocation location) throws RemoteException {
		if (location == null || isEmpty(location.getName())) {
			throw new RemoteException(NOT_FOUND);
		}
		String path = location.getPath() == null ? "/" : location.getPath();
		return forms.get(path + location.getName());
	}

	private static Process process(long id, String message) throws RemoteException {
		Process p = processes.get(id);
		if (p == null) {
			throw new RemoteException(message);
		}
		return p;
	}

	private static StartRequestStatus status(Interaction i) {
		StartRequestStatus s = new StartRequestStatus();
		s.setInteractionId(i.id);
		s.setTagId(i.tagId);
		s.setProcessID(i.processId);
		Process p = processes.get(i.processId);
		s.setState(p != null && RUNNING.equals(p.state) ? RUNNING : "Completed");
		return s;
	}

	public void checkServerStatus(CheckServerStatus parameters) throws RemoteException {
		checkAuth(parameters.getAuth());
	}

	public ExecuteStartRequestResponse executeStartRequest(ExecuteStartRequest parameters) throws RemoteException {
		checkAuth(parameters.getAuth());
		synchronized (lock) {
			ObjLocation location = parameters.getObjLocation();
			Form f = form(location);
			// A form that is not yet known is created on first use instead of being reported as
			// not found, and every parameter name passed is added to it, which getStartRequestForm
			// later lists.
			if (f == null) {
				f = new Form();
				f.path = location.getPath() == null ? "/" : location.getPath();
				f.name = location.getName();
				forms.put(f.path + f.name, f);
			}
			Process p = new Process();
			p.id = nextProcessId++;
			p.displayName = f.name;
			if (parameters.getParams() != null && parameters.getParams().getParam() != null) {
				for (Param param : parameters.getParams().getParam()) {
					f.paramNames.add(param.getName());
					p.params.put(param.getName(), param.get_value());
				}
			}
			p.log.add(date(p.start) + " started from " + f.path + f.name);
			if ("CheckSLCMConnectivity".equals(f.name)) {
				checkCatalogConnectivity(p, parameters.getAuth());
			}
			processes.put(p.id, p);
			Interaction i = new Interaction();
			i.id = nextInteractionId++;
			i.processId = p.id;
			Options options = parameters.getOptions();
			if (options != null && !isEmpty(options.getTagId())) {
				i.tagId = options.getTagId();
				interactionsByTag.put(i.tagId, i.id);
			}
			interactions.put(i.id, i);
			return new ExecuteStartRequestResponse(status(i));
		}
	}

	/** The connectivity process: signs in to the catalog as the caller and ends with the session id. */
	private static void checkCatalogConnectivity(Process p, Auth auth) {
		String session = "undefined";
		try {
			com.ca.usm.soap.services.RequestServiceImpl catalog = new com.ca.usm.soap.services.RequestServiceImpl();
			session = isEmpty(auth.getToken()) ? catalog.logIn(auth.getUser(), auth.getPassword(), "") : catalog.logInToken(auth.getToken());
			p.state = "Completed";
		} catch (Exception e) {
			p.state = "Failed";
			p.log.add(date(new Date()) + " catalog sign-in failed: " + e.getMessage());
		}
		p.params.put("SLCM_SessionID__", session);
		p.end = new Date();
		p.log.add(date(p.end) + " " + p.state.toLowerCase());
	}

	public CheckStartRequestStatusResponse checkStartRequestStatus(CheckStartRequestStatus parameters) throws RemoteException {
		checkAuth(parameters.getAuth());
		synchronized (lock) {
			Long id = isEmpty(parameters.getTagId()) ? parameters.getInteractionId() : interactionsByTag.get(parameters.getTagId());
			Interaction i = id == null ? null : interactions.get(id);
			if (i == null) {
				throw new RemoteException(NOT_FOUND);
			}
			return new CheckStartRequestStatusResponse(status(i));
		}
	}

	public CheckFlowResponse getProcessStatus(GetProcessStatus parameters) throws RemoteException {
		Execflow flow = parameters.getFlow();
		checkAuth(flow == null ? null : flow.getAuth());
		synchronized (lock) {
			Process p;
			try {
				p = process(Long.parseLong(flow.getROID()), "The object does not exist");
			} catch (NumberFormatException e) {
				throw new RemoteException("The object does not exist");
			}
			List<Param> list = new ArrayList<Param>();
			for (Map.Entry<String, String> e : p.params.entrySet()) {
				list.add(param(e.getKey(), e.getValue()));
			}
			list.add(param("DisplayName", p.displayName));
			list.add(param("StartDate", date(p.start)));
			list.add(param("EndDate", p.end == null ? "" : date(p.end)));
			Params params = new Params();
			params.setParam(list.toArray(new Param[list.size()]));
			CheckFlowResult result = new CheckFlowResult();
			result.setROID(String.valueOf(p.id));
			result.setFlowState(p.state);
			result.setParams(params);
			return new CheckFlowResponse(result);
		}
	}

	private static Param param(String name, String value) {
		Param p = new Param();
		p.setName(name);
		p.set_value(value);
		return p;
	}

	public ControlProcessResponse controlProcess(ControlProcess parameters) throws RemoteException {
		checkAuth(parameters.getAuth());
		synchronized (lock) {
			Process p = process(parameters.getProcessID(), NO_INSTANCE);
			String action = parameters.getAction() == null ? null : parameters.getAction().getValue();
			if (!"abort".equalsIgnoreCase(action)) {
				throw new RemoteException("Unsupported action: " + action);
			}
			if (RUNNING.equals(p.state)) {
				p.state = "Aborted";
				p.end = new Date();
				p.log.add(date(p.end) + " aborted");
			}
			return new ControlProcessResponse(p.state);
		}
	}

	public ControlInstanceResponse controlInstance(ControlInstance parameters) throws RemoteException {
		checkAuth(parameters.getAuth());
		synchronized (lock) {
			Long id = parameters.getTagId() == null ? null : interactionsByTag.get(parameters.getTagId());
			if (id == null || parameters.getAction() != ActionOnInstance.archive) {
				throw new RemoteException(NO_INSTANCE);
			}
			Interaction i = interactions.get(id);
			process(i.processId, NO_INSTANCE);
			processes.remove(i.processId);
			return new ControlInstanceResponse("archived");
		}
	}

	public GetProcessLogsResponse getProcessLogs(GetProcessLogs parameters) throws RemoteException {
		checkAuth(parameters.getAuth());
		synchronized (lock) {
			Process p = process(parameters.getProcessID(), NO_INSTANCE);
			StringBuilder sb = new StringBuilder();
			for (String line : p.log) {
				sb.append(line).append('\n');
			}
			return new GetProcessLogsResponse(new ProcessLogs(sb.toString()));
		}
	}

	public AsyncSoapResponseResponse asyncSoapResponse(AsyncSoapResponse parameters) throws RemoteException {
		if (isEmpty(parameters.getMessageID())) {
			throw new RemoteException("Message ID cannot be empty");
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		if (parameters.get_any() != null) {
			for (MessageElement e : parameters.get_any()) {
				values.put(e.getName(), e.getValue());
			}
		}
		synchronized (lock) {
			boolean repeated = asyncReplies.containsKey(parameters.getMessageID());
			asyncReplies.put(parameters.getMessageID(), values);
			return new AsyncSoapResponseResponse(repeated ? "Replaced" : "Success");
		}
	}

	public void importObject(ImportFileParam importFileParam, Source object) throws RemoteException {
		checkAuth(importFileParam.getAuth());
		StringWriter text = new StringWriter();
		try {
			TransformerFactory.newInstance().newTransformer().transform(object, new StreamResult(text));
		} catch (Exception e) {
			throw new RemoteException("The object could not be imported: " + e.getMessage());
		}
		synchronized (lock) {
			// The object is only kept as text under its import location; isSetCurrent and
			// isMakeAvailable are ignored here, though the real server acts on them.
			String location = importFileParam.getImportLocation() == null ? "/" : importFileParam.getImportLocation();
			List<String> list = importedObjects.get(location);
			if (list == null) {
				list = new ArrayList<String>();
				importedObjects.put(location, list);
			}
			list.add(text.toString());
		}
	}

	public GetStartRequestFormResponse getStartRequestForm(GetStartRequestForm parameters) throws RemoteException {
		checkAuth(parameters.getAuth());
		synchronized (lock) {
			Form f = form(parameters.getObjLocation());
			if (f == null) {
				throw new RemoteException(NOT_FOUND);
			}
			ItpamString[] strings = new ItpamString[f.paramNames.size()];
			int n = 0;
			for (String name : f.paramNames) {
				strings[n] = new ItpamString();
				strings[n].setName(name);
				strings[n].setDescription(name);
				n++;
			}
			Page page = new Page();
			page.setName("Parameters");
			page.setItpamString(strings);
			Pages pages = new Pages();
			pages.setPage(new Page[] { page });
			return new GetStartRequestFormResponse(pages);
		}
	}

	public GetStartRequestFormsResponse getStartRequestForms(GetStartRequestForms parameters) throws RemoteException {
		checkAuth(parameters.getAuth());
		SearchFilter filter = parameters.getFilter();
		String lookUp = "/";
		boolean recursive = false;
		List<String> keywords = new ArrayList<String>();
		if (filter != null) {
			if (filter.getLookUpPath() != null && filter.getLookUpPath().get_value() != null) {
				lookUp = filter.getLookUpPath().get_value();
				recursive = filter.getLookUpPath().isIsRecursive();
			}
			if (filter.getKeywords() != null && filter.getKeywords().getKeyword() != null) {
				for (String k : filter.getKeywords().getKeyword()) {
					if (!isEmpty(k)) {
						keywords.add(k.toLowerCase());
					}
				}
			}
		}
		if (!lookUp.endsWith("/")) {
			lookUp = lookUp + "/";
		}
		List<StartRequest> list = new ArrayList<StartRequest>();
		synchronized (lock) {
			for (Form f : forms.values()) {
				if (recursive ? !f.path.startsWith(lookUp) : !f.path.equals(lookUp)) {
					continue;
				}
				boolean match = keywords.isEmpty();
				for (String k : keywords) {
					match |= f.name.toLowerCase().contains(k);
				}
				if (match) {
					StartRequest sr = new StartRequest();
					sr.setName(f.name);
					sr.setRefPath(f.path);
					sr.setDescription(f.name);
					list.add(sr);
				}
			}
		}
		StartRequests srs = new StartRequests();
		srs.setStartRequest(list.toArray(new StartRequest[list.size()]));
		return new GetStartRequestFormsResponse(srs);
	}

	public ITPamVersionDetails getITPamVersionInfo(GetITPamVersion parameters) throws RemoteException {
		checkAuth(parameters.getAuth());
		// The same version is reported every time, whatever the installed server would report.
		return new ITPamVersionDetails("4", "0", "1");
	}
}
