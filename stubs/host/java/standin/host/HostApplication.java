/*
 * Host stand-in (not app code): on a device each start of the app is a new process. Robolectric
 * makes a new Application for each test but keeps the app's classes, so their static fields still
 * hold what the last test's process left (its files' context, signed-in user, queued requests, cached URLs,
 * long poll thread, the old application's activity monitors, the badge and thread list observers, the
 * local broadcast receivers). Before the app's own onCreate this drops them, as a new process would not
 * have them. Named as the application in robolectric.properties. At the end of each test the person
 * leaves the app first (AppHost.leave), so its screen's timers stop as they would before the OS ends
 * the process.
 */
package standin.host;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.epocbase.EPOCBaseActivity;
import com.melsanex.epocbase.EPOCBaseFragmentActivity;
import com.melsanex.epocfilemanager.EPOCFileManager;
import com.melsanex.epocuser.EPOCUser;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.application.STApplication;
import com.melsanex.stm.data.model.STNavigation;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STLongPollManager;
import com.melsanex.stm.util.KillSwitchHandler;
import com.melsanex.stm.util.STMUtil;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.List;

public class HostApplication extends STApplication implements TestLifecycleApplication {

	@Override
	public void onCreate() {
		EPOCFileManager.setContext(null);
		ReflectionHelpers.setStaticField(EPOCUser.class, "singleton", null);
		NetworkRequest.stop();
		NetworkRequest.resumeQueue();
		if (ReflectionHelpers.getStaticField(STLongPollManager.class, "instance") != null) {
			STLongPollManager.getInstance().destroy();
		}
		ReflectionHelpers.setStaticField(STLongPollManager.class, "keepLooping", false);
		ReflectionHelpers.setStaticField(STLongPollManager.class, "instance", null);
		KillSwitchHandler.setDialogShowing(false);
		ReflectionHelpers.setStaticField(STNavigation.class, "badge", null);
		ReflectionHelpers.setStaticField(STAppControl.class, "chatThreadListManager", null);
		STMUtil.clearUrlCache();
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		EPOCBaseFragmentActivity.monitors.clear();
		ReflectionHelpers.<List<?>>getStaticField(EPOCBaseActivity.class, "monitors").clear();
		super.onCreate();
	}

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		AppHost.leave();
	}
}
