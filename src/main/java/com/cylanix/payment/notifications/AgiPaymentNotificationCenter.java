package com.cylanix.payment.notifications;

import android.os.Handler;
import android.os.Message;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Process-wide name-to-observers registry; observers are methods found by reflection and called
 * synchronously.
 */
public class AgiPaymentNotificationCenter extends Handler
{
	private static AgiPaymentNotificationCenter ms_defaultCenter;
	/**
	 * Keyed by notification name; each list holds at most one record per observer object.
	 */
	private HashMap<String, agiObserverList>		m_eventObservers;
	
	public static final String AGI_NOTIFICATION_APP_RESUME			= "anino_app_resume";
	public static final String AGI_NOTIFICATION_APP_PAUSE			= "anino_app_pause";
	public static final String AGI_NOTIFICATION_APP_STOP			= "anino_app_stop";
	
	/**
	 * agiObserverList
	 * This is a list of observers on a specific event id. 
	 *
	 */
	private static class agiObserverList
	{
		private class agiObserverRec
		{
			public Object	m_observer;
			public Method	m_selector;
			public Object	m_sender;
			
			public agiObserverRec(Object observer, Method selector, Object sender)
			{
				m_observer	= observer;
				m_selector	= selector;
				m_sender	= sender;
			}
		};
		
		/**
		 * Vector keeps registration order, which is also the call order.
		 */
		private Vector<agiObserverRec>					m_vctListeners;
		
		public agiObserverList(String strEventName)
		{
			m_vctListeners = new Vector<agiObserverRec>();
		}
		
		public void addObserver(Object observer, Method selector, Object sender)
		{
			// Identity comparison: a second add for the same object is ignored even with a
			// different method or sender.
			agiObserverRec observerRec = findObserver(observer);
			// Already registered, just exit.
			if (observerRec != null)
				return;
			
			observerRec = new agiObserverRec(observer, selector, sender);

			m_vctListeners.add(observerRec);
		}
		
		public int removeObserver(Object observer, Object sender)
		{
			agiObserverRec observerRec = findObserver(observer);
			
			if (observerRec != null)
			{
				// A null sender removes regardless of the registered sender; otherwise the sender
				// must be the same instance.
				if (sender == null || observerRec.m_sender == sender)
				{
					m_vctListeners.remove(observerRec);
				}
			}
			
			// The remaining count is returned, but empty lists stay in the map.
			return	m_vctListeners.size();
		}
		
		public void removeAllObservers()
		{
			m_vctListeners.clear();
		}
		
		private agiObserverRec findObserver(Object observer)
		{
			agiObserverRec observerRec = null;
			for (int i=0; i<m_vctListeners.size(); ++i)
			{
				observerRec = m_vctListeners.elementAt(i);
				if (observerRec.m_observer == observer)
					break;
				observerRec = null;
			}
			return observerRec;
		}
		
