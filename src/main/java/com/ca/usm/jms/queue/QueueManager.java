/*
 * Defines a handle for one queue: create messages, send them, attach asynchronous listeners,
 * browse the contents, and close. closeRecievers only detaches the listeners, while close also
 * ends sending and releases the queue.
 */
package com.ca.usm.jms.queue;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.QueueBrowser;

public interface QueueManager {

	public void addReceiver(MessageListener listener) throws JMSException;

	public void sendMessage(Message message) throws JMSException;

	public MapMessage createMapMessage() throws JMSException;

    public BytesMessage createBytesMessage() throws JMSException;

    public ObjectMessage createObjectMessage() throws JMSException;

    public QueueBrowser getQueueBrowser() throws JMSException;

    public void closeRecievers() throws JMSException;

	public void close() throws Exception;

}
