/*
 * Settings a JMS setup reads: broker name, credentials, client id, topic names, network and
 * discovery URIs and port.
 */
package com.ca.usm.jms;

public interface JmsConfiguration {

    String getBrokerName();

    String getUsername();

    String getPassword();

    String getClientId();

    String getLocalTopicName();

    String getGlobalTopicName();
    
    String getNetworkConnectorUri();

    String getDiscoveryUri();

    int getPort();

}
