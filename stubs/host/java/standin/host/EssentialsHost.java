/*
 * Host stand-in (not app code): the directory is a library that a second host app, not here, also
 * loads (HostApp.ESSENTIALS). This is that host's part and no more: an environment that reports
 * ESSENTIALS and otherwise is the messaging app's (same backend, credentials and network bridge),
 * handed to PDBridge as a host does, then the directory launched with its intent.
 */
package standin.host;

import android.content.Context;
import android.content.Intent;

import com.melsanex.directory.integration.HostApp;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.integration.PDLaunchIntent;
import com.melsanex.stm.wrappers.EventLogger;
import com.melsanex.stm.wrappers.PDTimerImpl;
import com.melsanex.stm.wrappers.STAuthCredentials;
import com.melsanex.stm.wrappers.STBridgeHostEnvironment;
import com.melsanex.stm.wrappers.STNetworkBridge;

public class EssentialsHost extends STBridgeHostEnvironment {

	@Override
	public HostApp getHostApp() {
		return HostApp.ESSENTIALS;
	}

	/** Opens the directory from this host. */
	public static void launchDirectory(Context context) {
		PDBridge.getInstance().initialize(new EssentialsHost(), new STNetworkBridge(), new STAuthCredentials(), new PDTimerImpl(), new EventLogger());
		context.startActivity(new PDLaunchIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
