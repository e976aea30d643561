package com.ca.usm.user.security;

/**
 * This interface must be implemented by any data objects in which an
 * Owning User needs to be associated with the object.
 *
 */
public interface IOwnable {
    /**
     * The owner is a user id string, matching setOwner.
     */
    public String getOwner();

    public void setOwner(String user_id);
}
