/*
 * Cash payment method with no columns or behaviour beyond CPaymentMethod.
 */
package com.ca.usm.billing.AccountManager;

public class Cash extends CPaymentMethod {
	Cash() {}
}
