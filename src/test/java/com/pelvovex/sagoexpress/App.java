/*
 * Test harness that plays user steps against the real app under Robolectric and keeps Android's
 * activity lifecycle going. The constructor resets the payment libraries' static state, starts the
 * server and runs each AsyncTask body on a pool thread counted in pending. launch opens the first
 * screen. steps turns each step string into a tap, a dialog answer, text input, alarm firing or a
 * Unity call, then calls settle. settle loops until nothing is left to do: it runs the main
 * looper, waits for background work, opens started activities and services, drops finished ones
 * and follows WebView redirects. The stack of controllers and topResumed hold the lifecycle state
 * these methods share, and print reports only what changed since its last call.
 */
package com.pelvovex.sagoexpress;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylanix.appps.AgiApppsManager;
import com.cylanix.payment.globe.AgiGlobeData;
import com.cylanix.payment.globe.AgiPaymentGlobeManager;
import com.cylanix.payment.google.AgiPaymentGoogleManager;
import com.cylanix.payment.google.iab.IabHelper;
import com.cylanix.payment.notifications.AgiPaymentNotification;
import com.cylanix.payment.notifications.AgiPaymentNotificationCenter;
import com.cylanix.payment.smart.AgiPaymentSmartManager;
import com.cylanix.payment.smart.AgiSmartData;
import com.cylanix.payment.smart.activity.AgiPaymentSmartMainActivity;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Runs the app under Robolectric as Android, the WebView and the Unity engine would, and plays
 * the steps of the start (see README): it launches started activities and services, returns to
 * the activity below when one finishes, follows WebView page loads to their redirect, and waits
 * for background requests and delayed posts.
 */
public class App {

	/**
	 * Static, like pending, so a new App can wait for background work an earlier test left
	 * running.
	 */
	private static final ExecutorService POOL = Executors.newCachedThreadPool();
	/**
	 * Counts AsyncTask bodies submitted but not yet finished; settle keeps waiting while it is
	 * above zero.
	 */
	private static final AtomicInteger pending = new AtomicInteger();
	/**
	 * A regular expression of alternatives matched against whole tags; print skips logs from these
	 * tags.
	 */
	private static final String FRAMEWORK_TAGS = "LifecycleMonitor|OverlayConfig|WindowOnBackDispatcher|ToolbarWidgetWrapper|PhoneWindow";

	public final StandInServer server;
	/** The notifications heard since hear() (name and object), and whether pages are followed. */
	public final List<String> heard = new ArrayList<String>();
	public boolean followPages = true;
	public final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Bottom first: index 0 is the launched screen, and the last entry is the one in front.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * The last URL handled for each WebView, keyed by identity, so each new URL is fetched once
	 * while a WebView keeps it.
	 */
	private final Map<WebView, String> followed = new IdentityHashMap<WebView, String>();
	private final PrintStream out;
	/**
	 * Identity keys let print report each notification object once.
	 */
	private final Map<Notification, Boolean> notificationsSeen = new IdentityHashMap<Notification, Boolean>();
	/**
	 * How many log lines and toasts print has already shown; both lists only grow, so these work
	 * as start indexes.
	 */
	private int logsSeen, toastsSeen;
	/**
	 * Whether the top of the stack is resumed. open and dropFinished pause and stop it only when
	 * this is true.
	 */
	private boolean topResumed;

	/** A fresh app: no library state from an earlier run, the stand-in server up and emptied. */
	public App(PrintStream out) throws Exception {
		this.out = out;
		// Requests an earlier run left in flight end against that run's state, not this one's.
		for (int i = 0; i < 500 && pending.get() > 0; i++) Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
		// Drops start requests left from an earlier test, so settle will not open them on this
		// app.
		shadowOf(application).clearNextStartedActivities();
		AgiPaymentGoogleManager.destroy();
		AgiPaymentGlobeManager.destroy();
		AgiPaymentSmartManager.destroy();
		AgiPaymentNotificationCenter.destroy();
		// Set through reflection, so the next access builds a new singleton.
		ReflectionHelpers.setStaticField(AgiApppsManager.class, "sharedInstance", null);
		for (String field : new String[] { "token", "mobile", "code" }) {
			// The mobile field gets DEFAULT_MOBILE, and the other two get "default_" plus their
			// name, for example token becomes "default_token".
			ReflectionHelpers.setStaticField(AgiGlobeData.class, field, field.equals("mobile") ? AgiGlobeData.DEFAULT_MOBILE : "default_" + field);
		}
		// Pairs of static field name and reset value for AgiSmartData.
		String[][] smart = { { "authorizationCode", "default_authcode" }, { "token", AgiSmartData.DEFAULT_TOKEN }, { "tokenexpiry", "0" },
				{ "refreshtoken", AgiSmartData.DEFAULT_REFRESHTOKEN }, { "refreshtokenexpiry", "0" }, { "mobile", AgiSmartData.DEFAULT_MOBILE } };
		for (String[] field : smart) ReflectionHelpers.setStaticField(AgiSmartData.class, field[0], field[1]);
		IabHelper.setPaid(false);
		server = StandInServer.start();
		server.reset();
		// The count goes up before the task is handed to the pool, so settle never sees zero
		// between hand-off and start. The finally block takes it down even when the task throws.
		ShadowPausedAsyncTask.overrideExecutor(runnable -> {
			pending.incrementAndGet();
			POOL.execute(() -> {
				try {
					runnable.run();
				} finally {
					pending.decrementAndGet();
				}
			});
		});
	}

