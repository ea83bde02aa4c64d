/*
 * Application subclass that sets up process-wide services at start and serves the React Native
 * host. onCreate loads native libraries, initialises Firebase and logging, then runs the base
 * class setup, crash reporting when an ID is configured, analytics setup through STMUtil, the
 * provider directory, a launch trace for an authenticated user, and a tracked event if the
 * previous run crashed. createAppControl hands the base class an STAppControl, and
 * getReactNativeHost returns one host built with a fixed package list and the index entry module.
 */
package com.melsanex.stm.application;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.melsanex.epocbase.EPOCBaseAppControl;
import com.melsanex.epocbase.EPOCBaseApplication;
import com.melsanex.epocutil.EPOCConfigureLog4J;
import com.melsanex.stm.epoccrash.HockeyAppCrashManagerListener;
import com.melsanex.stm.reactmodule.STAppPackage;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STFirebasePerformanceManager;
import com.melsanex.stm.util.STMUtil;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.metrics.Trace;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;
import com.swmansion.rnscreens.RNScreensPackage;
import com.th3rdwave.safeareacontext.SafeAreaContextPackage;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import net.hockeyapp.android.CrashManager;

/**
 * This class is used to initialize the application's global state variables like the
 * android context object. Mostly use to initialize is not many variables.
 */
public class STApplication extends EPOCBaseApplication implements ReactApplication {

    private static final String LOGTAG = "EPOCSTM";

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, the host does not connect to a development server and
            // uses the JavaScript bundle packaged with the app.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Arrays.asList gives a fixed-size list, so packages cannot be appended to it later.
            @SuppressWarnings("UnnecessaryLocalVariable")
            List<ReactPackage> packages = Arrays.asList(
                    new MainReactPackage(),
                    new RNGestureHandlerPackage(),
                    new RNDeviceInfo(),
                    new SafeAreaContextPackage(),
                    new STAppPackage(),
                    new RNScreensPackage()
            );

            return packages;
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    protected EPOCBaseAppControl createAppControl() {
        return new STAppControl(this);
    }

    @Override
    public void onCreate() {
        // Native library loading comes first, ahead of anything that may need React Native's
        // native code; FirebaseApp is initialised before Crashlytics and performance traces are
        // used further down.
        SoLoader.init(this, false);
        FirebaseApp.initializeApp(this);
        EPOCConfigureLog4J.configure(this,LOGTAG);
        super.onCreate();

        String appCrashID = getAppCrashID();

        // A null crash ID from getAppCrashID skips crash manager setup entirely.
        if (appCrashID != null) {
            CrashManager.initialize(this, appCrashID,
                    HockeyAppCrashManagerListener.getInstance());
            CrashManager
                    .execute(this, HockeyAppCrashManagerListener.getInstance());
        }

        STMUtil.intializeAmplitudeSDK(this,this);
        STAppControl.getInstance().initializeProviderDirectory();
        /**
         * soft kill logic
         * to start the service process traces
         */

        startTracing();

        // Asks Crashlytics whether the previous run ended in a crash; if so, an event carrying the
        // current local time to the minute in MM/dd/yyyy HH:mm form is sent through STMUtil.
        boolean didCrashOnLastLoad = FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution();
        if (didCrashOnLastLoad) {
            SimpleDateFormat dateformat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            String strDate = dateformat.format(Calendar.getInstance().getTime());
            HashMap<String, Object> eventMap = new HashMap<String, Object>();
            eventMap.put("crashDate", strDate);
            STMUtil.trackAmplitudeEvent("MainCrashevent:Crashlog", eventMap);
        }
    }


    /**
     * Soft kill:
     * For process where process remains in memory:  These are processes which start where they left off.  On Android,
     * this is the case when going to the recent applications, and swiping up on athenaText.   A Soft kill is a transaction where we
     * cannot start where we left off.
     */
    private void startTracing(){
        Log.i("******TRACE*****", "AppLaunch after SoftKill");
        // A trace starts only when a current user exists and is authenticated; the launch type
        // attribute marks it as a soft-kill launch and is skipped when startTracing returns null.
        if(STUser.getCurrentUser() != null && STUser.getCurrentUser().authenticated()){
            Log.i("******TRACE*****", "AppLaunch after SoftKill tracing started");
            Trace trace = STFirebasePerformanceManager.startTracing(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyApp_Launch, false);
            if(trace != null)
                trace.putAttribute(STFirebasePerformanceManager.STCustomAttributeKey.STCustomAttributeKeyLaunchType.toString(), STFirebasePerformanceManager.STCustomAttributeValue.STCustomAttributeValueSoftKill.toString());

        }
    }



    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed right after the base context is attached, before onCreate, so
        // classes in secondary dex files can load.
        MultiDex.install(this);
    }

    @Override
    protected String getAppCrashID(){
        // Reads the crash reporting ID through STMUtil.getUrl; a null result makes onCreate skip
        // crash reporting.
        return STMUtil.getUrl(STMUtil.URL_HOCKEY_APP_ID);
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
