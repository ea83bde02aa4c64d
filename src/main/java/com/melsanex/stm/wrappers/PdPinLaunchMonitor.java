package com.melsanex.stm.wrappers;

import android.content.Context;
import android.content.Intent;

import com.melsanex.directory.integration.PDBridge;
import com.melsanex.epocdevice.ActivityStateChangeMonitor;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.ui.PinActivity;

public class PdPinLaunchMonitor implements ActivityStateChangeMonitor {
  /* (non-Javadoc)
   * @see com.melsanex.epocdevice.ActivityStateChangeMonitor#stateHasChangedTo(android.content.Context, com.melsanex.epocdevice.ActivityStateChangeMonitor.STATE)
   */
  @Override
  public void stateHasChangedTo(Context context, STATE state) {
    // Only resume events are checked; other states are ignored.
    if (state == STATE.RESUME) {
      resume(context);
    }
  }

  public void resume(Context context) {
    //the idea here is to check to see if the user timed out, re-direct back to PIN to unlock App
    final long timeInBackground = STAppControl.getInstance().timeSpentInBackground();
    // While the PIN is temporarily disabled, the background time counts as 0, so only isExpired
    // can lock.
    long timeToCheck = (PDBridge.getInstance().getShouldPinTempDisabled() ? 0 : timeInBackground);
    // Locks only if a PIN is set and either the background time is strictly over the expiry
    // setting or the security manager reports expiry.
    boolean shouldLockApp = (
        STAppControl.getInstance().getSecurityManager().isPinSet()
        && (
            (timeToCheck > STAppControl.getInstance().getPreferenceManager().getPinExpiredTime()) ||
            STAppControl.getInstance().getSecurityManager().isExpired()
        )
    );

    if (shouldLockApp) {
      //remove the cached password hash to lock the app
      STAppControl.getInstance().getSecurityManager().cachePinHash(null);
      onPinExpired(context);
    }
  }

  protected void onPinExpired(Context context)
  {
    //Go to pin
    Intent intent = new Intent(context, PinActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("xtraIsPopup", true);
    context.startActivity(intent);
  }
}
