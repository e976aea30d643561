/*
 * Holds an error code and a message id as a mutable pair; the no-argument constructor starts them
 * as "1" and "genericErrorMessage", and either value can be replaced later through its setter.
 */
package com.ca.usm.util;

/******************************************************************************
 * Description:
 *       Container for an Error Code object.
 *****************************************************************************/

public class FormDesignerErrorCode {
  String errorCode;
  String errorMessageId;

  public FormDesignerErrorCode() {
        errorCode = "1";
        errorMessageId = "genericErrorMessage";
  }

  public FormDesignerErrorCode(String errorCode, String errorMessageId) {
        this.errorCode = errorCode;
        this.errorMessageId = errorMessageId;
  }

  public String getErrorCode() { return errorCode; }
  public String getErrorMessageId() { return errorMessageId; }
  public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
  public void setErrorMessageId(String errorMessageId) { this.errorMessageId = errorMessageId; }
}
