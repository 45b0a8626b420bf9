/*
 * Names the three payment channels: Google, Globe and Smart.
 */
package com.cylanix.payment.data;

public enum agiPaymentType {
	GOOGLE,GLOBE, SMART
}
