package com.ca.usm.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class for objects that report exceptions to registered listeners instead of throwing them.
 */
public class ExceptionCallback {

	private final List<ExceptionListener> listeners = new CopyOnWriteArrayList<ExceptionListener>();

	public void addExceptionListener(ExceptionListener listener) {
		if (listener != null)
			listeners.add(listener);
	}

	/**
	 * Hands the exception to every registered listener, with this object as the source.
	 */
	public void sendException(Exception ex) {
		for (ExceptionListener listener : listeners)
			listener.exceptionOccurred(ex, this);
	}
}
