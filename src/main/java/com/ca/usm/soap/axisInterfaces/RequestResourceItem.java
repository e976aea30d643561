/*
 * Represents one resource item of a request as plain String and int properties. It can be built
 * empty and filled through setters, or built from a RequestResource, whose fields the constructor
 * copies and whose status and creation date it turns into text. After construction nothing stays
 * linked to the source object.
 */
package com.ca.usm.soap.axisInterfaces;

import com.ca.usm.request.resource.RequestResource;

public class RequestResourceItem {

    private String createdDate;
    private String id;
    private String parentId;
    /**
     * Filled from the source's getSdId() by the copying constructor, and 0 when built empty.
     */
    private int requestItemId;
    /**
     * Kept as text: the copying constructor stores the source status's name(), not the status
     * object.
     */
    private String status;
    private String resourceId;
    private String resourceName;
    private String resourceTypeId;
    private String resourceUrl;

    /**
     * Leaves every String null and requestItemId 0 so the object can be filled through setters.
     */
    public RequestResourceItem() {
    }

    /**
     * Copies a stored resource item of a request; status is the status name, createdDate its text.
     */
    public RequestResourceItem(RequestResource resource) {
        // A null resource makes this first call throw NullPointerException before any field is
        // set.
        this.id = resource.getId();
        this.parentId = resource.getParentId();
        // The int returned by getSdId() is stored as requestItemId, so the name changes across the
        // copy.
        this.requestItemId = resource.getSdId();
        this.resourceId = resource.getResourceId();
        this.resourceName = resource.getResourceName();
        this.resourceTypeId = resource.getResourceTypeId();
        this.resourceUrl = resource.getResourceUrl();
        // Checking for null first keeps a missing status from throwing; the field then stays null.
        this.status = resource.getStatus() == null ? null : resource.getStatus().name();
        // A missing date likewise stays null; otherwise its toString() text is stored, in whatever
        // format that method produces.
        this.createdDate = resource.getCreatedDate() == null ? null : resource.getCreatedDate().toString();
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getRequestItemId() {
        return requestItemId;
    }

    public void setRequestItemId(int requestItemId) {
        this.requestItemId = requestItemId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceTypeId() {
        return resourceTypeId;
    }

    public void setResourceTypeId(String resourceTypeId) {
        this.resourceTypeId = resourceTypeId;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }
}
