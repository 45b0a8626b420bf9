package com.cylanix.payment.globe.globelabs.api;

public abstract class PostRequestHandler
{
	public abstract void postProcess(String responseBody);
}
