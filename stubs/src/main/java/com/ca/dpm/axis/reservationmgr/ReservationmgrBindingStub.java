// Stand-in for the generated client of the reservation-manager server: the port stub, bound to an
// in-process stand-in of the server. Each call must carry a security header with a user name
// (setHeader). The server state is static, so every port in the JVM sees the same reservations, the
// systems, images, software groups, templates and pools they were made with, and each user's org units.
// There is no provisioning: an approved reservation is ready at once and expires after its end time.
package com.ca.dpm.axis.reservationmgr;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.soap.SOAPElement;

import org.apache.axis.message.SOAPHeaderElement;

/**
 * This class does not extend org.apache.axis.client.Stub as a wsdl2java binding stub does, so Stub
 * methods such as setTimeout, setUsername and _setProperty are absent. Every failure here is a
 * plain RemoteException rather than an AxisFault.
 */
public class ReservationmgrBindingStub implements ReservationmgrPort {

	private static final String NOT_FOUND = "Object not found in database";
	private static final String NOT_AVAILABLE = " is not available for the dates requested";
	private static final String DEFAULT_POOL = "Default";

	private static class Res {
		Reservation bean = new Reservation();
		List<String> systemIds = new ArrayList<String>();
		String poolName = DEFAULT_POOL;
	}

	private static final Object lock = new Object();
	private static final Map<String, Res> reservations = new LinkedHashMap<String, Res>();
	private static final Map<String, System> systems = new LinkedHashMap<String, System>();
	private static final Map<String, SystemImage> images = new LinkedHashMap<String, SystemImage>();
	private static final Map<String, SoftwareGroup> softwareGroups = new LinkedHashMap<String, SoftwareGroup>();
	private static final Map<String, String> softwareImages = new HashMap<String, String>();
	private static final Map<String, ReservationTemplate> templates = new LinkedHashMap<String, ReservationTemplate>();
	private static final Map<String, List<SystemRequest>> templateSystems = new HashMap<String, List<SystemRequest>>();
	private static final Set<String> users = new LinkedHashSet<String>();
	private static final Map<String, Set<String>> orgUnits = new HashMap<String, Set<String>>();
	private static final Map<String, String> selectedOrgUnit = new HashMap<String, String>();
	private static int nextReservation = 1;
	private static int nextSystem = 1;
	private static int nextTemplate = 1;

	/** The user named in the security header of this port. */
	private String caller;

	/**
	 * Only the Username text under UsernameToken is kept, and the header is never sent anywhere. A
	 * later call replaces the caller, and a header without a user name leaves the previous caller
	 * in place. Axis's Stub.setHeader instead adds each header to every outgoing request.
	 */
	public void setHeader(SOAPHeaderElement header) {
		SOAPElement token = child(header, "UsernameToken");
		SOAPElement name = token == null ? null : child(token, "Username");
		if (name != null && name.getValue() != null && name.getValue().trim().length() > 0) {
			caller = name.getValue().trim();
			synchronized (lock) {
				users.add(caller.toLowerCase());
			}
		}
	}

	private static SOAPElement child(SOAPElement parent, String localName) {
		for (Iterator<?> it = parent.getChildElements(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof SOAPElement && localName.equals(((SOAPElement) o).getElementName().getLocalName())) {
				return (SOAPElement) o;
			}
		}
		return null;
	}

