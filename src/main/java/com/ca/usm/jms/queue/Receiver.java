/*
 * Pairs a queue receiver with the session that created it, so both can be closed together when
 * listeners are removed.
 */
package com.ca.usm.jms.queue;

import javax.jms.QueueReceiver;
import javax.jms.QueueSession;

public  class Receiver {
    QueueSession       session;
    QueueReceiver      receiver;
    public Receiver(QueueSession session,QueueReceiver receiver) {
        this.session = session;
        this.receiver = receiver;
    }
    @Override
    public String toString() {
        return "Receiver [session=" + session + ", receiver=" + receiver
            + "]";
    }
}
