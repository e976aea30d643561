package com.ca.usm.util.concurrency;

import java.util.concurrent.BlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Consumer thread that takes queue items one at a time and hands each to process(). It stops when
 * process() returns false or the thread is interrupted.
 */
public abstract class QueueProcessor<T> extends Thread{
    private static final Log log = LogFactory.getLog(QueueProcessor.class);
        private BlockingQueue<T> queue = null;

    public QueueProcessor(BlockingQueue<T> queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        try {
            // main loop, monitors the queue until process() returns false
            while (true) {
                // block and take() to consume item
                T item = this.queue.take();
                
                if(!process(item)){
                    break;
                }
            }
        } catch(InterruptedException e) {
            // Interruption ends the loop and the thread exits after logging; the interrupt status
            // is not set again.
            log.error("Exception while processing queue," + e);
        }
    }
    
    /**
     * Processes the object in the queue as needed by implementer
     * @param t
     * @return true to keep processing the queue, false to stop
     */
    protected abstract boolean process(T t);

    
}
