/*
 * Host stand-in (not app code): Robolectric is the Android host here. This class does the part the
 * OS plays on a device and nothing more: starts the local stand-in backend, launches the manifest's
 * LAUNCHER activity with the MAIN intent, runs the main looper with its delayed tasks, starts the
 * activities the app asks for (and returns their results), hands work enqueued for JobIntentService to
 * the service on a worker thread, starts started services, and reads what a person would see.
 */
package standin.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {

	/** Activities from bottom to top, with the request code each was started with (-1: none). */
	private static final List<ActivityController<? extends Activity>> STACK = new ArrayList<>();
	private static final Map<Activity, Integer> REQUESTS = new HashMap<>();
	private static final Map<String, Service> JOB_SERVICES = new HashMap<>();
	private static final Map<String, ExecutorService> WORKERS = new HashMap<>();
	private static final AtomicInteger RUNNING = new AtomicInteger();
	private static Application process;
	/** Intents no installed activity answers (browser, camera app, mail ...). */
	public static final List<Intent> EXTERNAL = new ArrayList<>();

	private AppHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the stand-in backend and launches the app as the home screen would. */
	public static Activity start() {
		StandInServer.start();
		// A test starts with a fresh application: forget what the last one left.
		process = app();
		STACK.clear();
		REQUESTS.clear();
		JOB_SERVICES.clear();
		EXTERNAL.clear();
		HostContext.BOUND.clear();
		synchronized (HostJobScheduler.QUEUE) {
			HostJobScheduler.QUEUE.clear();
		}
		// The device's shared storage has room (Robolectric reports none): 1 GB free of 2 GB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 524288, 262144, 262144);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
		main.setClassName(app(), found.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launch(main, -1);
		return run(20000);
	}

	/** Runs the host until nothing is left to do in the given (virtual) time; returns the top activity. */
	public static Activity run(long millis) {
		long quiet = 0;
		for (long spent = 0; spent < millis && quiet < 1500; spent += 50) {
			boolean busy = step();
			quiet = busy ? 0 : quiet + 50;
		}
		return top();
	}

	/** Runs until the condition holds or the (virtual) time is over; true if it held. */
	public static boolean runUntil(java.util.function.BooleanSupplier condition, long millis) {
		for (long spent = 0; spent < millis; spent += 50) {
			if (condition.getAsBoolean()) {
				return true;
			}
			step();
		}
		return condition.getAsBoolean();
	}

	/** The person leaves the app (Home): its top screen is paused and stopped, as before the OS ends its process. */
	public static void leave() {
		Activity top = top();
		if (top != null && process == app() && !top.isFinishing() && !top.isDestroyed()) {
			STACK.get(STACK.size() - 1).pause().stop();
		}
	}

	public static Activity top() {
		return STACK.isEmpty() ? null : STACK.get(STACK.size() - 1).get();
	}

	/** One turn: due main-looper tasks, new activities, finished activities, services and job work. */
	private static boolean step() {
		if (process != app()) {
			// The activities and services of an earlier test's application died with its process.
			process = app();
			STACK.clear();
			REQUESTS.clear();
			JOB_SERVICES.clear();
		}
		// A progress dialog on the screen says the app is still working: a person waits for it.
		Dialog shown = ShadowDialog.getLatestDialog();
		boolean busy = RUNNING.get() > 0 || shown instanceof ProgressDialog && shown.isShowing();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Intent started;
		while ((started = shadowOf(app()).getNextStartedService()) != null) {
			startService(started);
			busy = true;
		}
		// Robolectric hands the starts back newest first: launch them in the order they were made.
		List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
		ShadowActivity.IntentForResult next;
		while ((next = nextStartedActivity()) != null) {
			starts.add(0, next);
		}
		for (ShadowActivity.IntentForResult start : starts) {
			launch(start.intent, start.requestCode);
			busy = true;
		}
		for (int i = STACK.size() - 1; i >= 0; i--) {
			Activity activity = STACK.get(i).get();
			if (activity.isFinishing() || activity.isDestroyed()) {
				finish(i);
				busy = true;
			}
		}
		synchronized (HostJobScheduler.QUEUE) {
			while (!HostJobScheduler.QUEUE.isEmpty()) {
				Object[] job = HostJobScheduler.QUEUE.poll();
				deliver((JobInfo) job[0], (JobWorkItem) job[1]);
				busy = true;
			}
		}
		// The app's own threads (network, sync) run in real time: let real time pass too.
		try {
			Thread.sleep(RUNNING.get() > 0 ? 20 : 10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return busy;
	}

	/** Robolectric keeps each start in two lists (with and without its request code): take it from both. */
	private static ShadowActivity.IntentForResult nextStartedActivity() {
		shadowOf(app()).getNextStartedActivity();
		return ReflectionHelpers.callInstanceMethod(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "getNextStartedActivityForResult");
	}

	private static void launch(Intent intent, int requestCode) {
		if (intent.getComponent() == null) {
			ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
			if (info == null || !info.activityInfo.packageName.equals(app().getPackageName())) {
				EXTERNAL.add(intent);
				return;
			}
			intent.setClassName(app(), info.activityInfo.name);
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			while (!STACK.isEmpty()) {
				STACK.remove(STACK.size() - 1).pause().stop().destroy();
			}
		}
		boolean covered = false;
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = STACK.size() - 1; i >= 0; i--) {
				if (STACK.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
					while (STACK.size() > i + 1) {
						STACK.remove(STACK.size() - 1).pause().stop().destroy();
					}
					// A standard activity is finished and made anew; a single-top one gets the intent.
					if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0 && launchMode(intent) == ActivityInfo.LAUNCH_MULTIPLE) {
						STACK.remove(i).pause().stop().destroy();
						covered = true;
						break;
					}
					STACK.get(i).newIntent(intent).resume();
					return;
				}
			}
		}
		if (!STACK.isEmpty() && !covered) {
			STACK.get(STACK.size() - 1).pause().stop();
		}
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			STACK.add(controller);
			REQUESTS.put(controller.get(), requestCode);
			controller.setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int launchMode(Intent intent) {
		return app().getPackageManager().resolveActivity(intent, 0).activityInfo.launchMode;
	}

	private static void finish(int index) {
		ActivityController<? extends Activity> done = STACK.remove(index);
		Activity activity = done.get();
		boolean wasTop = index == STACK.size();
		if (!activity.isDestroyed()) {
			done.pause().stop().destroy();
		}
		Integer requestCode = REQUESTS.remove(activity);
		if (wasTop && !STACK.isEmpty()) {
			ActivityController<? extends Activity> below = STACK.get(STACK.size() - 1);
			if (requestCode != null && requestCode >= 0) {
				shadowOf(below.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
			}
			below.restart().resume();
		}
	}

	private static void startService(Intent intent) {
		try {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(type, intent).create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Another app answers an intent the app started for a result: the app's screen comes back with it, as on a device. */
	public static void answer(Intent request, int resultCode, Intent data) {
		ActivityController<? extends Activity> top = STACK.get(STACK.size() - 1);
		top.pause().stop();
		shadowOf(top.get()).receiveResult(request, resultCode, data);
		top.restart().resume();
	}

	/** Hands a push message (its data fields) to the app's messaging service, as the platform does when one arrives. */
	public static void push(Map<String, String> data) {
		Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName());
		intent.setClassName(app(), app().getPackageManager().resolveService(intent, 0).serviceInfo.name);
		for (Map.Entry<String, String> field : data.entrySet()) {
			intent.putExtra(field.getKey(), field.getValue());
		}
		startService(intent);
	}

	/** Hands a job's work to its JobIntentService on that service's own worker thread. */
	private static void deliver(JobInfo job, JobWorkItem work) {
		String name = job.getService().getClassName();
		try {
			Service service = JOB_SERVICES.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
				JOB_SERVICES.put(name, service);
			}
			Method handle = findOnHandleWork(service.getClass());
			handle.setAccessible(true);
			final Service target = service;
			RUNNING.incrementAndGet();
			WORKERS.computeIfAbsent(name, n -> Executors.newSingleThreadExecutor()).execute(() -> {
				try {
					handle.invoke(target, work.getIntent());
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					RUNNING.decrementAndGet();
				}
			});
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Method findOnHandleWork(Class<?> type) throws NoSuchMethodException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod("onHandleWork", Intent.class);
			} catch (NoSuchMethodException e) {
				// look further up
			}
		}
		throw new NoSuchMethodException(type + ".onHandleWork");
	}

	/** The visible texts of the activity's window, one per line, top to bottom. */
	public static String screenText(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				out.append(text.toString().trim()).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the activity's window into target/&lt;name&gt;.png. */
	public static File screenshot(Activity activity, String name) throws java.io.IOException {
		View root = activity.getWindow().getDecorView();
		int width = Math.max(root.getWidth(), 1);
		int height = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
