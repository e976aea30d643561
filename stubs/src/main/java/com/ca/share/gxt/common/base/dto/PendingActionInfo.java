// Stand-in for the shared web-UI library: who took or delegated a pending action, and to whom.
package com.ca.share.gxt.common.base.dto;

import java.util.List;

public class PendingActionInfo extends BaseDto {
	private static final long serialVersionUID = 1L;
	private User user;
	private List<User> toUsers;
	private boolean partialAction;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public List<User> getToUsers() {
		return toUsers;
	}

	public void setToUsers(List<User> toUsers) {
		this.toUsers = toUsers;
	}

	public boolean isPartialAction() {
		return partialAction;
	}

	public void setPartialAction(boolean partialAction) {
		this.partialAction = partialAction;
	}
}