	private void checkCaller() throws RemoteException {
		if (caller == null) {
			throw new RemoteException("Missing or empty security header");
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	private static Res reservation(String id) throws RemoteException {
		Res r = id == null ? null : reservations.get(id.trim());
		if (r == null) {
			throw new RemoteException(NOT_FOUND + ": reservation " + id);
		}
		refresh(r);
		return r;
	}

	/** A ready or not yet started reservation whose end time has passed is expired. */
	private static void refresh(Res r) {
		int job = r.bean.getJobStatus().getValue();
		if (job <= 3 && r.bean.getEndTime() != null && r.bean.getEndTime().before(Calendar.getInstance())) {
			r.bean.setJobStatus(ReservationJobStatusEnum.value8);
		}
	}

	private static boolean active(Res r) {
		int job = r.bean.getJobStatus().getValue();
		return job <= 3 && r.bean.getRequestStatus() != ReservationRequestStatusEnum.rejected;
	}

	/** Whether the system is held by another active reservation overlapping the window. */
	private static boolean busy(String systemId, Calendar start, Calendar end, Res except) {
		for (Res r : reservations.values()) {
			refresh(r);
			if (r == except || !active(r) || !r.systemIds.contains(systemId)) {
				continue;
			}
			if (start.before(r.bean.getEndTime()) && r.bean.getStartTime().before(end)) {
				return true;
			}
		}
		return false;
	}

	private static System system(String id) {
		System s = systems.get(id);
		if (s == null) {
			for (System candidate : systems.values()) {
				if (candidate.getHostName().equalsIgnoreCase(id)) {
					return candidate;
				}
			}
		}
		return s;
	}

	private static void checkWindow(Calendar start, Calendar end) throws RemoteException {
		if (start == null || end == null || !start.before(end)) {
			throw new RemoteException("The reservation needs a start time before its end time");
		}
	}

	private static void remember(String user, String orgUnit) {
		if (isEmpty(user) || isEmpty(orgUnit)) {
			return;
		}
		String key = user.toLowerCase();
		users.add(key);
		Set<String> units = orgUnits.get(key);
		if (units == null) {
			units = new LinkedHashSet<String>();
			orgUnits.put(key, units);
		}
		units.add(orgUnit);
		selectedOrgUnit.put(key, orgUnit);
	}

	public VerifyUserInfoResponseType verifyUserInfo(VerifyUserInfoRequest request) throws RemoteException {
		checkCaller();
		synchronized (lock) {
			boolean known = request.getUserIdListToVerify() != null;
			if (known) {
				for (String id : request.getUserIdListToVerify()) {
					known &= id != null && users.contains(id.toLowerCase());
				}
			}
			return new VerifyUserInfoResponseType(known);
		}
	}

	public CreateReservationResponseType createReservation(CreateReservationRequest request) throws RemoteException {
		checkCaller();
		CreateReservationType details = request.getDetails();
		if (details == null || isEmpty(request.getUserName())) {
			throw new RemoteException("A reservation needs a user and details");
		}
		checkWindow(details.getStartTime(), details.getEndTime());
		synchronized (lock) {
			List<SystemRequest> wanted = new ArrayList<SystemRequest>();
			String templateName = "";
			if (!isEmpty(details.getCreateFromTemplateId())) {
				ReservationTemplate t = templates.get(details.getCreateFromTemplateId());
				if (t == null) {
					throw new RemoteException(NOT_FOUND + ": template " + details.getCreateFromTemplateId());
				}
				templateName = t.getTemplateName();
				wanted.addAll(templateSystems.get(t.getReservationTemplateId()));
			}
			if (details.getSystemRequests() != null) {
				for (SystemRequest sr : details.getSystemRequests()) {
					wanted.add(sr);
				}
			}
			Res r = new Res();
			// Systems named in the request must be free; others are made for the reservation.
			for (SystemRequest sr : wanted) {
				if (sr.getRequestedResource() != null && !isEmpty(sr.getRequestedResource().getId())) {
					System s = system(sr.getRequestedResource().getId());
					if (s == null) {
						throw new RemoteException(NOT_FOUND + ": system " + sr.getRequestedResource().getId());
					}
					if (busy(s.getSystemId(), details.getStartTime(), details.getEndTime(), null)) {
						throw new RemoteException("System " + s.getHostName() + NOT_AVAILABLE);
					}
					r.systemIds.add(s.getSystemId());
				} else {
					for (int i = 0; i < Math.max(1, sr.getResourceCount()); i++) {
						r.systemIds.add(newSystem(sr).getSystemId());
					}
				}
				recordImage(sr);
			}
			if (details.getSoftwareRequests() != null) {
				for (SoftwareRequest sw : details.getSoftwareRequests()) {
					if (!isEmpty(sw.getGroupId()) && !softwareGroups.containsKey(sw.getGroupId())) {
						SoftwareGroup g = new SoftwareGroup();
						g.setSoftwareGroupId(sw.getGroupId());
						g.setName(sw.getGroupId());
						g.setDescription(sw.getGroupId());
						softwareGroups.put(sw.getGroupId(), g);
						for (SystemRequest sr : wanted) {
							if (!isEmpty(sr.getImageId())) {
								softwareImages.put(sw.getGroupId(), sr.getImageId());
							}
						}
					}
				}
			}
			if (!isEmpty(details.getNewTemplateName())) {
				ReservationTemplate t = new ReservationTemplate();
				t.setReservationTemplateId(String.valueOf(nextTemplate++));
				t.setTemplateName(details.getNewTemplateName());
				t.setDescription(details.getNewTemplateDescription());
				t.setResourceCount(r.systemIds.size());
				t.setPlatform(wanted.isEmpty() ? "" : wanted.get(0).getPlatform());
				templates.put(t.getReservationTemplateId(), t);
				templateSystems.put(t.getReservationTemplateId(), wanted);
				templateName = t.getTemplateName();
			}
			Reservation b = r.bean;
			b.setReservationId(String.valueOf(nextReservation++));
			b.setUserName(request.getUserName());
			b.setOrgUnitName(request.getOrgUnitName());
			b.setTemplateName(templateName);
			b.setStartTime((Calendar) details.getStartTime().clone());
			b.setEndTime((Calendar) details.getEndTime().clone());
			b.setJobStatus(ReservationJobStatusEnum.value2);
			b.setRequestStatus(ReservationRequestStatusEnum.pending);
			r.poolName = isEmpty(request.getOrgUnitName()) ? DEFAULT_POOL : request.getOrgUnitName();
			reservations.put(b.getReservationId(), r);
			remember(request.getUserName(), request.getOrgUnitName());
			return new CreateReservationResponseType(b);
		}
	}

	private static System newSystem(SystemRequest sr) {
		int n = nextSystem++;
		String prefix = isEmpty(sr.getImageName()) ? "system" : sr.getImageName().trim().replace(' ', '-');
		System s = new System();
		s.setSystemId(String.valueOf(n));
		s.setHostName(sr.isNamePrefix() || isEmpty(sr.getRequestedName()) ? prefix + "-" + n : sr.getRequestedName());
		s.setCpuCount(Math.max(1, sr.getMinCpus()));
		s.setMemory(Math.max(1, sr.getMinMemory()));
		int disk = Math.max(1, sr.getMinDisk());
		if (sr.getRequestedDisks() != null) {
			for (Harddisk h : sr.getRequestedDisks()) {
				disk += h == null ? 0 : h.getSize();
			}
		}
		s.setHarddiskSpace(disk);
		systems.put(s.getSystemId(), s);
		return s;
	}

	private static void recordImage(SystemRequest sr) {
		if (isEmpty(sr.getImageId()) || images.containsKey(sr.getImageId())) {
			return;
		}
		SystemImage image = new SystemImage();
		image.setSystemImageId(sr.getImageId());
		image.setImageName(isEmpty(sr.getImageName()) ? sr.getImageId() : sr.getImageName());
		image.setImageDescription(sr.getImageDescription());
		image.setOsType(sr.getPlatform());
		image.setServerType(sr.getSystemType() != null && sr.getSystemType().getValue() == 1
				? ProvisioningServerTypesEnum.value4 : ProvisioningServerTypesEnum.value2);
		images.put(image.getSystemImageId(), image);
	}

	public AvailableResource[] checkSystemAvailability(CheckSystemAvailabilityRequest request) throws RemoteException {
		checkCaller();
		SystemAvailabilityType details = request.getDetails();
		if (details == null) {
			throw new RemoteException("No availability details given");
		}
		checkWindow(details.getStartTime(), details.getEndTime());
		synchronized (lock) {
			if (!isEmpty(details.getTemplateId()) && !templates.containsKey(details.getTemplateId())) {
				throw new RemoteException(NOT_FOUND + ": template " + details.getTemplateId());
			}
			int minCpus = 0, minMemory = 0, minDisk = 0;
			String unavailable = null;
			if (details.getSystemRequests() != null) {
				for (SystemRequest sr : details.getSystemRequests()) {
					minCpus = Math.max(minCpus, sr.getMinCpus());
					minMemory = Math.max(minMemory, sr.getMinMemory());
					minDisk = Math.max(minDisk, sr.getMinDisk());
					RequestedResource rr = sr.getRequestedResource();
					if (rr != null && !isEmpty(rr.getId())) {
						System s = system(rr.getId());
						if (s == null || busy(s.getSystemId(), details.getStartTime(), details.getEndTime(), null)) {
							unavailable = rr.getId();
						}
					}
				}
			}
			if (unavailable != null && !request.isReturnAlternateSystemsOnFailure()) {
				throw new RemoteException("System " + unavailable + NOT_AVAILABLE);
			}
			List<AvailableResource> free = new ArrayList<AvailableResource>();
			if (request.isReturnAvailableSystems() || unavailable != null) {
				for (System s : systems.values()) {
					if (s.getCpuCount() >= minCpus && s.getMemory() >= minMemory && s.getHarddiskSpace() >= minDisk
							&& !busy(s.getSystemId(), details.getStartTime(), details.getEndTime(), null)) {
						free.add(new AvailableResource(s));
					}
				}
			}
			return free.toArray(new AvailableResource[free.size()]);
		}
	}

	public void approveReservation(ApproveReservationRequest request) throws RemoteException {
		checkCaller();
		synchronized (lock) {
			Res r = reservation(request.getId());
			int job = r.bean.getJobStatus().getValue();
			if (job >= 5 || r.bean.getRequestStatus() == ReservationRequestStatusEnum.rejected) {
				throw new RemoteException("Approving Expired, Canceled, or Rejected reservations is not allowed");
			}
			if (request.isIsApproved()) {
				r.bean.setRequestStatus(ReservationRequestStatusEnum.approved);
				r.bean.setJobStatus(ReservationJobStatusEnum.value5);
			} else {
				r.bean.setRequestStatus(ReservationRequestStatusEnum.rejected);
				r.bean.setJobStatus(ReservationJobStatusEnum.value7);
			}
			refresh(r);
		}
	}

	public void cancelReservation(CancelReservationRequest request) throws RemoteException {
		checkCaller();
		synchronized (lock) {
			reservation(request.getId()).bean.setJobStatus(ReservationJobStatusEnum.value7);
		}
	}

	public void extendReservation(ExtendReservationRequest request) throws RemoteException {
		checkCaller();
		synchronized (lock) {
			Res r = reservation(request.getId());
			if (r.bean.getRequestStatus() != ReservationRequestStatusEnum.approved || !active(r)) {
				throw new RemoteException("Extend failed: Not approved or no longer active");
			}
			if (request.getEndTime() == null || !request.getEndTime().after(r.bean.getEndTime())) {
				throw new RemoteException("Extend failed: the new end time must be after the current one");
			}
			for (String id : r.systemIds) {
				if (busy(id, r.bean.getEndTime(), request.getEndTime(), r)) {
					throw new RemoteException("System " + systems.get(id).getHostName() + NOT_AVAILABLE);
				}
			}
			r.bean.setEndTime((Calendar) request.getEndTime().clone());
		}
	}

	public void setReservationJobStatus(SetJobStatusRequest request) throws RemoteException {
		checkCaller();
		if (request.getStatus() == null) {
			throw new RemoteException("No status given");
		}
		synchronized (lock) {
			reservation(request.getReservationId()).bean.setJobStatus(request.getStatus());
		}
	}

	public DataResponseType[] getData(GetDataRequestType request) throws RemoteException {
		checkCaller();
		if (request.getRequest() == null) {
			return new DataResponseType[0];
		}
		boolean admin = request.getCallerType() == CallerTypesEnum.admin;
		String user = request.getUserName() == null ? "" : request.getUserName().toLowerCase();
		DataResponseType[] out = new DataResponseType[request.getRequest().length];
		synchronized (lock) {
			for (int i = 0; i < out.length; i++) {
				out[i] = data(request.getRequest()[i], user, admin);
			}
		}
		return out;
	}

	private static String selector(FilterItem filter, String name) {
		if (filter == null || filter.getSelectorSet() == null) {
			return null;
		}
		for (SelectorType s : filter.getSelectorSet()) {
			if (s != null && name.equals(s.getName())) {
				return s.getValue();
			}
		}
		return null;
	}

	private static List<Res> visible(String user, boolean admin) {
		List<Res> list = new ArrayList<Res>();
		for (Res r : reservations.values()) {
			refresh(r);
			if (admin || user.equalsIgnoreCase(r.bean.getUserName())) {
				list.add(r);
			}
		}
		return list;
	}

	private static DataResponseType data(DataRequestType rq, String user, boolean admin) throws RemoteException {
		DataResponseType out = new DataResponseType();
		String cls = rq.getCls() == null ? "" : rq.getCls();
		FilterItem filter = rq.getFilter();
		if (cls.equals("ReservationTemplate")) {
			out.setReservationTemplates(templates.values().toArray(new ReservationTemplate[templates.size()]));
		} else if (cls.equals("SystemImage")) {
			out.setSystemImages(images.values().toArray(new SystemImage[images.size()]));
		} else if (cls.equals("System")) {
			out.setSystems(systems.values().toArray(new System[systems.size()]));
		} else if (cls.equals("SoftwareGroup")) {
			String imageId = selector(filter, "imageId");
			List<SoftwareGroup> list = new ArrayList<SoftwareGroup>();
			for (SoftwareGroup g : softwareGroups.values()) {
				if (isEmpty(imageId) || imageId.equals(softwareImages.get(g.getSoftwareGroupId()))) {
					list.add(g);
				}
			}
			out.setSoftwareGroups(list.toArray(new SoftwareGroup[list.size()]));
		} else if (cls.equals("Reservation")) {
			Set<String> ids = null;
			if (filter != null && !isEmpty(filter.getCql())) {
				ids = new LinkedHashSet<String>();
				Matcher m = Pattern.compile("reservationId\\s*=\\s*'?(\\w+)'?").matcher(filter.getCql());
				while (m.find()) {
					ids.add(m.group(1));
				}
			}
			List<Reservation> list = new ArrayList<Reservation>();
			for (Res r : visible(user, admin)) {
				if (ids == null || ids.contains(r.bean.getReservationId())) {
					list.add(r.bean);
				}
			}
			out.setReservations(list.toArray(new Reservation[list.size()]));
		} else if (cls.equals("ReservationDetail")) {
			List<ReservationDetail> list = new ArrayList<ReservationDetail>();
			for (Res r : visible(user, admin)) {
				ReservationDetail d = new ReservationDetail();
				d.setReservation(r.bean);
				d.setNumberOfSystems(r.systemIds.size());
				list.add(d);
			}
			out.setReservationDetails(list.toArray(new ReservationDetail[list.size()]));
		} else if (cls.equals("ReservedSystemDetail")) {
			Res r = reservation(selector(filter, "reservationId"));
			if (!admin && !user.equalsIgnoreCase(r.bean.getUserName())) {
				throw new RemoteException(NOT_FOUND + ": reservation " + r.bean.getReservationId());
			}
			ReservedSystemDetail[] details = new ReservedSystemDetail[r.systemIds.size()];
			for (int i = 0; i < details.length; i++) {
				ReservedSystem s = new ReservedSystem();
				s.setSystemName(systems.get(r.systemIds.get(i)).getHostName());
				s.setReservationStartTime(r.bean.getStartTime());
				s.setReservationEndTime(r.bean.getEndTime());
				s.setPoolName(r.poolName);
				s.setOrgUnitName(r.bean.getOrgUnitName());
				details[i] = new ReservedSystemDetail(s);
			}
			out.setReservedSystemDetails(details);
		} else if (cls.equals("ResourcePoolDetail")) {
			String pool = selector(filter, "poolName");
			boolean known = false;
			for (Res r : reservations.values()) {
				known |= r.poolName.equals(pool);
			}
			// Pools carry no day limit in this stand-in (-1 = unlimited).
			out.setResourcePoolDetails(known ? new ResourcePoolDetailType[] { new ResourcePoolDetailType(new ResourcePool(pool, -1)) }
					: new ResourcePoolDetailType[0]);
		} else if (cls.equals("UserOrgUnits")) {
			Set<String> units = orgUnits.get(user);
			List<UserOrgUnit> list = new ArrayList<UserOrgUnit>();
			if (units != null) {
				for (String u : units) {
					list.add(new UserOrgUnit(u));
				}
			}
			out.setUserOrgUnits(list.toArray(new UserOrgUnit[list.size()]));
		} else if (cls.equals("SelectedOrgUnit")) {
			String unit = selectedOrgUnit.get(user);
			out.setSelectedOrgUnit(new SelectedOrgUnit(unit == null ? "" : unit));
		} else {
			throw new RemoteException("Unknown data class " + cls);
		}
		return out;
	}
}
