/*
 * Host stand-in (not app code): Robolectric answers bindService with a null binder unless told
 * otherwise. Android starts the app's own service and hands its onBind binder to the caller; this
 * shadow does the same for services of this package, then lets Robolectric deliver the connection.
 */
package standin.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContext extends ShadowContextImpl {

	static final Map<String, Service> BOUND = new HashMap<>();

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		ComponentName component = intent.getComponent();
		Context app = RuntimeEnvironment.getApplication();
		if (component != null && component.getPackageName().equals(app.getPackageName())) {
			try {
				Service service = BOUND.get(component.getClassName());
				if (service == null) {
					Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
					service = Robolectric.buildService(type, intent).create().get();
					BOUND.put(component.getClassName(), service);
				}
				IBinder binder = service.onBind(intent);
				shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return super.bindService(intent, connection, flags);
	}
}
