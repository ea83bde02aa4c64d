/*
 * Runs one web-service request for an activity and sends the reply to subclass hooks. execute
 * checks connectivity, then either calls performTask with a DirectoryWebServiceManager bound to
 * this task or reports that there is no connection. The manager's reply comes back through
 * invocationDidFinish, which picks onSuccess, onError or an authentication-failed dialog. mState
 * moves from NEW to RUNNING, FINISHING and FINISHED, and only a rerunnable task may start again,
 * and only from FINISHED.
 */
package com.melsanex.directory.net.data;

import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.melsanex.directory.R;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.fragment.dialog.AuthenticationFailedDialog;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.DirectoryWebServiceManager;
import com.melsanex.directory.net.NetError;
import com.melsanex.directory.net.Response;
import com.melsanex.directory.net.WebServiceInvocationListener;
import com.melsanex.logger.EPOCLogger;

import java.lang.ref.SoftReference;

public abstract class NetworkTask<T extends AppCompatActivity>
    implements WebServiceInvocationListener {

  public enum State {
    NEW, RUNNING, FINISHING, FINISHED
  }

  public static final int REQUEST_CODE_NO_NETWORK = 2222;

  /**
   * Soft reference so the task does not keep the activity reachable; get() may return null once
   * the activity is collected.
   */
  private final SoftReference<T>             mActivityRef;
  /**
   * Created with this task as its listener, so every reply from this manager lands in
   * invocationDidFinish.
   */
  private final DirectoryWebServiceManager mWebService = new DirectoryWebServiceManager(this);

  private State   mState;
  private boolean mIsCanceled;
  private boolean mIsRerunnable;

  public NetworkTask(T activity, boolean runnable) {
    if (activity == null) {
      throw new IllegalArgumentException(
          "Activity passed to NetworkTask constructor must not be null!");
    }

    mActivityRef = new SoftReference<T>(activity);
    mState = State.NEW;
    mIsRerunnable = runnable;
  }

  public NetworkTask(T activity) {
    this(activity, false);
  }

  public final void execute() {
    // A one-shot task may start only from NEW; a rerunnable one from NEW or FINISHED, never while
    // RUNNING or FINISHING.
    if (mState != State.NEW && !mIsRerunnable) {
      throw new IllegalStateException("Cannot execute NetworkTask more than once!");
    } else if (mState != State.NEW && mState != State.FINISHED && mIsRerunnable) {
      throw new IllegalStateException("Cannot execute rerunnable NetworkTask before it's finished!");
    }

    if (mState == State.FINISHED) {
      // A rerun clears an earlier cancel, otherwise the new reply would be ignored too.
      mIsCanceled = false;
    }
    mState = State.RUNNING;

    boolean isConnected = DirectoryConstants.NetworkInfo.isConnected();
    try {
      if (isConnected) {
        performTask(mWebService);
      } else {
        onNoNetworkConnection();

        mState = State.FINISHED;
      }
    } catch (RuntimeException e) {
      EPOCLogger.e("Exception while running NetworkTask", e);

      mState = State.FINISHED;
      throw e;
    }
  }

  @Override
  public final void invocationDidFinish(Response response, NetError error) {
    mState = State.FINISHING;

    try {
      T activity = mActivityRef.get();
      // The reply is dropped, but the state still reaches FINISHED, when the activity is gone or
      // finishing, the task was canceled, or shouldProcess returns false; error is dereferenced,
      // so it must not be null.
      if (activity != null && !activity.isFinishing() && !mIsCanceled && shouldProcess()) {
        if (error.errorOccurred()) {
          if (error.getErrorCode() == NetError.NetErrorCode.EpocAuthFailedError) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();

            AuthenticationFailedDialog dialog = new AuthenticationFailedDialog();
            dialog.show(fragmentManager, "auth_failed_dialog");
          } else {
            onError(response, error);
          }
        } else {
          onSuccess(response);
        }
      }

      mState = State.FINISHED;
    } catch (RuntimeException e) {
      EPOCLogger.e("Exception while processing NetworkTask response", e);

      mState = State.FINISHED;
      throw e;
    }
  }

  public final void cancel() {
    // Only sets a flag read in invocationDidFinish; nothing here stops a request already started.
    mIsCanceled = true;
  }

  public final State getState() {
    return mState;
  }

  public static void showWaitingForTaskToFinishToast() {
    Context context = PDBridge.getInstance().getContext();
    Toast.makeText(context, R.string.directory_wait_operation_in_progress_toast, Toast.LENGTH_SHORT)
         .show();
  }

  protected abstract void performTask(DirectoryWebServiceManager webService);

  protected abstract void onNoNetworkConnection();

  protected abstract void onSuccess(Response response);

  protected abstract void onError(Response response, NetError error);

  protected boolean shouldProcess() {
    return true;
  }
}
