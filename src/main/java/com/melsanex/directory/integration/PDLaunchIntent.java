package com.melsanex.directory.integration;

import android.content.Context;
import android.content.Intent;

import com.melsanex.directory.activities.PDLaunchActivity;

/**
 * This class is used as a helper for external systems to bootstrap the proper Intent for launching the Provider Directory
 * from outside this module. It helps bridge the gap for various targets within the Provider Directory the external system
 * may want to start.
 *
 */
public class PDLaunchIntent extends Intent {
    private static final String LAUNCH_TARGET_KEY = "LAUNCH_TARGET_KEY";
    private static final String PHYSICIAN_USERID_KEY = "PHYSICIAN_USERID_KEY";

    public PDLaunchIntent(Context ctx) {
        // Only this constructor sets the default DIRECTORY target. Copies keep whatever target the
        // source intent held.
        super(ctx, PDLaunchActivity.class);
        // default target is the directory
        putExtra(LAUNCH_TARGET_KEY, PDLaunchTarget.DIRECTORY);
    }

    public PDLaunchIntent(Intent source) {
        super(source);
    }

    public PDLaunchIntent(Intent source, Class activityToLaunch) {
        this(source);
        // Uses the bridge's context, so a host environment must already be set.
        setClass(PDBridge.getInstance().getContext(), activityToLaunch);
    }

    public PDLaunchIntent setMyProfileTarget() {
        putExtra(LAUNCH_TARGET_KEY, PDLaunchTarget.PROFILE_SETUP);
        return this;
    }

    public PDLaunchIntent setPhysicianProfileTarget(String uuid) {
        putExtra(LAUNCH_TARGET_KEY, PDLaunchTarget.PHYSICIAN_PROFILE);
        putExtra(PHYSICIAN_USERID_KEY, uuid);
        return this;
    }

    public PDLaunchTarget getLaunchTarget() {
        // Returns null after clearLaunchTarget or when no target was set, and throws if the intent
        // carries no extras.
        return (PDLaunchTarget) getExtras().getSerializable(LAUNCH_TARGET_KEY);
    }

    public String getPhysicianProfileUserId() {
        // Any target other than a physician profile yields an empty string, not null.
        return getLaunchTarget() == PDLaunchTarget.PHYSICIAN_PROFILE ? getExtras().getString(PHYSICIAN_USERID_KEY) : "";
    }

    public void clearLaunchTarget() {
        removeExtra(LAUNCH_TARGET_KEY);
    }
}
