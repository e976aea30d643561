/*
 * Wraps the reservation-manager SOAP service so callers can read templates, images, systems,
 * software groups, org units and reservations, and can create, approve, extend and cancel
 * reservations. getReservationManager builds a port on first use through getSoapService and
 * prepPort, which attach WS-Security and locale headers, then keeps it in reservationMgr for every
 * later call. Most reads go through the getData overloads: each wraps one DataRequestType in a
 * GetDataRequestType and returns the first response, or an empty one. When no org unit is given,
 * the code falls back to the user's default, found by getOrgUnits and getDefaultOrgUnit, which
 * costs extra round trips. Write operations turn any failure into a ReservationRequestException,
 * with an error code that buildReservationException derives from the message text.
 */
package com.ca.usm.webservices;

import com.ca.dpm.axis.reservationmgr.ApproveReservationRequest;
import com.ca.dpm.axis.reservationmgr.AvailableResource;
import com.ca.dpm.axis.reservationmgr.CallerTypesEnum;
import com.ca.dpm.axis.reservationmgr.CancelReservationRequest;
import com.ca.dpm.axis.reservationmgr.CheckSystemAvailabilityRequest;
import com.ca.dpm.axis.reservationmgr.CreateReservationRequest;
import com.ca.dpm.axis.reservationmgr.CreateReservationResponseType;
import com.ca.dpm.axis.reservationmgr.CreateReservationType;
import com.ca.dpm.axis.reservationmgr.DataRequestType;
import com.ca.dpm.axis.reservationmgr.DataResponseType;
import com.ca.dpm.axis.reservationmgr.ExtendReservationRequest;
import com.ca.dpm.axis.reservationmgr.FilterItem;
import com.ca.dpm.axis.reservationmgr.FilterTypesEnum;
import com.ca.dpm.axis.reservationmgr.GetDataRequestType;
import com.ca.dpm.axis.reservationmgr.Harddisk;
import com.ca.dpm.axis.reservationmgr.ProvisioningServerTypesEnum;
import com.ca.dpm.axis.reservationmgr.RequestedResource;
import com.ca.dpm.axis.reservationmgr.Reservation;
import com.ca.dpm.axis.reservationmgr.ReservationDetail;
import com.ca.dpm.axis.reservationmgr.ReservationJobStatusEnum;
import com.ca.dpm.axis.reservationmgr.ReservationTemplate;
import com.ca.dpm.axis.reservationmgr.ReservationmgrBindingStub;
import com.ca.dpm.axis.reservationmgr.ReservationmgrPort;
import com.ca.dpm.axis.reservationmgr.ReservationmgrServiceLocator;
import com.ca.dpm.axis.reservationmgr.ReservedSystemDetail;
import com.ca.dpm.axis.reservationmgr.ResourcePoolDetailType;
import com.ca.dpm.axis.reservationmgr.SelectedOrgUnit;
import com.ca.dpm.axis.reservationmgr.SelectorType;
import com.ca.dpm.axis.reservationmgr.SetJobStatusRequest;
import com.ca.dpm.axis.reservationmgr.SoftwareGroup;
import com.ca.dpm.axis.reservationmgr.SoftwareRequest;
import com.ca.dpm.axis.reservationmgr.SystemAvailabilityType;
import com.ca.dpm.axis.reservationmgr.SystemImage;
import com.ca.dpm.axis.reservationmgr.SystemRequest;
import com.ca.dpm.axis.reservationmgr.SystemRequestTypesEnum;
import com.ca.dpm.axis.reservationmgr.UserOrgUnit;
import com.ca.dpm.axis.reservationmgr.VerifyUserInfoRequest;
import com.ca.dpm.axis.reservationmgr.VerifyUserInfoResponseType;
import com.ca.usm.common.Configuration;
import com.ca.usm.integration.reservationmgr.ReservableResource;
import com.ca.usm.integration.reservationmgr.ReservationCreateRequest;
import com.ca.usm.integration.reservationmgr.ReservationRequest;
import com.ca.usm.integration.reservationmgr.ReservationRequest.ReservationStatus;
import com.ca.usm.integration.reservationmgr.ReservationRequestException;
import com.ca.usm.integration.reservationmgr.ReservationRequestException.ErrorCode;
import com.ca.usm.util.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.rpc.ServiceException;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.apache.axis.message.EnvelopeBuilder;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeader;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.soap.SOAPConstants;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RMWebserviceManager extends AbstractWebserviceManager
{
    private static final Log                        log              = LogFactory
                                                                             .getLog(RMWebserviceManager.class);

    /**
     * Org unit name used when the user has no org units or when the lookup fails.
     */
    private static final String                     ORGUNIT_PUBLIC   = "Public";

    /**
     * Port built on first use by getReservationManager and reused after that; it is null until
     * then unless the second constructor supplied one.
     */
    private ReservationmgrPort                      reservationMgr;

    public RMWebserviceManager()
    {
        // Hands the base manager three fixed strings; the last one equals the configuration
        // section name this class uses for login, password and launch settings.
        super("USV", "INSTALLED_DEFAULT", "rm");
    }

    public RMWebserviceManager(ReservationmgrPort reservationMgr)
    {
        // With a non-null port injected here, getReservationManager returns it as is and never
        // builds one through getSoapService.
        this.reservationMgr = reservationMgr;
    }

    /**
     * Builds a new port for m_wsUrlFullAddress on every call and signs it with the configured rm
     * login and password; it caches nothing, so callers normally go through getReservationManager.
     */
    @Override
    public ReservationmgrPort getSoapService() throws WebserviceException
    {
        ReservationmgrServiceLocator serviceLocator = new ReservationmgrServiceLocator();
        try
        {
            ReservationmgrPort port = serviceLocator
                .getreservationmgr(new URL(this.m_wsUrlFullAddress));
            // The headers must be in place before any request, because prepPort attaches them to
            // the stub that all later calls on this port use.
            prepPort(port, Configuration.getConfigurationValue("rm", "login"),
                Configuration.getConfigurationValue("rm", "password"));

            return port;
        }
        catch (MalformedURLException e)
        {
            // Each checked failure (bad URL, locator failure, header building failure) is wrapped
            // the same way.
            throw new WebserviceException(e);
        }
        catch (ServiceException e)
        {
            throw new WebserviceException(e);
        }
        catch (SOAPException e)
        {
            throw new WebserviceException(e);
        }
    }

    /**
     * Lazy getter: the first call builds the port and later calls reuse it; every remote call in
     * this class reaches the service through here.
     */
    protected ReservationmgrPort getReservationManager() throws WebserviceException
    {
        if (this.reservationMgr == null)
        {
            this.reservationMgr = this.getSoapService();
        }
        return this.reservationMgr;
    }

    @Override
    public int login() throws WebserviceException
    {
        // Returns 0 without contacting the service; credentials travel in the security header that
        // prepPort adds to each request.
        return 0;
    }

    public String getRMURL()
    {
        String launchport = Configuration.getConfigurationValue("rm", "launchport");
        String launch_connection = Configuration.getConfigurationValue("rm", "launch_connection");
        // Joins protocol, host, launch port and launch path; the port and path come from the rm
        // configuration rather than from the web-service address.
        return m_protocol + "://" + m_hostName + ":" + launchport + "/" + launch_connection;
    }

    /**
     * VerifyUserInfo is used to test out the connection.
     */
    @Override
    public boolean testConnection(HashMap<String, String> addlnInfo) throws WebserviceException
    {
        // Ignores addlnInfo and checks the configured rm login.
        return testConnection(Configuration.getConfigurationValue("rm", "login"));
    }

    public boolean testConnection(String username) throws WebserviceException
    {
        // Asks the service to verify the user against itself; the result is the response's success
        // flag, and a remote failure raises WebserviceException instead of returning false.
        boolean success = false;
        // An empty name is rejected before any remote call is made.
        if (Util.isEmpty(username))
        {
            throw new WebserviceException("Administrator username is not set");
        }

        VerifyUserInfoRequest request = new VerifyUserInfoRequest();
        request.setUserName(username);
        request.setUserIdListToVerify(new String[] { username });
        try
        {
            VerifyUserInfoResponseType response = getReservationManager().verifyUserInfo(request);
            success = response.isSuccess();
        }
        catch (RemoteException e)
        {
            throw new WebserviceException(e);
        }
        return success;
    }

    public List<ReservableResource> getTemplateList(String userName, boolean isAdmin)
            throws WebserviceException
    {
        // Resolves the default org unit first, which costs up to two extra getData calls.
        return getTemplateList(userName, getDefaultOrgUnit(userName), isAdmin);
    }

    public List<ReservableResource> getTemplateList(String userName, String orgUnit,
            boolean isAdmin) throws WebserviceException
    {
        List<ReservableResource> templates = new ArrayList<ReservableResource>();
        String dataClass = "ReservationTemplate";
        // The empty filter asks for every template visible to the user in orgUnit.
        DataResponseType response = getData(userName, orgUnit, isAdmin, dataClass);
        if (response.getReservationTemplates() != null)
        {
            for (ReservationTemplate template : response.getReservationTemplates())
            {
                // Details keys read by callers: the description, the resource count as text, and
                // the platform.
                HashMap<String, String> details = new HashMap<String, String>();
                details.put("template_desc", template.getDescription());
                details.put("template_sys_count", String.valueOf(template.getResourceCount()));
                details.put("template_platform", template.getPlatform());
                ReservableResource resource = new ReservableResource(
                    template.getReservationTemplateId(), template.getTemplateName());
                // Flags each entry as a model, as getSystemImageList also does for images.
                resource.setModel(true);
                resource.setDetails(details);
                templates.add(resource);
            }
        }
        return templates;
    }

    public List<ReservableResource> getSystemImageList(String userName, String orgUnit,
            boolean isAdmin) throws WebserviceException
    {
        // Uses the server type constant value4; getPhysicalSystemList runs the same code with
        // value2.
        return getSystemImageList(userName, orgUnit, ProvisioningServerTypesEnum.value4, isAdmin);
    }

    public List<ReservableResource> getSystemImageList(String userName, String orgUnit,
            ProvisioningServerTypesEnum serverType, boolean isAdmin) throws WebserviceException
    {
        List<ReservableResource> systemImages = new ArrayList<ReservableResource>();
        String dataClass = "SystemImage";
        DataResponseType response = getData(userName, orgUnit, isAdmin, dataClass);
        if (response.getSystemImages() != null)
        {
            for (SystemImage systemImage : response.getSystemImages())
            {
                // Images of any other server type are dropped; the enum constant is compared by
                // reference.
                if (systemImage.getServerType() == serverType)
                {
                    HashMap<String, String> details = new HashMap<String, String>();
                    details.put("system_desc", systemImage.getImageDescription());
                    details.put("system_os", systemImage.getOsType());
                    // The image id is converted to text to become the resource id.
                    ReservableResource resource = new ReservableResource(
                        String.valueOf(systemImage.getSystemImageId()),
                        systemImage.getImageName());
                    resource.setModel(true);
                    resource.setDetails(details);
                    systemImages.add(resource);
                }
            }
        }
        return systemImages;
    }

    /**
     * Sends job status value5 for the reservation on behalf of user; the response is ignored and a
     * remote failure propagates to the caller.
     */
    public void setReservationStatus(String user, String reservationId) throws RemoteException
    {
        SetJobStatusRequest rq = new SetJobStatusRequest();
        rq.setStatus(ReservationJobStatusEnum.value5);
        rq.setUserName(user);
        rq.setReservationId(reservationId);
        getReservationManager().setReservationJobStatus(rq);
    }

    /**
     * Fetches the listed reservations through a CQL filter instead of a selector set, and keeps
     * only those whose job status is one of the constants value5 to value8. The result maps each
     * reservation id, as text, to its converted request.
     */
    public Map<String, ReservationRequest> getActiveReservations(String userName, boolean isAdmin,
        List<String> reservationIds) throws RemoteException
    {
        DataRequestType reservationStatusRequest = new DataRequestType();
        reservationStatusRequest.setCls("Reservation");
        FilterItem filterItem = new FilterItem();
        // reservationIds must hold at least one id; see generateCql.
        filterItem.setCql(generateCql(reservationIds));
        reservationStatusRequest.setFilterType(FilterTypesEnum.fromString("DMTF:CQL"));
        reservationStatusRequest.setFilter(filterItem);
        DataRequestType[] input =
        { reservationStatusRequest };
        CallerTypesEnum callerType = CallerTypesEnum.user;
        if (isAdmin)
            callerType = CallerTypesEnum.admin;
        // The org unit is sent empty here, unlike the getData overloads, so no default-org-unit
        // lookup happens.
        GetDataRequestType request = getDataRequestType(userName, "", callerType, input);

        DataResponseType[] responses;
        try
        {
            responses = this.getReservationManager().getData(request);
        }
        catch (RemoteException e)
        {
            throw new WebserviceException(e);
        }
        // The TreeMap orders keys as strings, so "10" sorts before "9", and a repeated id keeps
        // the last reservation seen.
        TreeMap<String, ReservationRequest> list = new TreeMap<String, ReservationRequest>();

        if (responses != null && responses.length > 0)
        {
            for (DataResponseType response : responses)
            {
                if (response.getReservations() != null)
                {
                    for (Reservation r : response.getReservations())
                    {
                        ReservationJobStatusEnum jobStatus = r.getJobStatus();
                        // Reservations with any other status are skipped, even though they were
                        // asked for by id.
                        if (jobStatus == ReservationJobStatusEnum.value5
                            || jobStatus == ReservationJobStatusEnum.value6
                            || jobStatus == ReservationJobStatusEnum.value7
                            || jobStatus == ReservationJobStatusEnum.value8)
                        {
                            list.put(String.valueOf(r.getReservationId()),
                                rmReservationToReservationReq(r));
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Joins the ids into one CQL disjunction. For ["12","15"] the builder holds "reservationId =
     * 12 OR reservationId = 15 OR ", and the substring removes the trailing " OR " (4 characters).
     */
    private String generateCql(List<String> reservationIds)
    {
        StringBuilder cql = new StringBuilder();
        for (String reservationId : reservationIds)
        {
            cql.append("reservationId = ");
            cql.append(reservationId);
            cql.append(" OR ");
        }

        // Ids are inserted as given, without quotes. The list must not be empty, because the end
        // index would then be -4.
        return cql.toString().substring(0, cql.length() - " OR ".length());
    }

    /**
     * Converts an RM reservation into the integration model. Several job-status values share one
     * status (1 and 2, 5 and 7), and any value not listed, such as 8, becomes UNKNOWN.
     */
    private ReservationRequest rmReservationToReservationReq(Reservation reservation)
    {
        ReservationRequest req = new ReservationRequest();
        req.setId(String.valueOf(reservation.getReservationId()));
        req.setEndTime(reservation.getEndTime());
        req.setStartTime(reservation.getStartTime());
        // The request's name is the reservation's template name.
        req.setName(reservation.getTemplateName());
        ReservationRequest.ReservationStatus status = ReservationStatus.UNKNOWN;
        // getJobStatus() must not be null here.
        switch (reservation.getJobStatus().getValue())
        {
            case 0:
                status = ReservationStatus.NOT_STARTED;
                break;
            case 1:
            case 2:
                status = ReservationStatus.STARTED;
                break;
            case 3:
                status = ReservationStatus.READY;
                break;
            case 4:
                status = ReservationStatus.FAILED;
                break;
            case 5:
            case 7:
                status = ReservationStatus.CANCELED;
                break;
            case 6:
                status = ReservationStatus.EXPIRED;
                break;
            default:
                status = ReservationStatus.UNKNOWN;
                break;
        }
        req.setStatus(status);
        return req;
    }

    /**
     * Lists the software groups for one image, keyed by group id, with "name (description)" as the
     * value; for example, name Tools and description Build tools give "Tools (Build tools)".
     * Errors are logged at debug level and return whatever was collected, usually an empty map, so
     * callers can't tell a failure from an image with no software.
     */
    public Map<String, String> getSoftwareList(String imageId, String userName, String orgUnit,
        boolean isAdmin)
    {
        FilterItem filter = new FilterItem();
        // The selector limits the SoftwareGroup query to imageId.
        SelectorType selectorSet = new SelectorType("imageId", imageId);
        filter.setSelectorSet(new SelectorType[] { selectorSet });
        Map<String, String> softwareNames = new TreeMap<String, String>();
        String dataClass = "SoftwareGroup";
        try
        {
            DataResponseType response = getData(filter, userName, orgUnit, isAdmin, dataClass);
            if (response.getSoftwareGroups() != null)
            {
                for (SoftwareGroup softwareGrp : response.getSoftwareGroups())
                {
                    // A null description shows as "(null)", because the value is built by string
                    // concatenation.
                    softwareNames.put(softwareGrp.getSoftwareGroupId(), softwareGrp.getName()
                        + " (" + softwareGrp.getDescription() + ")");
                }
            }
        }
        catch (WebserviceException e)
        {
            log.debug("Error fetching software list:" + e.getMessage(), e);
        }
        return softwareNames;
    }

    public List<ReservableResource> getPhysicalSystemList(String userName, String orgUnit,
        boolean isAdmin) throws WebserviceException
    {
        // Same lookup as getSystemImageList, but for the value2 server type.
        return getSystemImageList(userName, orgUnit, ProvisioningServerTypesEnum.value2, isAdmin);
    }

    public Map<String, String> getSystemList(String userName, String orgUnit, boolean isAdmin)
            throws WebserviceException
    {
        // Maps system id to host name, sorted by id text; a repeated id keeps the last host name.
        Map<String, String> systems = new TreeMap<String, String>();
        String dataClass = "System";
        DataResponseType response = getData(userName,
            Util.isEmpty(orgUnit) ? getDefaultOrgUnit(userName) : orgUnit, isAdmin, dataClass);
        if (response.getSystems() != null)
        {
            for (com.ca.dpm.axis.reservationmgr.System system : response.getSystems())
            {
                systems.put(system.getSystemId(), system.getHostName());
            }
        }
        return systems;
    }

    public List<ReservationRequest> getCancellableAndExtendableReservations(String userName,
            String orgUnit, boolean isAdmin) throws WebserviceException
    {

        // Collects reservations whose job status value is below 5 and whose request status value
        // is 0 or 1, each with its number of systems.
        List<ReservationRequest> reservations = new ArrayList<ReservationRequest>();
        DataResponseType response = getData(userName, orgUnit, isAdmin, "ReservationDetail");
        if (response.getReservationDetails() != null)
        {
            for (ReservationDetail reservationDetail : response.getReservationDetails())
            {
                Reservation reservation = reservationDetail.getReservation();
                // getReservation() and both of its statuses must be non-null for every detail
                // returned.
                if (reservation.getJobStatus().getValue() < 5
                        && (reservation.getRequestStatus().getValue() == 0 || reservation
                            .getRequestStatus().getValue() == 1))
                {
                    // The status is derived by rmReservationToReservationReq; the count comes from
                    // the detail, not from the reservation.
                    ReservationRequest reservationRequest = rmReservationToReservationReq(reservation);
                    reservationRequest.setNumberOfResources(reservationDetail
                        .getNumberOfSystems());
                    reservations.add(reservationRequest);
                }
            }
        }
        return reservations;
    }

    /**
     * Queries reserved systems by reservationId in the user's default org unit and returns one
     * system name per reserved system, in response order; an empty list means none were found.
     */
    public List<String> getReservationSystemNames(String reservationId, String user)
            throws Exception
    {
        FilterItem filter = new FilterItem();
        SelectorType[] selectors = new SelectorType[1];
        SelectorType selectorSet = new SelectorType();
        selectorSet.setName("reservationId");
        selectorSet.setValue(reservationId);
        selectors[0] = selectorSet;
        filter.setSelectorSet(selectors);

        // The true flag makes the caller type admin, whoever user is.
        DataResponseType response = getData(filter, user, true, "ReservedSystemDetail");

        List<String> names = new ArrayList<String>();

        if (response != null && response.getReservedSystemDetails() != null)
        {
            for (ReservedSystemDetail reservationDetail : response.getReservedSystemDetails())
            {
                names.add(reservationDetail.getReservedSystem().getSystemName());
            }
        }

        return names;
    }

    public ReservationRequest getReservationDetail(int reservationId, String userName,
            String orgUnit, boolean isAdmin) throws WebserviceException
    {
        // Resolves the user's default org unit, which costs extra remote calls, and delegates to
        // the five-argument form.
        return getReservationDetail(reservationId, userName, getDefaultOrgUnit(userName), orgUnit,
            isAdmin);
    }

    /**
     * Builds a ReservationRequest for one reservation from its reserved systems: start and end
     * times, plus a maximum end time derived from the resource pool's day limit. If no reserved
     * systems come back, only the id is set.
     */
    public ReservationRequest getReservationDetail(int reservationId, String userName,
            String orgUnit, String domain, boolean isAdmin) throws WebserviceException
    {

        ReservationRequest reservationDetails = new ReservationRequest();
        reservationDetails.setId(String.valueOf(reservationId));

        FilterItem filter = new FilterItem();

        SelectorType[] selectors = new SelectorType[1];
        SelectorType selectorSet = new SelectorType();
        selectorSet.setName("reservationId");
        // The selector value is the id as text.
        selectorSet.setValue(reservationId + "");
        selectors[0] = selectorSet;
        filter.setSelectorSet(selectors);

        DataRequestType reservedSystemRequest = new DataRequestType();
        reservedSystemRequest.setCls("ReservedSystemDetail");
        reservedSystemRequest.setFilterType(FilterTypesEnum.fromString("SelectorSet"));
        reservedSystemRequest.setFilter(filter);
        DataRequestType[] input =
        { reservedSystemRequest };
        CallerTypesEnum callerType = CallerTypesEnum.user;
        if (isAdmin)
            callerType = CallerTypesEnum.admin;
        GetDataRequestType request = getDataRequestType(userName,
            Util.isEmpty(orgUnit) ? getDefaultOrgUnit(userName) : orgUnit, callerType, input);
        DataResponseType[] responses;
        try
        {
            responses = this.getReservationManager().getData(request);
        }
        catch (RemoteException e)
        {
            throw new WebserviceException(e);
        }
        String poolName = null;
        Calendar reservationStartTime = null;
        Calendar reservationEndTime = null;
        Integer maxDays = null;
        String orgUnitName = null;
        if (responses != null && responses.length > 0)
        {
            for (DataResponseType response : responses)
            {
                if (response.getReservedSystemDetails() != null)
                {
                    for (ReservedSystemDetail reservationDetail : response
                        .getReservedSystemDetails())
                    {
                        // When several systems are returned, the last one's times, pool and org
                        // unit win.
                        reservationStartTime = reservationDetail.getReservedSystem()
                            .getReservationStartTime();
                        reservationEndTime = reservationDetail.getReservedSystem()
                            .getReservationEndTime();
                        poolName = reservationDetail.getReservedSystem().getPoolName();
                        orgUnitName = reservationDetail.getReservedSystem().getOrgUnitName();
                    }
                }
            }
        }

        // Without a pool name, no pool lookup is made and no maximum end time is set.
        if (poolName != null && poolName.length() > 0)
        {
            maxDays = getMaxDays(userName, callerType, poolName, isAdmin, orgUnitName);
        }

        if (reservationStartTime != null)
        {
            reservationDetails.setStartTime(reservationStartTime);
        }

        if (reservationEndTime != null)
        {
            reservationDetails.setEndTime(reservationEndTime);
        }

        if (maxDays != null)
        {
            // Cloned so that adding days doesn't move the start time already stored. The maximum
            // is measured from the start, not from the current end: a pool limit of 30 gives start
            // plus 30 days, and -1 is treated as 20 years. This relies on a start time having been
            // read whenever maxDays was found.
            Calendar maxEndTime = (Calendar) reservationStartTime.clone();
            if (maxDays != -1)
                maxEndTime.add(Calendar.DAY_OF_MONTH, maxDays);
            else
                maxEndTime.add(Calendar.YEAR, 20);
            reservationDetails.setMaxEndTime(maxEndTime);
        }
        return reservationDetails;
    }

    private Integer getMaxDays(String userName, CallerTypesEnum callerType, String poolName,
            boolean isAdmin) throws WebserviceException
    {
        // Looks up the pool's day limit in the user's default org unit.
        return getMaxDays(userName, callerType, poolName, isAdmin, null);
    }

    /**
     * Queries ResourcePoolDetail by poolName and returns the maxDays of the last pool detail
     * returned, or null when none come back. The request is sent with caller type user and built
     * through the GetDataRequestType constructor.
     */
    private Integer getMaxDays(String userName, CallerTypesEnum callerType, String poolName,
            boolean isAdmin, String orgUnitName) throws WebserviceException
    {
        Integer maxDays = null;
        SelectorType selectorSet = new SelectorType();
        selectorSet.setName("poolName");
        selectorSet.setValue(poolName);
        FilterItem filter = new FilterItem();
        filter.setSelectorSet(new SelectorType[] { selectorSet });
        DataRequestType poolRequest = new DataRequestType();
        poolRequest.setCls("ResourcePoolDetail");
        poolRequest.setFilterType(FilterTypesEnum.fromString("SelectorSet"));
        poolRequest.setFilter(filter);
        DataRequestType[] poolInput =
        { poolRequest };

        CallerTypesEnum callerTypeUser = CallerTypesEnum.user;
        // A null or empty org unit becomes the user's default, which costs extra remote calls.
        if (orgUnitName == null || orgUnitName.length() == 0)
            orgUnitName = getDefaultOrgUnit(userName);

        GetDataRequestType request = new GetDataRequestType(userName, orgUnitName, callerTypeUser,
            poolInput);
        DataResponseType[] responses;
        try
        {
            responses = this.getReservationManager().getData(request);
        }
        catch (RemoteException e)
        {
            throw new WebserviceException(e);
        }

        if (responses != null && responses.length > 0)
        {
            for (DataResponseType response : responses)
            {
                if (response.getResourcePoolDetails() != null)
                {
                    for (ResourcePoolDetailType poolDetail : response.getResourcePoolDetails())
                    {
                        // getResourcePool() must be non-null; with several details, the last limit
                        // wins.
                        maxDays = poolDetail.getResourcePool().getMaxDays();
                    }
                }
            }
        }
        return maxDays;
    }

    public Map<String, String> getVMTemplateList(String userName, boolean isAdmin)
            throws WebserviceException
    {
        // Resolves the default org unit first, then delegates.
        return getVMTemplateList(userName, getDefaultOrgUnit(userName), isAdmin);
    }

    public Map<String, String> getVMTemplateList(String userName, String orgUnit, boolean isAdmin)
            throws WebserviceException
    {
        // Maps every system image id to its name, sorted by id text, whatever the image's server
        // type, unlike getSystemImageList.
        Map<String, String> vmTemplateNames = new TreeMap<String, String>();
        String dataClass = "SystemImage";
        DataResponseType response = getData(userName, orgUnit, isAdmin, dataClass);
        if (response.getSystemImages() != null)
        {
            for (SystemImage system : response.getSystemImages())
            {
                vmTemplateNames.put(system.getSystemImageId(), system.getImageName());
            }
        }
        return vmTemplateNames;
    }

    private DataResponseType getData(FilterItem filter, String userName, boolean isAdmin,
            String dataClass) throws WebserviceException
    {
        // Overloads without an org unit call getDefaultOrgUnit, which issues one or two getData
        // calls itself, so a read through them costs up to three round trips.
        return getData(filter, userName, getDefaultOrgUnit(userName), isAdmin, dataClass);
    }

    private DataResponseType getData(String userName, boolean isAdmin, String dataClass)
            throws WebserviceException
    {
        return getData(new FilterItem(), userName, getDefaultOrgUnit(userName), isAdmin, dataClass);
    }

    private DataResponseType getData(String userName, String orgUnit, boolean isAdmin,
            String dataClass) throws WebserviceException
    {
        // An empty FilterItem with the SelectorSet filter type asks for every object of dataClass.
        return getData(new FilterItem(), userName, orgUnit, isAdmin, dataClass);
    }

    /**
     * Core read: one request of class dataClass, with caller type admin or user depending on
     * isAdmin. It returns the first response; a null or empty array gives a new empty
     * DataResponseType, so callers only need to null-check its arrays. More than one response is
     * logged as a warning, and the extra responses are ignored.
     */
    private DataResponseType getData(FilterItem filter, String userName, String orgUnit,
            boolean isAdmin, String dataClass) throws WebserviceException
    {
        DataRequestType dataRequest = new DataRequestType();
        dataRequest.setCls(dataClass);
        dataRequest.setFilterType(FilterTypesEnum.fromString("SelectorSet"));
        dataRequest.setFilter(filter);
        DataRequestType[] input =
        { dataRequest };
        CallerTypesEnum callerType = CallerTypesEnum.user;
        if (isAdmin)
            callerType = CallerTypesEnum.admin;
        GetDataRequestType request = getDataRequestType(userName, orgUnit, callerType, input);
        DataResponseType[] dataResponse;
        try
        {
            dataResponse = this.getReservationManager().getData(request);
        }
        catch (RemoteException e)
        {
            throw new WebserviceException(e);
        }
        if (dataResponse != null)
        {
            if (dataResponse.length != 1)
            {
                log.warn("Incorrect number of data responses:" + Arrays.toString(dataResponse));
            }
            if (dataResponse.length >= 1)
            {
                return dataResponse[0];
            }

            return new DataResponseType();
        }
        else
            return new DataResponseType();
    }

    /**
     * Creates a reservation from the template given by template_id in the reservation details.
     * If orgunit_id is empty, the default org unit of user_name is used and stored back.
     * 
     * @param request
     * @return the reservation id
     */
    public String reserveFromTemplate(ReservationCreateRequest request)
            throws ReservationRequestException
    {
        CreateReservationRequest resRequest = new CreateReservationRequest();
        // The shared builder sets the template id to empty; it is overwritten just below.
        CreateReservationType createResReqType = buildRMCreateReservation(request);
        String reservationId = "";
        resRequest.setUserName(request.getRequestForUser());
        resRequest.setDetails(createResReqType);
        resRequest.getDetails().setCreateFromTemplateId(
            request.getReservationDetails().get("template_id"));

        String orgUnitId = request.getReservationDetails().get("orgunit_id");
        if (Util.isEmpty(orgUnitId))
        {
            // The default is looked up for the user_name detail, a separate field from
            // getRequestForUser, which names the requesting user.
            String defaultOrgUnit = getDefaultOrgUnit(request.getReservationDetails().get(
                "user_name"));
            resRequest.setOrgUnitName(defaultOrgUnit);
            request.getReservationDetails().put("orgunit_id", defaultOrgUnit);
        }
        else
            resRequest.setOrgUnitName(orgUnitId);

        try
        {
            CreateReservationResponseType response = getReservationManager().createReservation(
                resRequest);
            // getCreatedReservation() must be non-null on success.
            reservationId = response.getCreatedReservation().getReservationId();
        }
        catch (Exception e)
        {
            // Any exception, including runtime ones, becomes a ReservationRequestException with a
            // code read from its message.
            throw buildReservationException(e);
        }

        return reservationId;
    }

    /**
     * Approves or rejects a reservation as the configured RM login user.
     * 
     * @param reservationId
     * @param isApproved
     */
    public void approveRejectRMReservation(String reservationId, boolean isApproved)
            throws ReservationRequestException
    {
        ApproveReservationRequest approveRequest = new ApproveReservationRequest();
        approveRequest.setId(reservationId);
        approveRequest.setIsApproved(isApproved);
        // The request carries no notification.
        approveRequest.setNotification(null);
        approveRequest.setUserName(Configuration.getConfigurationValue("rm", "login"));
        try
        {
            getReservationManager().approveReservation(approveRequest);
        }
        catch (Exception e)
        {
            throw buildReservationException(e);
        }
    }

    /**
     * Fills the fields shared by both create paths: template fields blank (reserveFromTemplate
     * sets the id afterwards), times and user from the request, and optional details.
     */
    protected CreateReservationType buildRMCreateReservation(ReservationCreateRequest request)
            throws ReservationRequestException
    {
        CreateReservationType createResReqType = new CreateReservationType();
        Map<String, String> reservationDetails = request.getReservationDetails();

        createResReqType.setCreateFromTemplateId("");
        createResReqType.setCreateFromTemplateName("");
        createResReqType.setNewTemplateName("");
        createResReqType.setNewTemplateDescription("");
        createResReqType.setStartTime(request.getStartTime());
        createResReqType.setEndTime(request.getEndTime());
        createResReqType.setUserName(request.getRequestForUser());

        // nonNullStr keeps absent keys from being sent as null; for example, a missing notes key
        // sends notes as "".
        createResReqType.setAdminPassword(nonNullStr(reservationDetails.get("admin_password")));
        createResReqType.setEmailAddress(nonNullStr(reservationDetails.get("notification_email")));
        createResReqType.setNotes(nonNullStr(reservationDetails.get("notes")));
        createResReqType.setProjectId(nonNullStr(reservationDetails.get("project_id")));
        createResReqType.setTicketId(nonNullStr(reservationDetails.get("ticket_id")));
        return createResReqType;
    }

    /**
     * Wraps e, keeps its message, and sets an error code from the first phrase the message
     * contains. The checks run in order and set at most one code: "Extend failed: Not approved"
     * gives CANNOT_EXTEND, but a message that also contains "not available for the dates
     * requested" gets NOT_AVAILABLE_FOR_REQUESTED_DATES, because that check comes first. A null
     * message, or no match, leaves the exception's default code.
     */
    protected ReservationRequestException buildReservationException(Throwable e)
    {
        ReservationRequestException rre = new ReservationRequestException(e.getMessage(), e);
        if (e.getMessage() != null)
        {
            if (e.getMessage().contains("Approving Expired, Canceled, or Rejected reservations"))
                rre.setErrorCode(ErrorCode.INVALID_REQUEST);
            else if (e.getMessage().contains("not available for the dates requested"))
                rre.setErrorCode(ErrorCode.NOT_AVAILABLE_FOR_REQUESTED_DATES);
            else if (e.getMessage().contains("Object not found in database"))
                rre.setErrorCode(ReservationRequestException.ErrorCode.INVALID_REQUEST);
            else if (e.getMessage().contains("Extend") && e.getMessage().contains("Not approved"))
                rre.setErrorCode(ReservationRequestException.ErrorCode.CANNOT_EXTEND);
        }
        return rre;
    }

    private String nonNullStr(String value)
    {
        // Only null is replaced; any other value, including "", is returned unchanged.
        if (value == null)
            return "";
        return value;
    }

    /**
     * Asks for systems that match the request, with alternates when the requested ones fail. Each
     * becomes a resource whose id is the host name and whose label adds CPU count, memory in MB
     * and disk in GB, as in "db1 (CPUs:4 8192MB 100GB)".
     */
    public List<ReservableResource> getReservableResources(ReservationCreateRequest request)
    {
        // buildSystemAvailReq may write the default org unit into the request's detail map.
        CheckSystemAvailabilityRequest csra = buildSystemAvailReq(request);

        // Overrides the false default set by buildSystemAvailReq.
        csra.setReturnAlternateSystemsOnFailure(true);
        List<ReservableResource> resources = new ArrayList<ReservableResource>();
        try
        {
            AvailableResource[] results = getReservationManager().checkSystemAvailability(csra);
            for (AvailableResource result : results)
            {
                StringBuilder sb = new StringBuilder();
                com.ca.dpm.axis.reservationmgr.System system = result.getSystem();
                sb.append(system.getHostName());
                sb.append(" (CPUs:");
                sb.append(system.getCpuCount());
                sb.append(" ");
                sb.append(system.getMemory());
                sb.append("MB ");
                sb.append(system.getHarddiskSpace());
                sb.append("GB)");
                ReservableResource availableResource = new ReservableResource(system.getHostName(),
                    sb.toString());
                resources.add(availableResource);
            }
        }
        catch (RemoteException e)
        {
            // A remote failure is logged as an error, and the caller gets whatever was
            // collected, usually an empty list.
            log.error("Error while getting reservable resources", e);
        }
        return resources;
    }

    public void checkTemplateAvailability(ReservationCreateRequest request)
            throws ReservationRequestException
    {
        // Only checks whether the service accepts the request; the available systems are neither
        // asked for nor used. A refusal comes back as a remote fault, which becomes a
        // ReservationRequestException coded from its message, for example
        // NOT_AVAILABLE_FOR_REQUESTED_DATES.
        try
        {
            CheckSystemAvailabilityRequest csra = buildSystemAvailReq(request);
            csra.setReturnAvailableSystems(false);
            getReservationManager().checkSystemAvailability(csra);
        }
        catch (RemoteException e)
        {
            log.error("Error while getting available systems", e);
            throw buildReservationException(e);
        }
    }

    /**
     * Builds the availability query used by getReservableResources and checkTemplateAvailability.
     * Alternates are off and available systems on by default, the end time is passed as given, and
     * the org unit comes from orgunit_id or the user's default.
     */
    private CheckSystemAvailabilityRequest buildSystemAvailReq(ReservationCreateRequest request)
    {
        CheckSystemAvailabilityRequest csra = new CheckSystemAvailabilityRequest();
        csra.setReturnAlternateSystemsOnFailure(false);
        csra.setReturnAvailableSystems(true);
        csra.setUserName(request.getRequestForUser());

        Map<String, String> templateDetails = request.getReservationDetails();

        SystemAvailabilityType satObj = new SystemAvailabilityType();
        satObj.setEndTime(request.getEndTime());

        // Sends a copy of the request's start time, shifted forward by one second
        Calendar startTime = (Calendar) request.getStartTime().clone();
        startTime.add(Calendar.SECOND, 1);
        satObj.setStartTime(startTime);

        String orgUnitId = templateDetails.get("orgunit_id");
        if (Util.isEmpty(orgUnitId))
        {
            String defaultOrgUnit = getDefaultOrgUnit(templateDetails.get("user_name"));
            csra.setOrgUnitName(defaultOrgUnit);
            // The default is written back into the caller's detail map, so later steps on the same
            // request see it.
            templateDetails.put("orgunit_id", defaultOrgUnit);
        }
        else
            csra.setOrgUnitName(orgUnitId);

        String templateID = templateDetails.get("template_id");
        // A missing template id is sent as an empty string, not null.
        if (Util.isEmpty(templateID))
        {
            satObj.setTemplateId("");
        }
        else
        {
            satObj.setTemplateId(templateDetails.get("template_id"));
        }

        satObj.setUserName(templateDetails.get("user_name"));

        // A system request is added only for a VM template or a physical system; otherwise the
        // query covers the template alone.
        if (!Util.isEmpty(templateDetails.get("vm_template_id"))
                || !Util.isEmpty(templateDetails.get("physical_system_id")))
        {
            SystemRequest systemRequest = buildSystemRequest(templateDetails);
            // Always exactly one system request, even when number_of_systems asks for several; the
            // count travels inside it.
            SystemRequest[] systemRequests =
            { systemRequest };
            satObj.setSystemRequests(systemRequests);
        }
        csra.setDetails(satObj);
        return csra;
    }

    /**
     * Baseline system request with every field set (empty strings, empty arrays, minimums of 1,
     * one resource, name prefix on, system type from value 0), so buildSystemRequest only
     * overrides what the details supply.
     */
    private SystemRequest getSystemRequest()
    {
        SystemRequest sysRequest = new SystemRequest();
        sysRequest.setImageDescription("");
        sysRequest.setImageId("");
        sysRequest.setImageName("");
        sysRequest.setMinCpus(1);
        sysRequest.setMinDisk(1);
        sysRequest.setMinMemory(1);
        sysRequest.setNamePrefix(true);
        sysRequest.setPlatform("");
        sysRequest.setRequestedName("");
        sysRequest.setResourceCount(1);
        sysRequest.setSystemType(SystemRequestTypesEnum.fromValue(0));
        sysRequest.setTemplateId("");
        sysRequest.setTemplateName("");
        sysRequest.setInstanceTypeName("");
        sysRequest.setAvailabilityZone("");
        sysRequest.setKeypairName("");
        sysRequest.setLocation("");
        sysRequest.setRequestedDisks(new Harddisk[0]);
        sysRequest.setSecurityGroupsIds(new String[0]);
        sysRequest.setUserData("");

        return sysRequest;
    }

    /**
     * Layers detail-map values over the baseline. Numeric details go through Integer.parseInt, so
     * a value such as "4 " with a trailing space throws NumberFormatException.
     */
    private SystemRequest buildSystemRequest(Map<String, String> systemDetails)
    {
        SystemRequest sysRequest = getSystemRequest();

        String minimumNumberOfCPUs = systemDetails.get("minimum_number_of_cpus");
        if (!Util.isEmpty(minimumNumberOfCPUs))
        {
            sysRequest.setMinCpus(Integer.parseInt(minimumNumberOfCPUs));
        }

        String minimumDiskSpace = systemDetails.get("minimum_disk_space");
        if (!Util.isEmpty(minimumDiskSpace))
        {
            sysRequest.setMinDisk(Integer.parseInt(minimumDiskSpace));
        }
        else
        {
            // Keeps the baseline minimum of 1 when no disk size is given.
            sysRequest.setMinDisk(1);
        }

        String minimumMemory = systemDetails.get("minimum_memory");
        if (!Util.isEmpty(minimumMemory))
        {
            sysRequest.setMinMemory(Integer.parseInt(systemDetails.get("minimum_memory")));
        }

        String resourceCount = systemDetails.get("number_of_systems");
        if (!Util.isEmpty(resourceCount))
        {
            sysRequest.setResourceCount(Integer.parseInt(systemDetails.get("number_of_systems")));
        }

        sysRequest.setRequestedName("");

        if (Util.isEmpty(systemDetails.get("template_id")))
        {
            sysRequest.setTemplateId("");
            sysRequest.setTemplateName("");
        }
        else
        {
            sysRequest.setTemplateId(systemDetails.get("template_id"));
            // The template name comes from save_as_template_name, not from a template lookup.
            sysRequest.setTemplateName(systemDetails.get("save_as_template_name"));
        }
        // The user_name detail is sent in the userData field.
        sysRequest.setUserData(systemDetails.get("user_name"));
        // Order matters: vm_template_id sets the image id and type 1, a later physical_system_id
        // replaces the image id and sets type 0, and system_id forces type 0 again. When both
        // vm_template_id and physical_system_id are set, the physical system wins.
        if (!Util.isEmpty(systemDetails.get("vm_template_id")))
        {
            sysRequest.setImageId(systemDetails.get("vm_template_id"));
            sysRequest.setSystemType(SystemRequestTypesEnum.fromValue(1));
        }

        String imageName = systemDetails.get("selected_id_display_name");
        if (imageName == null)
        {
            // A missing display name is sent as an empty string.
            sysRequest.setImageName("");
        }
        else
        {
            sysRequest.setImageName(imageName);
        }

        sysRequest.setImageDescription("");
        sysRequest.setPlatform("");

        if (!Util.isEmpty(systemDetails.get("physical_system_id")))
        {
            sysRequest.setImageId(systemDetails.get("physical_system_id"));
            sysRequest.setSystemType(SystemRequestTypesEnum.fromValue(0));
        }

        if (!Util.isEmpty(systemDetails.get("system_id")))
        {
            sysRequest.setSystemType(SystemRequestTypesEnum.fromValue(0));
        }

        String additionalDisks = systemDetails.get("additional_disks");

        if (!Util.isEmpty(additionalDisks))
        {
            // Sizes arrive as a comma-separated list. StringTokenizer skips empty tokens, so
            // "20,,40" gives two disks, of 20 and 40, and countTokens matches the number of slots
            // filled.
            StringTokenizer additionalDiskInfo = new StringTokenizer(additionalDisks, ",");

            int noOfAdditionalDisks = additionalDiskInfo.countTokens();
            Harddisk[] requestedDisks = new Harddisk[noOfAdditionalDisks];

            int i = 0;

            while (additionalDiskInfo.hasMoreTokens())
            {
                String diskSize = additionalDiskInfo.nextToken();

                if (!Util.isEmpty(diskSize))
                {
                    // Each disk gets its size and a null second value; sizes must be whole numbers
                    // with no spaces around them.
                    Harddisk hd = new Harddisk(Integer.parseInt(diskSize), null);
                    requestedDisks[i] = hd;
                    i++;
                }
            }
            sysRequest.setRequestedDisks(requestedDisks);
        }
        return sysRequest;
    }

    /**
     * Creates a reservation.
     * 
     * @param request
     * @return the reservation id
     */
    public String createRMReservation(ReservationCreateRequest request)
            throws ReservationRequestException
    {

        String reservationId = "";

        // Everything from building the request to the remote call sits in one try, so parse errors
        // and null pointers also come back as ReservationRequestException.
        try
        {
            CreateReservationRequest resRequest = new CreateReservationRequest();
            CreateReservationType createResReqType = buildRMCreateReservation(request);
            resRequest.setUserName(request.getRequestForUser());
            resRequest.setDetails(createResReqType);

            Map<String, String> reservationDetails = request.getReservationDetails();
            String orgUnitId = reservationDetails.get("orgunit_id");
            // Org units are resolved as in reserveFromTemplate, but here the default is not
            // written back into the detail map.
            if (Util.isEmpty(orgUnitId))
                resRequest.setOrgUnitName(getDefaultOrgUnit(reservationDetails.get("user_name")));
            else
                resRequest.setOrgUnitName(orgUnitId);

            ArrayList<String> sysIds = new ArrayList<String>();

            // system_id is split only when physical_system_id or system_id is set; when only
            // physical_system_id is present, systemIds is null and the list stays empty.
            if (!Util.isEmpty(reservationDetails.get("physical_system_id"))
                    || !Util.isEmpty(reservationDetails.get("system_id")))
            {
                String systemIds = reservationDetails.get("system_id");
                if (systemIds != null)
                {
                    StringTokenizer systemIdTokens = new StringTokenizer(systemIds, ",");
                    while (systemIdTokens.hasMoreTokens())
                    {
                        String sId = systemIdTokens.nextToken();

                        if (!sId.isEmpty())
                        {
                            sysIds.add(sId);
                        }
                    }
                }
            }

            SystemRequest[] systemRequests = null;

            if (sysIds.isEmpty())
            {
                // With no explicit systems, one request is built from the details; its name prefix
                // is on when a VM template is chosen, which the baseline already sets.
                SystemRequest sysRequest = buildSystemRequest(reservationDetails);
                if (!Util.isEmpty(reservationDetails.get("vm_template_id")))
                {
                    sysRequest.setNamePrefix(true);
                }
                systemRequests = new SystemRequest[1];
                systemRequests[0] = sysRequest;
            }
            else
            {
                // One request per system id, so "s1,s2" gives two; each names its system as a
                // RequestedResource and turns the prefix off.
                systemRequests = new SystemRequest[sysIds.size()];
                for (int i = 0; i < sysIds.size(); i++)
                {
                    SystemRequest sysRequest = buildSystemRequest(reservationDetails);
                    sysRequest.setNamePrefix(false);
                    sysRequest.setRequestedResource(new RequestedResource(sysIds.get(i), ""));
                    systemRequests[i] = sysRequest;
                }
            }

            resRequest.getDetails().setSystemRequests(systemRequests);

            String softwareIds = reservationDetails.get("software_id");
            if (softwareIds != null)
            {
                // software_id is a comma-separated list. The HashSet drops duplicates, so "a,b,a"
                // sends two software requests, in hash order rather than input order.
                StringTokenizer softwareIdTokens = new StringTokenizer(softwareIds, ",");
                int i = 0;
                HashSet<String> softwareIdList = new HashSet<String>();
                while (softwareIdTokens.hasMoreTokens())
                {
                    String softwareID = softwareIdTokens.nextToken();
                    softwareIdList.add(softwareID);
                }
                int softwareIDCount = softwareIdList.size();
                SoftwareRequest[] softwareReq = new SoftwareRequest[softwareIDCount];

                for (Iterator<String> itr = softwareIdList.iterator(); itr.hasNext();)
                {
                    String softwareID = itr.next();
                    SoftwareRequest swRequest = new SoftwareRequest();
                    swRequest.setGroupId(softwareID);
                    swRequest.setTemplateId("");
                    softwareReq[i] = swRequest;
                    i++;
                }
                resRequest.getDetails().setSoftwareRequests(softwareReq);
            }
            else
            {
                // Without a software_id key, an empty array is still sent rather than null.
                SoftwareRequest[] softwareReq = new SoftwareRequest[0];
                resRequest.getDetails().setSoftwareRequests(softwareReq);
            }

            CreateReservationResponseType response = getReservationManager().createReservation(
                resRequest);
            reservationId = response.getCreatedReservation().getReservationId();
        }
        catch (Exception e)
        {
            throw buildReservationException(e);
        }

        return reservationId;
    }

    public void extendReservation(ExtendReservationRequest exRequest)
            throws ReservationRequestException
    {
        try
        {
            // Passes the request through; failures are translated, so a message containing
            // "Extend" and "Not approved" gives CANNOT_EXTEND.
            getReservationManager().extendReservation(exRequest);
        }
        catch (Exception e)
        {
            throw buildReservationException(e);
        }
    }

    public void cancelReservation(CancelReservationRequest cancelRequest)
            throws ReservationRequestException
    {
        try
        {
            // Passes the request through, with the same exception translation.
            getReservationManager().cancelReservation(cancelRequest);
        }
        catch (Exception e)
        {
            throw buildReservationException(e);

        }
    }

    public List<String> getOrgUnits(String userName) throws WebserviceException
    {
        // Lists the user's org unit names. It queries with an empty org unit and caller type user,
        // so it never calls getDefaultOrgUnit. With more than one unit, a second query fetches the
        // selected unit and moves it to the front.
        List<String> orgUnits = new ArrayList<String>();
        DataResponseType response = getData(new FilterItem(), userName, "", false, "UserOrgUnits");

        if (response != null && response.getUserOrgUnits() != null
                && response.getUserOrgUnits().length > 0)
        {
            for (UserOrgUnit orgUnit : response.getUserOrgUnits())
            {
                orgUnits.add(orgUnit.getName());
            }
        }
        if (orgUnits.size() > 1)
        {
            response = getData(new FilterItem(), userName, "", false, "SelectedOrgUnit");
            if (response != null && response.getSelectedOrgUnit() != null)
            {
                SelectedOrgUnit defaultOrgUnit = response.getSelectedOrgUnit();
                // An empty selected name keeps the service's order; a non-empty one is put first
                // even if it was not in the list.
                if (!defaultOrgUnit.getName().equals(""))
                {
                    // remove drops only the first matching entry.
                    orgUnits.remove(defaultOrgUnit.getName());
                    orgUnits.add(0, defaultOrgUnit.getName());
                }
            }
        }
        return orgUnits;
    }

    public String getDefaultOrgUnit(String userName)
    {
        // Returns the first entry from getOrgUnits, which is the selected unit when there are
        // several, or "Public" when the list is empty; any exception is logged and also gives
        // "Public", so none reaches the caller.
        String defaultOrgUnit = "";

        try
        {
            List<String> orgUnits = getOrgUnits(userName);
            if (orgUnits.size() > 0)
                defaultOrgUnit = orgUnits.get(0);
            else
                defaultOrgUnit = ORGUNIT_PUBLIC;
        }
        catch (Exception e)
        {
            log.error("Error while getting default Org Unit, assuming public", e);
            defaultOrgUnit = ORGUNIT_PUBLIC;
        }

        return defaultOrgUnit;
    }

    /**
     * Attaches two SOAP 1.1 headers to the Axis stub: a WS-Security UsernameToken holding userName
     * and password as text, and an i18n header with the locale and time-zone offset. port must be
     * a ReservationmgrBindingStub, or the cast throws ClassCastException.
     */
    public void prepPort(ReservationmgrPort port, String userName, String password)
            throws SOAPException, WebserviceException
    {
        // Configuring Security
        SOAPConstants sc = SOAPConstants.SOAP11_CONSTANTS;

        ReservationmgrBindingStub axisPort = (ReservationmgrBindingStub) port;

        // The builder's envelope is only used to create header names and elements; the headers
        // themselves are handed to the stub.
        EnvelopeBuilder eb = new EnvelopeBuilder("request", sc);
        SOAPEnvelope soapEnvelope = eb.getEnvelope();
        SOAPHeader soapHeader = (SOAPHeader) soapEnvelope.getHeader();

        Name headerElementName1 = soapEnvelope
            .createName(
                "Security",
                "wsse",
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
        SOAPHeaderElement soapHeaderElement1 = (SOAPHeaderElement) soapHeader
            .addHeaderElement(headerElementName1);

        soapHeaderElement1.setActor(null);

        SOAPElement usernameTokenSOAPElement = soapHeaderElement1.addChildElement("UsernameToken");
        SOAPElement userNameSOAPElement = usernameTokenSOAPElement.addChildElement("Username");
        userNameSOAPElement.addTextNode(userName);

        SOAPElement passwordSOAPElement = usernameTokenSOAPElement.addChildElement("Password");
        passwordSOAPElement.addTextNode(password);

        // Each setHeader call adds one header to the stub, and it goes out with every later
        // request on this port.
        axisPort.setHeader(soapHeaderElement1);

        // Configure Locale Parameters
        Name headerElementName2 = soapEnvelope.createName("international", "i18n",
            "http://www.w3.org/2005/09/ws-i18n");
        SOAPHeaderElement soapHeaderElement2 = (SOAPHeaderElement) soapHeader
            .addHeaderElement(headerElementName2);

        soapHeaderElement2.setActor(null);

        SOAPElement localeTokenSOAPElement = soapHeaderElement2.addChildElement("locale");
        // Only the first two characters of the locale are kept; for example, en_US becomes en.
        localeTokenSOAPElement.addTextNode(Locale.getDefault().toString().substring(0, 2));

        SOAPElement timeZoneTokenSOAPElement = soapHeaderElement2.addChildElement("tz");
        // The offset is taken at the current moment, so daylight saving is included, and is
        // reduced to whole hours by integer division: +5:30 (19800000 ms) gives 5.
        timeZoneTokenSOAPElement.addTextNode(Integer.toString((TimeZone.getDefault()
            .getOffset((new Date()).getTime()) / 3600000)));

        axisPort.setHeader(soapHeaderElement2);
    }

    public GetDataRequestType getDataRequestType(String userName, String orgUnitName,
            CallerTypesEnum callerType, DataRequestType[] input)
    {
        // Assembles the GetData envelope from the arguments without applying defaults, so an empty
        // org unit goes out empty.
        GetDataRequestType request = new GetDataRequestType();
        request.setCallerType(callerType);
        request.setOrgUnitName(orgUnitName);
        request.setUserName(userName);
        request.setRequest(input);
        return request;
    }
}