	/** Launches the named activity (a simple or full class name) as the first screen. */
	public App launch(String name) throws Exception {
		// Matches a full class name or a suffix after a dot, so "MainActivity" finds
		// com.pelvovex.sagoexpress.MainActivity. The first match in manifest order wins.
		for (ActivityInfo info : application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			if (info.name.equals(name) || info.name.endsWith("." + name)) {
				print("> " + name);
				open(new Intent(application, Class.forName(info.name)));
				settle();
				print();
				return this;
			}
		}
		throw new IllegalArgumentException("No activity " + name + " in the manifest");
	}

	/** Plays the given steps one by one, printing what follows each of them. */
	public App steps(String... steps) throws Exception {
		for (String step : steps) {
			print("> " + step);
			play(step);
			settle();
			print();
		}
		return this;
	}

	private void play(String step) throws Exception {
		if (step.equals("back")) {
			// Goes to the activity in front, not to a shown dialog.
			front().onBackPressed();
		} else if (step.equals("yes") || step.equals("no")) {
			AlertDialog dialog = dialog();
			if (dialog == null) throw new IllegalStateException("No dialog is shown");
			// "yes" taps the positive button and "no" the negative one.
			dialog.getButton(step.equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		} else if (step.equals("alarms")) {
			AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
			// Fires one alarm at a time and settles after each, so whatever an alarm starts runs
			// before the next alarm fires.
			while (shadowOf(alarms).peekNextScheduledAlarm() != null) {
				shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
				settle();
			}
		} else if (step.startsWith("call:")) {
			// Drops the five characters of "call:".
			unity(step.substring(5));
		} else if (step.contains("=")) {
			((TextView) shown(step.substring(0, step.indexOf('=')))).setText(step.substring(step.indexOf('=') + 1));
		} else {
			// Any other step is taken as the id name of a view to tap.
			shown(step).performClick();
		}
	}

	/** A user taps or types only into a view that is shown. */
	private View shown(String idName) {
		View view = view(idName);
		if (!view.isShown()) throw new IllegalArgumentException("View " + idName + " is not shown on " + front().getClass().getSimpleName());
		return view;
	}

	/** A call from the Unity side: call:getter.method(arg,arg) on the game's activity. */
	private void unity(String call) throws Exception {
		// Starts with the bottom screen, then takes the topmost MainActivity in the stack if there
		// is one.
		Activity host = stack.get(0).get();
		for (ActivityController<? extends Activity> controller : stack) {
			if (controller.get() instanceof MainActivity) host = controller.get();
		}
		// A call without parentheses, such as "getFlurryHandler.fetchAds", becomes
		// "getFlurryHandler.fetchAds()" with no arguments.
		if (!call.endsWith(")")) call += "()";
		// For "getAninoUtils.getDeviceName(Player,OnDevice)" this gives getter getAninoUtils, name
		// getDeviceName and the arguments Player and OnDevice.
		String getter = call.substring(0, call.indexOf('.'));
		String name = call.substring(call.indexOf('.') + 1, call.indexOf('('));
		String inner = call.substring(call.indexOf('(') + 1, call.length() - 1);
		// The -1 limit keeps trailing empty arguments, so "(a,)" passes two arguments, the second
		// one empty.
		String[] args = inner.isEmpty() ? new String[0] : inner.split(",", -1);
		Object target = host.getClass().getMethod(getter).invoke(host);
		for (Method method : target.getClass().getMethods()) {
			// The first public method found with the right name and argument count is invoked.
			if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				Class<?> type = method.getParameterTypes()[i];
				// Only int, boolean and float parameters are converted, so "20" becomes 20 for an
				// int parameter; every other type gets the raw string. A non-numeric value for an
				// int throws NumberFormatException.
				values[i] = type == int.class ? (Object) Integer.parseInt(args[i]) : type == boolean.class ? (Object) Boolean.parseBoolean(args[i])
						: type == float.class ? (Object) Float.parseFloat(args[i]) : args[i];
			}
			method.invoke(target, values);
			return;
		}
		throw new IllegalArgumentException("No method " + name + " with " + args.length + " arguments on " + target);
	}

