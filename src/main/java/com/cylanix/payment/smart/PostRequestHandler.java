/*
 * Lets request code hand a response body to a subclass to interpret.
 */
package com.cylanix.payment.smart;

public abstract class PostRequestHandler {
	
	public abstract void postProcess(String currentText);
}
