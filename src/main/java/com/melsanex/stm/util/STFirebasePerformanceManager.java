/*
 * Wraps Firebase Performance traces keyed by workflow name. startTracing creates and starts a
 * trace and stores it in a static map, addAttributes puts string attributes on the stored trace,
 * and stopTracing stops it and removes it from the map. All three do nothing while the
 * "ATEXT_PERFORMANCE_EVENTS_LOGIN" toggle is off, so a trace started while it was on stays in the
 * map if the toggle turns off before stopTracing. The enums supply the strings used as trace names
 * and as attribute keys and values.
 */
package com.melsanex.stm.util;

import com.melsanex.stm.application.STAppControl;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.HashMap;
import java.util.Map;

/*
* class to wrap all firebase performance events
* */

public class STFirebasePerformanceManager {
    //Workflow Keys
    public enum STWorkflowKey {
        STWorkflowKeyLogin_ExternalUser("Login_ExternalUser"),
        STWorkflowKeyLogin_athenaNet("Login_athenaNet"),
        STWorkflowKeyApp_Launch("App_Launch"),
        STWorkflowKeyAppLaunch_PIN("AppLaunch_PIN");

        /**
         * Returned by toString and used as the Firebase trace name.
         */
        private String stringValue;
        private STWorkflowKey(String toString) {
            stringValue = toString;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    //Custom Attributes
    public enum STCustomAttributeKey {
        STCustomAttributeKeyLaunchType("LaunchType"),
        STCustomAttributeKeyLoggedIn("LoggedIn"),
        STCustomAttributeKeyIsPinEnabled("IsPinEnabled"),
        STCustomAttributeKeyIsPaginationEnabled("IsPaginationEnabled");

        /**
         * Returned by toString and used as the attribute key on a trace.
         */
        private String stringValue;
        private STCustomAttributeKey(String toString) {
            stringValue = toString;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    public enum STCustomAttributeValue {
        STCustomAttributeValueBackToForeground("BackToForeground"),
        STCustomAttributeValueSoftKill("SoftKill"),
        STCustomAttributeValueYes("YES"),
        STCustomAttributeValueNo("NO");


        /**
         * Returned by toString and used as the attribute value on a trace.
         */
        private String stringValue;
        private STCustomAttributeValue(String toString) {
            stringValue = toString;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }


    /**
     * Maps a workflow string to its running Trace; static, so it holds one trace per workflow name
     * for the whole process.
     */
    private static HashMap mWorkflowMap = new HashMap();

    public static Trace startTracing(STWorkflowKey workflowKey, boolean replaceExistingTrace) {
        if (STAppControl.getInstance().isToggleOn("ATEXT_PERFORMANCE_EVENTS_LOGIN")) {
            String aWorkflow = workflowKey.toString();
            // An existing trace is kept and null is returned unless replaceExistingTrace is true;
            // replacing overwrites the map entry without stopping the earlier trace.
            if (!mWorkflowMap.containsKey(aWorkflow) || replaceExistingTrace) {
                Trace trace = FirebasePerformance.getInstance().newTrace(aWorkflow);
                mWorkflowMap.put(aWorkflow, trace);
                trace.start();
                return trace;
            }
        }

        return null;
    }

    public static void stopTracing(STWorkflowKey workflowKey) {

        if (STAppControl.getInstance().isToggleOn("ATEXT_PERFORMANCE_EVENTS_LOGIN")) {
            String aWorkflow = workflowKey.toString();
            Trace trace = (Trace) mWorkflowMap.get(aWorkflow);
            // Stopping a workflow with no stored trace does nothing; after removal, the next
            // startTracing creates a new trace.
            if (trace != null) {
                trace.stop();
                mWorkflowMap.remove(aWorkflow);
            }
        }

    }

    public static void addAttributes(STWorkflowKey workflowKey, Map<STCustomAttributeKey, STCustomAttributeValue> attributesMap) {
        if (STAppControl.getInstance().isToggleOn("ATEXT_PERFORMANCE_EVENTS_LOGIN")) {
            String aWorkflow = workflowKey.toString();
            Trace trace = (Trace) mWorkflowMap.get(aWorkflow);
            if (trace != null) {
                // Attributes go only onto a trace already in the map, and each key and value is
                // stored as its enum string.
                for (Map.Entry<STCustomAttributeKey, STCustomAttributeValue> entry : attributesMap.entrySet())
                    trace.putAttribute(entry.getKey().toString(), entry.getValue().toString());
            }
        }
    }

}
