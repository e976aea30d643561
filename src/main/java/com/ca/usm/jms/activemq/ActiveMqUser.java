/*
 * Builds an ActiveMQ authentication user from the configured credentials, placed in the users and
 * admin groups.
 */
package com.ca.usm.jms.activemq;

import org.apache.activemq.security.AuthenticationUser;

public class ActiveMqUser extends AuthenticationUser {
    public ActiveMqUser(ActiveMqConfiguration config) {
        super(config.getUsername(), config.getPassword(), "users,admin");
    }
}
