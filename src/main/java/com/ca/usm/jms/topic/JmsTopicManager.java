/*
 * Declares the topic operations callers use: build map, bytes or object messages, publish them,
 * add named subscribers with a listener, and remove them one at a time or all together before
 * shutdown.
 */
package com.ca.usm.jms.topic;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

public interface JmsTopicManager {
	
	/**
	 * name is the key later passed to unsubscribe; messageSelector filters delivered messages.
	 */
	public void subscribe(boolean createSession, String name, String messageSelector, boolean noLocal, MessageListener listener) throws JMSException;
	
	public void publishMessage(MapMessage message) throws JMSException;
	public void publishMessage(BytesMessage message) throws JMSException;
	public void publishMessage(ObjectMessage message) throws JMSException;
	
	public MapMessage createMapMessage() throws JMSException;
	public BytesMessage createBytesMessage() throws JMSException;
	public ObjectMessage createObjectMessage() throws JMSException;
	
	public void unsubscribe(String name) throws JMSException;
	public void unsubscribeAll() throws JMSException;
	
	public void shutdown() throws JMSException;

}
