package com.cylanix.payment.notifications;

import android.os.Message;

/**
 * Named event with an optional payload, also wrapped in an Android Message.
 */
public class AgiPaymentNotification 
{
	private String	m_aName;
	private Object	m_anObject;
	
	private Message	m_message;
	
	// Keys to Dictionary
	public static final String AGI_NOTIFICATION_NAME			= "notification_name";			// Notification name
	public static final String AGI_NOTIFICATION_DATA			= "notification_data";			// Object to pass on to observer
	
	/**
	 * Static notification with name method
	 * @param aName	: String	Name of the notification
	 * @param anObject	: Object	Generic object sent with the notification
	 * @return AgiPaymentNotification					: Notification object
	 */
	public static final AgiPaymentNotification notificationWithName(String aName, Object anObject)
	{
		AgiPaymentNotification notification = new AgiPaymentNotification();
		notification.m_aName = aName;
		notification.m_anObject = anObject;
		
		// The Message comes from the shared pool and points back to this notification through obj.
		Message msg = Message.obtain();
		msg.obj = notification;
		notification.m_message = msg;
		
		return notification;
	}

	/**
	 * getName
	 * @return String	: Name of the notification
	 */
	public String getName() 
	{
		return m_aName;
	}

	/**
	 * getObject
	 * @return Object	: Object being sent with the notification
	 */
	public Object getObject() 
	{
		return m_anObject;
	}
	
	public Message getMessage()
	{
		return m_message;
	}
}