		public void notifyObservers(AgiPaymentNotification notification)
		{
			// Each observer's failure is printed and the loop goes on; exceptions thrown by the
			// callback arrive wrapped in InvocationTargetException. The loop runs over a copy, so an
			// observer that removes itself in its callback does not make the next one miss it.
			Object[] listeners = m_vctListeners.toArray();
			for (int i=0; i<listeners.length; ++i)
			{
				agiObserverRec observerRec = (agiObserverRec)listeners[i];
				try 
				{
					observerRec.m_selector.invoke(observerRec.m_observer, notification);
				} catch (IllegalAccessException eAccess) {
					eAccess.printStackTrace();
				} 
				catch (IllegalArgumentException eArg) 
				{
					eArg.printStackTrace();
				} 
				catch (InvocationTargetException eTarget) 
				{
					eTarget.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * private

	 * 		Constructor
	 */
	private AgiPaymentNotificationCenter()
	{
		m_eventObservers = new HashMap<String, agiObserverList>();
	}
	
	/**
	 * initialize
	 * 		Initialize the default notification center.
	 */
	public static void initialize()
	{
		// Repeated calls keep the existing center and its observers.
		if (ms_defaultCenter == null)
			ms_defaultCenter = new AgiPaymentNotificationCenter();
	}
	
	/**
	 * destroy
	 * 		Cleanup the default notification center.
	 */
	public static void destroy()
	{
		if (ms_defaultCenter != null)
		{
			// Observers are cleared before the reference is dropped, so a caller still holding the
			// old center finds it empty.
			ms_defaultCenter.clearAllObservers();
			ms_defaultCenter = null;
		}
	}
	
	private void clearAllObservers()
	{
		Set<String> Keys = m_eventObservers.keySet();
		Iterator<String> it = Keys.iterator();
		while (it.hasNext())
		{
			// Iterate by KEY
			String	strKey = it.next();
			
			agiObserverList obsList = m_eventObservers.get(strKey);			
			obsList.removeAllObservers();
		}
		
		m_eventObservers.clear();
	}

	/**
	 * dispatchNotification
	 * 		Dispatch a notficiation to all observers.
	 * @param notification	: AgiPaymentNotification	Notification
	 */
	public static void dispatchNotification(AgiPaymentNotification notification)
	{
		// Before initialize or after destroy, notifications are silently dropped.
		if (ms_defaultCenter != null)
			ms_defaultCenter.handleNotification(notification);
	}

	/**
	 * handleNotification
	 * @param notification	: AgiPaymentNotification notification to send
	 */
	private void handleNotification(AgiPaymentNotification notification)
	{
		String strName = notification.getName();
		
		if (strName != null)
		{
			// Delivery runs on the calling thread; this Handler never queues the Message.
			agiObserverList obsList = m_eventObservers.get(strName);
			
			if (obsList != null)
				obsList.notifyObservers(notification);
		}
	}
	
	/**
	 * defaultCenter
	 * @return AgiPaymentNotificationCenter	: Default notification center.
	 */
	public static AgiPaymentNotificationCenter defaultCenter()
	{
		return ms_defaultCenter;
	}
	
	/**
	 * postNotification
	 * 		Delivers the notification immediately.
	 * @param notification	: AgiPaymentNotification	Notification to post
	 * @param delay			: long	Not used.
	 */
	public void postNotification(AgiPaymentNotification notification, long delay)
	{
		// The delay argument is ignored.
		handleNotification(notification);
	}

	/**
	 * addObserver

	 * 		Adds an observer to the list.
	 * @param notificationObserver	: Object	Observer
	 * @param notificationSelector	: String	Name of the callback when the notification is triggered.
	 * @param notificationName		: String	Name of the notification
	 * @param notificationSender	: Object	Optional. Sender.
	 */
	public void addObserver(Object notificationObserver, String notificationSelector, String notificationName, Object notificationSender) 
	{
		// Create a parameter class list.
		Class<?>[] classParams  = { AgiPaymentNotification.class };
		
		// Only registration locks the map; dispatch and removal read it without the lock.
		synchronized (m_eventObservers) 
		{
			try 
			{
				// The callback must be a public method taking exactly one AgiPaymentNotification;
				// otherwise the exception is printed and nothing is registered.
				Method callback = notificationObserver.getClass().getMethod(notificationSelector, classParams);
									
				if (callback != null)
				{
					agiObserverList obsList = m_eventObservers.get(notificationName);
					if (obsList == null)
						obsList = new agiObserverList(notificationName);
					
					obsList.addObserver(notificationObserver, callback, notificationSender);
					
					m_eventObservers.put(notificationName, obsList);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * removeObserver

	 * 		Removes an observer
	 * @param notificationObserver	: Object	Observer
	 */
	public void removeObserver(Object notificationObserver) 
	{
		Set<String> Keys = m_eventObservers.keySet();
		Iterator<String> it = Keys.iterator();
		while (it.hasNext())
		{
			// Iterate by KEY
			String	strKey = it.next();
			
			agiObserverList obsList = m_eventObservers.get(strKey);			
			// Removes the observer from every name, whatever sender it was registered with.
			obsList.removeObserver(notificationObserver, null);
		}
	}

	/**
	 * removeObserver

	 * 		Removes an observer
	 * @param notificationObserver	: Object	Observer
	 * @param notificationName		: String	Name of the notification
	 * @param notificationSender	: Object	Optional. Sender which the reiever is found on.
	 */
	public void removeObserver(Object notificationObserver, String notificationName, Object notificationSender) {

		// Try to remove it from a specific notification observer list.
		agiObserverList obsList = m_eventObservers.get(notificationName);			
		if (obsList != null)
			obsList.removeObserver(notificationObserver, notificationSender);
		
	}

	
}
