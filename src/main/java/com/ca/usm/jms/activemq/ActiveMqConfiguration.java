/*
 * Supplies JMS settings from two sources. Credentials, topic names and the multicast group come
 * from the "eventmanagement" section of the configuration manager. Port and connector URIs come
 * from the Properties object, and the broker name and client id both come from the client-id
 * provider. getDiscoveryUri builds its value from getNetworkConnectorUri, so the two always agree.
 */
package com.ca.usm.jms.activemq;

import com.ca.usm.jms.JmsClientIdProvider;
import com.ca.usm.jms.JmsConfiguration;
import com.ca.usm.system.configuration.ConfigurationManager;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActiveMqConfiguration implements JmsConfiguration {

    private static final String DEFAULT_DISCOVERY_URI = "multicast://default";
    private static final int DEFAULT_JMS_PORT_7676 = 7676;
    private static final Log log = LogFactory.getLog(ActiveMqConfiguration.class);
    private Properties props;
    private JmsClientIdProvider clientIdProvider;
    private ConfigurationManager config;

    public ActiveMqConfiguration(Properties props, JmsClientIdProvider clientIdProvider,
                                 ConfigurationManager config) {
        this.clientIdProvider = clientIdProvider;
        this.props = props;
        this.config = config;
    }

    @Override
    public String getUsername() {
        return (String) config.getSystemConfigValue("eventmanagement", "mq_username");
    }

    @Override
    public String getPassword() {
        return (String) config.getSystemConfigValue("eventmanagement", "mq_credentials");
    }

    @Override
    public String getBrokerName() {
        // The broker name is the same value as the client id.
        return getClientId();
    }

    @Override
    public String getClientId() {
        return clientIdProvider.getJmsClientId();
    }
    
    @Override
    public String getLocalTopicName() {
        return (String) config.getSystemConfigValue("eventmanagement", "topic");
    }
    
    @Override
    public String getGlobalTopicName() {
        return (String) config.getSystemConfigValue("eventmanagement", "globalTopic");
    }

    @Override
    public int getPort() {
    	int port = DEFAULT_JMS_PORT_7676;
    	try{
    		// If "jms.port" is missing, the default string "7676" is parsed and gives 7676. A
    		// value such as "abc" or " 7677" (with a leading space) throws NumberFormatException,
    		// which is logged, and 7676 is used instead.
    		port = Integer.valueOf(props.getProperty("jms.port", String.valueOf(DEFAULT_JMS_PORT_7676)));
    	} catch (NumberFormatException e) {
    		log.error("Invalid port number provided:" + props.getProperty("jms.port") + ". Using default port instead");
    		port = DEFAULT_JMS_PORT_7676;
    	}
        return port;
    }

    @Override
    public String getNetworkConnectorUri() {
    	// Provide default value for network connector.
        String networkConnectorUri = props.getProperty("jms.networkConnectorUri",DEFAULT_DISCOVERY_URI);
        // A property set to an empty or whitespace-only string also falls back to the multicast
        // default.
        if(networkConnectorUri == null || networkConnectorUri.trim().equals("")){
        	networkConnectorUri = DEFAULT_DISCOVERY_URI;
        }
        
        // if it is multicast, append the configured multicast group name
        if (networkConnectorUri.startsWith("multicast")) {
            networkConnectorUri = networkConnectorUri + "?group=" + (String) config.getSystemConfigValue("eventmanagement", "jmsGroupName");
        }
        return networkConnectorUri;
    }

    @Override
	public String getDiscoveryUri() {
		String discoveryUri = props.getProperty("jms.discoveryUri",DEFAULT_DISCOVERY_URI);
		
		// Only return a value for the discovery URI if the network connector is
		// also a multicast value. Otherwise, return an empty string
		String networkConnectorUri = getNetworkConnectorUri();
		// For multicast, the discovery URI is the full connector URI including its group
		// parameter. Otherwise the result is an empty string, not null.
		if (networkConnectorUri.startsWith("multicast")) {
			discoveryUri = networkConnectorUri;
		} else {
			discoveryUri = "";
		}
		
		return discoveryUri;
	}
}
