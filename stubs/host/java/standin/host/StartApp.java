/*
 * The app's start under its host (not a test): `mvn -B test -Dtest=StartApp` starts the stand-in
 * backend, launches the app from its launcher entry, lets it run, prints the screen it reaches
 * (activity and visible texts) and saves a screenshot as target/start-screen.png.
 */
package standin.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.melsanex.stm.application.STApplication;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = STApplication.class) // the manifest's Application, as a device loads it
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity screen = AppHost.start();
		System.out.println("Screen: " + screen.getClass().getName());
		System.out.print(AppHost.screenText(screen));
		System.out.println("Screenshot: " + AppHost.screenshot(screen, "start-screen"));
	}
}
