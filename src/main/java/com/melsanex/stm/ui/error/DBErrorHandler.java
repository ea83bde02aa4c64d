/*
 * Detects failures where the database is corrupt or cannot be opened and shows a throttled
 * full-screen retry dialog for them. handleError checks the code against DB_CORRUPTION_ERRORS and
 * against the throttle in shouldShowFullScreenError, then calls showRetryDialog. That method
 * builds the dialog through AlertFactory, or starts AlertActivity in a new task when the activity
 * is no longer usable. The handler registers itself as the dialog's show and dismiss listener, so
 * a static flag records whether such a dialog is on screen for all instances. Static helpers map
 * exceptions to the two corruption codes and derive the screen label used in the message and in
 * tracking.
 */
package com.melsanex.stm.ui.error;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.ui.AlertActivity;
import com.melsanex.stm.ui.MsgThreadActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STFullScreenDialog;

import java.util.Date;

public class DBErrorHandler implements ErrorHandler, DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

  /**
   * These are the codes treated as database corruption. isDBCorruptError searches this array, and
   * AlertFactory uses that check to route the text here.
   */
  private static final int[] DB_CORRUPTION_ERRORS = new int[] {
    ErrorCode.App.ERROR_CODE_DATABASE_CORRUPT,
    ErrorCode.App.ERROR_CODE_CANNOT_OPEN_DB
  };

  protected ErrorHandlerCallbacks mCallbacks;
  private STBaseFragmentActivity mActivity;
  /**
   * This is the throttle window in seconds. A second error within 10 seconds of mLastErrorShown is
   * not shown full screen by this instance.
   */
  private int mThrottleSec = 10;
  private Date mLastErrorShown = null;
  /**
   * The flag is static and volatile, so it is shared by all handler instances and visible across
   * threads. onShow sets it and onDismiss clears it.
   */
  private static volatile boolean dbErrorShowing = false;

  public DBErrorHandler(STBaseFragmentActivity activity, ErrorHandlerCallbacks callbacks) {
    mActivity = activity;
    mCallbacks = callbacks;
  }

  /**
   * Returns true only when the activity is a MsgThreadActivity or data is a Bundle, and this
   * instance has either never shown a dialog or is past the throttle window. If the last dialog
   * was shown at T ms, the cutoff is T+10000. An error at T+5000 returns false, and one at T+10001
   * returns true. Exactly T+10000 also returns false, because after() is strict.
   */
  private boolean shouldShowFullScreenError(Object data) {

    if (mActivity instanceof MsgThreadActivity ||
      (data != null && data instanceof Bundle)) {
      if (mLastErrorShown == null) {
        return true;
      } else {

        Date cutoffDate = new Date();
        cutoffDate.setTime(mLastErrorShown.getTime() + (mThrottleSec * 1000));

        Date currentDate = new Date();
        if (currentDate.after(cutoffDate)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The dialog is shown only for an active, non-finishing activity; otherwise a separate
   * AlertActivity is started. The tracking call at the end runs in both cases.
   */
  public void showRetryDialog(final int errorCode, final Object data) {
    if (mActivity != null && mActivity.isActive() && !mActivity.isFinishing()) {
      FragmentManager fm = mActivity.getSupportFragmentManager();
      STFullScreenDialog alert = AlertFactory.getFullScreenDialog(errorCode, data, mActivity);

      // The listeners are attached before show() so that onShow can set the shared showing flag.
      setDialogListeners(alert);
      alert.setPositiveButtonListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMDBErrorView, CLConstants.CLControl.TryAgainButton);
          // The callback is told about the retry first. Only for corruption codes is the messaging
          // database then rebuilt.
          getCallbacks().onAlertButton("retry", errorCode, data);
          if(isDBCorruptError(errorCode))
            STAppControl.getInstance().rebuildMessagingDatabase();
        }
      });

      // The time is recorded for the throttle only when the dialog is actually shown from this
      // activity.
      mLastErrorShown = new Date();
      alert.show(fm, "Error message");
    }
    else { // activity is gone, show the error from a new task instead

      EPOCLogger.d ("Warning! Attempting to handle error when activity is destroyed.");
      Context context = STAppControl.getInstance().getContext();
      // Only the error code is passed to AlertActivity; data is not. Android requires
      // FLAG_ACTIVITY_NEW_TASK when the starting context is not an Activity.
      final Intent it = new Intent(context, AlertActivity.class);
      it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      it.putExtra("errorCode", errorCode);
      context.startActivity(it);
    }

    // mActivity may be null here, and errorLocation tolerates a null context.
    STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMDBErrorView, errorLocation(data, mActivity), "Location");
  }

  @Override
  public boolean handleError(STError error, Object data) {
    int errorcode = error.getCode();

    boolean errorHandled = false;

    if (isDBCorruptError(errorcode) && shouldShowFullScreenError(data)) {
      if(!isDbErrorShowing()) {
        // Show error dialog
        showRetryDialog(errorcode, data);
      }
      errorHandled = true;
    }

    return errorHandled;
  }

  @Override
  public ErrorHandlerCallbacks getCallbacks() {
    return mCallbacks;
  }

  public static boolean isDBCorruptError(int errorCode) {
    boolean isCorruptError = false;

    for (int e : DB_CORRUPTION_ERRORS) {
      if (e == errorCode){
        isCorruptError = true;
        break;
      }
    }

    return isCorruptError;
  }

  /**
   * Checks the Android and SQLCipher exception types first, then an exact, case-insensitive match
   * on the cause's message. If nothing matched and e is an EPOCException wrapping another
   * exception, it recurses into the wrapped exception. For example, an EPOCException wrapping
   * SQLiteCantOpenDatabaseException yields ERROR_CODE_CANNOT_OPEN_DB after one recursion. e must
   * be non-null.
   */
  public static int errorCodeForDBException(Throwable e) {
    int errorCode = ErrorCode.App.ERROR_CODE_NONE;
    if (e instanceof SQLiteCantOpenDatabaseException) errorCode = ErrorCode.App.ERROR_CODE_CANNOT_OPEN_DB;
    else if (e instanceof SQLiteDatabaseCorruptException) errorCode = ErrorCode.App.ERROR_CODE_DATABASE_CORRUPT;
    else if (e instanceof net.sqlcipher.database.SQLiteDatabaseCorruptException) errorCode = ErrorCode.App.ERROR_CODE_DATABASE_CORRUPT;
    else if (e.getCause() != null && e.getCause().getMessage() != null) {
      EPOCLogger.d("e.getCause().getMessage(): " + e.getCause().getMessage());
      if (e.getCause().getMessage().equalsIgnoreCase("file is encrypted or is not a database")) errorCode = ErrorCode.App.ERROR_CODE_CANNOT_OPEN_DB;
    }
    // fall back to the wrapped exception when nothing matched
    if (errorCode == ErrorCode.App.ERROR_CODE_NONE && e instanceof EPOCException && ((EPOCException)e).getRealException() != null) errorCode = errorCodeForDBException(((EPOCException)e).getRealException());
    return errorCode;
  }

  /**
   * Applies the same checks in the same order as errorCodeForDBException, so it returns true
   * exactly when that method returns one of the two corruption codes.
   */
  public static boolean isDBCorruptionException(Throwable e) {
    boolean isDBCorruptException = false;

    if (e instanceof SQLiteCantOpenDatabaseException) isDBCorruptException = true;
    else if (e instanceof SQLiteDatabaseCorruptException) isDBCorruptException = true;
    else if (e instanceof net.sqlcipher.database.SQLiteDatabaseCorruptException) isDBCorruptException = true;
    else if (e.getCause() != null && e.getCause().getMessage() != null) {
      EPOCLogger.d("e.getCause().getMessage(): " + e.getCause().getMessage());
      if (e.getCause().getMessage().equalsIgnoreCase("file is encrypted or is not a database")) isDBCorruptException = true;
    }
    if (!isDBCorruptException && e instanceof EPOCException && ((EPOCException)e).getRealException() != null) isDBCorruptException = isDBCorruptionException(((EPOCException)e).getRealException());

    return isDBCorruptException;
  }

  /**
   * Fills db_corruption_error with a screen label. The label is "this screen" by default, the
   * current screen name for a MsgThreadActivity, or the Bundle's "text" entry. context must be
   * non-null, because it is read on the first line.
   */
  public static String getDBErrorText(int errorCode, Object data, Context context) {
    String feature = context.getResources().getString(R.string.db_corruption_error, "this screen");

    // text - user-friendly label for screen that caused error
    String errorText = "";
    if(context != null && context instanceof MsgThreadActivity) {
      errorText = ((MsgThreadActivity)context).currentScreenName();
      feature = context.getResources().getString(R.string.db_corruption_error, errorText);
    } else if (data != null && data instanceof Bundle) {
      errorText = ((Bundle)data).getString("text");
      feature = context.getResources().getString(R.string.db_corruption_error, errorText);
    }

    return feature;
  }

  /**
   * Uses the same label sources as getDBErrorText, but returns null when neither applies. It also
   * strips the first "this" plus a whitespace character from the Bundle text, so "this
   * conversation" becomes "conversation". A Bundle without a "text" entry fails at replaceFirst.
   */
  public static String errorLocation(Object data, Context context) {
    String errorText = null;

    if(context != null && context instanceof MsgThreadActivity) {
      errorText = ((MsgThreadActivity)context).currentScreenName();
    } else if (data != null && data instanceof Bundle) {
      errorText = ((Bundle)data).getString("text");
      errorText = errorText.replaceFirst("this\\s", "");
    }

    return errorText;
  }

  public static boolean isDbErrorShowing() {
    return dbErrorShowing;
  }

  /**
   * A null dialog is ignored, so no listener is attached and the showing flag will not change for
   * it.
   */
  private void setDialogListeners(STFullScreenDialog dialog){
      if(dialog != null) {
          dialog.setOnShowListener(this);
          dialog.setOnDismissListener(this);
      }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    setDbErrorShowing(false);
  }

  @Override
  public void onShow(DialogInterface dialog) {
    setDbErrorShowing(true);
  }

  /**
   * The method is public and static, so code outside a dialog's lifecycle can also reset the
   * shared flag.
   */
  public static void setDbErrorShowing(boolean dbErrorShowing) {
      DBErrorHandler.dbErrorShowing = dbErrorShowing;
  }
}
