package com.ca.usm.billing;

/**
 * Lifecycle contract where initialize and uninitialize report failure by throwing
 * componentInitializeException or componentUnInitializeException.
 */
public interface IRuntimeComponent {
    /**
     * Initializes the component; failures are reported by throwing an exception.
     */

    public void initialize() throws componentInitializeException;

    /**
     * Uninitializes the component; failures are reported by throwing an exception.
     */

    public void uninitialize() throws componentUnInitializeException;

    /**
     * The isInitialized operation answers true if the component
     * has been initialized successfully.
     * @return true if the component has been initialized.
     */
    public boolean isInitialized();

}
