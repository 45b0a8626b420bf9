/*
 * Subclass of the smart package's PostRequestHandler that makes every handler implement
 * postProcess.
 */
package com.cylanix.payment.globe.globelabs.api;

public abstract class PostRequestHandler extends com.cylanix.payment.smart.PostRequestHandler
{
	public abstract void postProcess(String responseBody);
}
