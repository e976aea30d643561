/*
 * Serializable contract for a service request record whose properties use snake-case names. Status
 * and requested_for are string-to-string maps, the dates are plain strings, and the offering ids
 * are an Integer array.
 */
package com.ca.usm.integration.servicepoint.ebl;

import java.io.Serializable;
import java.util.Map;

public interface IEBLRequest extends Serializable {

    public String getRequest_id();

    public void setRequest_id(String request_id);

    public String getRequest_name();

    public void setRequest_name(String request_name);

    public Map<String, String> getStatus();

    public void setStatus(Map<String, String> status);

    public Map<String, String> getRequested_for();

    public void setRequested_for(Map<String, String> requested_for);

    public String getRequested_by();

    public void setRequested_by(String requested_by);

    public String getPriority();

    public void setPriority(String priority);

    /**
     * The interface fixes no date format; the last-modified, open and resolve dates are just
     * strings.
     */
    public String getLast_mod_dt();

    public void setLast_mod_dt(String last_mod_dt);

    public String getOpen_dt();

    public void setOpen_dt(String open_dt);

    public String getResolve_dt();

    public void setResolve_dt(String resolve_dt);

    public void setOffering_id(Integer[] offering_ids);

    public Integer[] getOffering_id();
}
