package com.ca.usm.jms.topic;

import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Pairs a subscriber with its name and the session that owns it so all can be closed together.
 * The fields are package-visible and read directly by AbstractJmsTopicManager.
 */
public class Subscription {
	String          name;
	TopicSession    session;
	TopicSubscriber subscriber;

	public Subscription(String name, TopicSession session, TopicSubscriber subscriber) {
		this.name = name;
		this.session = session;
		this.subscriber = subscriber;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "Subscription [name=" + name + ", session=" + session + ", subscriber=" + subscriber + "]";
	}
}