	public void hear(String... names) {
		// "heard" names the public method below; the center calls it by that name.
		for (String name : names) AgiPaymentNotificationCenter.defaultCenter().addObserver(this, "heard", name, null);
	}

	public void heard(AgiPaymentNotification notification) {
		// Stored as name, space, object, for example "AGI_PURCHASE_FAILED Invalid access token".
		heard.add(notification.getName() + " " + notification.getObject());
	}

	/** Whether a log line ("tag: message") containing the text was written. */
	public static boolean logged(String text) {
		// Searches every log line of the test, not only those printed since the last step.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if ((item.tag + ": " + item.msg).contains(text)) return true;
		}
		return false;
	}

	public Activity front() {
		// The top of the stack; with an empty stack the index is -1 and this throws.
		return stack.get(stack.size() - 1).get();
	}

	public AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that was dismissed counts as none.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The view with this id name in the dialog shown, else on the screen in front. */
	public View view(String idName) {
		// getIdentifier returns 0 for an unknown name, which skips both lookups and ends in the
		// exception below.
		int id = application.getResources().getIdentifier(idName, "id", application.getPackageName());
		View view = null;
		Dialog dialog = dialog();
		// The shown dialog is searched first, so a view there wins over one with the same id on
		// the screen.
		if (dialog != null && id != 0) view = dialog.findViewById(id);
		if (view == null && id != 0) view = front().findViewById(id);
		if (view == null) throw new IllegalArgumentException("No view " + idName + " on " + front().getClass().getSimpleName());
		return view;
	}

	/** Runs the main looper, background requests and delayed posts until nothing is left to do. */
	public void settle() throws Exception {
		Looper looper = Looper.getMainLooper();
		boolean waited = false;
		// Waiting rounds count too: 2000 rounds of 10 ms give about 20 seconds before the harness
		// gives up.
		for (int round = 0; round < 2000; round++) {
			shadowOf(looper).idle();
			// Nothing else may happen while a request is running, because its result still has to
			// be posted to the looper.
			if (pending.get() > 0) {
				Thread.sleep(10);
				continue;
			}
			Intent started = shadowOf(application).getNextStartedActivity();
			// The activity below is resumed only when nothing new is starting. Otherwise open
			// stacks the new activity on top and the one below stays stopped.
			boolean dropped = dropFinished(started == null);
			if (started != null) {
				open(started);
				continue;
			}
			Intent service = shadowOf(application).getNextStartedService();
			if (service != null) {
				Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
				// Creates the service and delivers the start intent with flags 0 and start id 1.
				Robolectric.buildService(type, service).create().startCommand(0, 1);
				continue;
			}
			// After a drop the loop runs again, because destroy and resume can post more work.
			if (dropped) continue;
			if (followPages && followWebView()) continue;
			if (!waited && front() instanceof AgiPaymentSmartMainActivity && dialog() == null) {
				// The SMART screen closes itself a second after the purchase ends, on its own thread.
				waited = true;
				ScheduledExecutorService worker = ReflectionHelpers.getStaticField(AgiPaymentSmartMainActivity.class, "worker");
				// Blocks until a no-op scheduled 1100 ms ahead on that executor has run, which
				// lets the one-second close pass first.
				worker.schedule(() -> { }, 1100, TimeUnit.MILLISECONDS).get();
				continue;
			}
			// A zero duration means no delayed task is queued; otherwise the clock advances to the
			// next task and the loop checks again.
			if (!shadowOf(looper).getNextScheduledTaskTime().isZero()) {
				shadowOf(looper).runToNextTask();
				continue;
			}
			return;
		}
		throw new IllegalStateException("The app did not settle");
	}

	private void open(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// The current top is paused and stopped, as Android does, before the new screen is
		// created. setup() then takes the new one through to resumed.
		if (topResumed) stack.get(stack.size() - 1).pause().stop();
		stack.add(Robolectric.buildActivity(type, intent).setup());
		topResumed = true;
	}

	/** Destroys the finished activities; the one below a finished top comes back unless another starts. */
	private boolean dropFinished(boolean resumeBelow) {
		boolean dropped = false;
		// Walks from the top down, so removing an entry leaves lower indexes unchanged.
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (!stack.get(i).get().isFinishing()) continue;
			ActivityController<? extends Activity> controller = stack.remove(i);
			// After the removal, i equal to the size means the removed entry was the top. Only
			// that one can still be resumed and needs pausing and stopping.
			if (i == stack.size() && topResumed) {
				controller.pause().stop();
				topResumed = false;
			}
			controller.destroy();
			dropped = true;
		}
		// Example: with [MainActivity, a finished password screen] and nothing starting, the
		// password screen is stopped and destroyed, then MainActivity is restarted and resumed.
		if (resumeBelow && !topResumed && !stack.isEmpty()) {
			stack.get(stack.size() - 1).restart().resume();
			topResumed = true;
		}
		return dropped;
	}

	/** Loads the page a WebView in front was given, and hands its redirect to the page's client. */
	private boolean followWebView() throws Exception {
		if (stack.isEmpty()) return false;
		for (View view : views(front().getWindow().getDecorView())) {
			if (!(view instanceof WebView)) continue;
			WebView web = (WebView) view;
			String url = shadowOf(web).getLastLoadedUrl();
			if (url == null || url.equals(followed.get(web))) continue;
			followed.put(web, url);
			// Spaces are encoded because page URLs carry them, such as the scope "…Airtime
			// VL_1.00PHP".
			HttpURLConnection connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
			// Turning redirects off lets the Location header be read instead of followed; reading
			// the header is what sends the request.
			connection.setInstanceFollowRedirects(false);
			String location = connection.getHeaderField("Location");
			print("page " + url + " -> " + connection.getResponseCode() + (location != null ? " " + location : ""));
			connection.disconnect();
			// The client gets the redirect as if the WebView had navigated, which lets the page
			// hand a code back to the app.
			if (location != null) shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
			// Returns after the first new URL, even with no redirect, so settle loops again and
			// handles at most one page per call.
			return true;
		}
		return false;
	}

	/**
	 * Depth-first, root before its children, so texts() lists views in layout order.
	 */
	private static List<View> views(View root) {
		List<View> all = new ArrayList<View>();
		all.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
		}
		return all;
	}

	/** The visible texts of a window: text views as "text", image views by their description. */
	public static String texts(View root) {
		StringBuilder texts = new StringBuilder();
		for (View view : views(root)) {
			if (!view.isShown()) continue;
			// Buttons are TextViews, so their labels appear quoted too, for example ' "Buy"
			// [logo]', each entry after a space.
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				texts.append(" \"").append(((TextView) view).getText()).append('"');
			} else if (view instanceof ImageView && view.getContentDescription() != null) {
				texts.append(" [").append(view.getContentDescription()).append(']');
			}
		}
		return texts.toString();
	}

	/** Prints the screen in front, the dialog shown, and the new toasts, notifications and logs. */
	public void print() {
		if (out == null) return;
		// Only log lines written since the last print are shown.
		for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(logsSeen, ShadowLog.getLogs().size())) {
			if (item.tag.matches(FRAMEWORK_TAGS)) continue;
			// Android priorities start at 2, so type 2 (VERBOSE) gives 'V', 6 (ERROR) gives 'E',
			// and anything out of range is clamped to the ends of the string.
			out.println("log " + "VDIWEA".charAt(Math.max(0, Math.min(5, item.type - 2))) + "/" + item.tag + ": " + item.msg);
		}
		logsSeen = ShadowLog.getLogs().size();
		List<android.widget.Toast> toasts = shadowOf(application).getShownToasts();
		for (android.widget.Toast toast : toasts.subList(toastsSeen, toasts.size())) {
			// The toast text is read from its shadow's "text" field by reflection.
			out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
		}
		toastsSeen = toasts.size();
		for (Notification notification : shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			// put returns the earlier value, so a non-null result means this notification was
			// already printed.
			if (notificationsSeen.put(notification, true) != null) continue;
			out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
					+ notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		if (!stack.isEmpty()) out.println("screen: " + front().getClass().getSimpleName() + texts(front().getWindow().getDecorView()));
		AlertDialog dialog = dialog();
		if (dialog != null) {
			out.println("dialog:" + texts(dialog.getWindow().getDecorView()));
		}
	}

	private void print(String line) {
		if (out != null) out.println(line);
	}
}
