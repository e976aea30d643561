package com.ca.usm.oblicore.common;

import com.ca.usm.oblicore.common.eventhandler.ResourceAssignmentEventHandler;
import com.ca.usm.oblicore.common.eventhandler.UpdateContractStatusEventHandler;

/**
 * Event types sent by the SLA server; the name is what the event text contains, get() returns a
 * new handler for the type.
 */
public enum EventType {
	RESOURCEASSIGNEMENT {
		@Override
		public Event get() {
			return new ResourceAssignmentEventHandler();
		}
	},
	UPDATECONTRACTSTATUS {
		@Override
		public Event get() {
			return new UpdateContractStatusEventHandler();
		}
	};

	public abstract Event get();
}
