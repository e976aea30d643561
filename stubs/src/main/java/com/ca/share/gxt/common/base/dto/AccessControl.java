// Stand-in for the shared web-UI library: what the current user may do with a request.
package com.ca.share.gxt.common.base.dto;

public class AccessControl extends BaseDto {
	private static final long serialVersionUID = 1L;
	private Boolean canPerform;
	private Integer pushThrough;
	private Integer viewWarning;
	private Integer canAdd;
	private Integer canEdit;
	private Integer canDelete;
	private Integer canCancel;
	private Integer holdResume;
	private Integer canApprove;
	private Integer canFulfill;
	private Integer canTransfer;
	private Integer canDelegate;
	private Integer canTakeReturn;

	public Boolean getCanPerform() {
		return canPerform;
	}

	public void setCanPerform(Boolean canPerform) {
		this.canPerform = canPerform;
	}

	public Integer getPushThrough() {
		return pushThrough;
	}

	public void setPushThrough(Integer pushThrough) {
		this.pushThrough = pushThrough;
	}

	public Integer getViewWarning() {
		return viewWarning;
	}

	public void setViewWarning(Integer viewWarning) {
		this.viewWarning = viewWarning;
	}

	public Integer getCanAdd() {
		return canAdd;
	}

	public void setCanAdd(Integer canAdd) {
		this.canAdd = canAdd;
	}

	public Integer getCanEdit() {
		return canEdit;
	}

	public void setCanEdit(Integer canEdit) {
		this.canEdit = canEdit;
	}

	public Integer getCanDelete() {
		return canDelete;
	}

	public void setCanDelete(Integer canDelete) {
		this.canDelete = canDelete;
	}

	public Integer getCanCancel() {
		return canCancel;
	}

	public void setCanCancel(Integer canCancel) {
		this.canCancel = canCancel;
	}

	public Integer getHoldResume() {
		return holdResume;
	}

	public void setHoldResume(Integer holdResume) {
		this.holdResume = holdResume;
	}

	public Integer getCanApprove() {
		return canApprove;
	}

	public void setCanApprove(Integer canApprove) {
		this.canApprove = canApprove;
	}

	public Integer getCanFulfill() {
		return canFulfill;
	}

	public void setCanFulfill(Integer canFulfill) {
		this.canFulfill = canFulfill;
	}

	public Integer getCanTransfer() {
		return canTransfer;
	}

	public void setCanTransfer(Integer canTransfer) {
		this.canTransfer = canTransfer;
	}

	public Integer getCanDelegate() {
		return canDelegate;
	}

	public void setCanDelegate(Integer canDelegate) {
		this.canDelegate = canDelegate;
	}

	public Integer getCanTakeReturn() {
		return canTakeReturn;
	}

	public void setCanTakeReturn(Integer canTakeReturn) {
		this.canTakeReturn = canTakeReturn;
	}
}
