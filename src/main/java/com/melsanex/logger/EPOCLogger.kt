/*
 * Sends log calls to Android's logcat and to an optional listener. Every public v/d/i/w/e overload
 * funnels into printLog with a level constant, a tag and an optional throwable. The tag is either
 * the fixed TAG or one derived from a source object. The shouldLog flag is held process-wide in
 * this singleton and gates only logcat output; the listener is still notified when it is off.
 */
package com.melsanex.logger

import android.util.Log
import kotlin.jvm.JvmStatic

object EPOCLogger {

    private const val TAG = "Melsanex"

    /**
     * Starts true, so logcat output happens until init(false) or disableProductionLogging() runs;
     * both write this same flag.
     */
    private var shouldLog = true

    @JvmStatic
    var listener: LogListener? = null

    @JvmStatic
    fun init(shouldLog: Boolean) {
        EPOCLogger.shouldLog = shouldLog
    }

    @JvmStatic
    fun v(message: String) {
        printLog(Log.VERBOSE, message, TAG, null)
    }

    @JvmStatic
    fun v(message: String, tr: Throwable) {
        printLog(Log.VERBOSE, message, TAG, tr)
    }

    @JvmStatic
    fun d(message: String) {
        printLog(Log.DEBUG, message, TAG, null)
    }

    @JvmStatic
    fun d(message: String, tr: Throwable) {
        printLog(Log.DEBUG, message, TAG, tr)
    }

    @JvmStatic
    fun i(message: String) {
        printLog(Log.INFO, message, TAG, null)
    }

    @JvmStatic
    fun i(message: String, tr: Throwable) {
        printLog(Log.INFO, message, TAG, tr)
    }

    @JvmStatic
    fun w(message: String) {
        printLog(Log.WARN, message, TAG, null)
    }

    @JvmStatic
    fun w(message: String, tr: Throwable) {
        printLog(Log.WARN, message, TAG, tr)
    }

    @JvmStatic
    fun e(message: String) {
        printLog(Log.ERROR, message, TAG, null)
    }

    @JvmStatic
    fun e(message: String, tr: Throwable) {
        printLog(Log.ERROR, message, TAG, tr)
    }

    @JvmStatic
    fun e(tr: Throwable) {
        // Passes an empty message, so the logcat entry starts with an empty line followed by the
        // stack trace.
        e("", tr)
    }

    /** Optional logging functions that document the source of the log entry */
    @JvmStatic
    fun v(src: Any, message: String) {
        printLog(Log.VERBOSE, message, getSourceString(src), null)
    }

    @JvmStatic
    fun d(src: Any, message: String) {
        printLog(Log.DEBUG, message, getSourceString(src), null)
    }

    @JvmStatic
    fun i(src: Any, message: String) {
        printLog(Log.INFO, message, getSourceString(src), null)
    }

    @JvmStatic
    fun w(src: Any, message: String) {
        printLog(Log.WARN, message, getSourceString(src), null)
    }

    @JvmStatic
    fun e(src: Any, message: String) {
        printLog(Log.ERROR, message, getSourceString(src), null)
    }

    @JvmStatic
    fun v(src: Any, message: String, tr: Throwable) {
        printLog(Log.VERBOSE, message, getSourceString(src), tr)
    }

    @JvmStatic
    fun d(src: Any, message: String, tr: Throwable) {
        printLog(Log.DEBUG, message, getSourceString(src), tr)
    }

    @JvmStatic
    fun i(src: Any, message: String, tr: Throwable) {
        printLog(Log.INFO, message, getSourceString(src), tr)
    }

    @JvmStatic
    fun w(src: Any, message: String, tr: Throwable) {
        printLog(Log.WARN, message, getSourceString(src), tr)
    }

    @JvmStatic
    fun e(src: Any, message: String, tr: Throwable) {
        printLog(Log.ERROR, message, getSourceString(src), tr)
    }

    /**
     * With a throwable, the listener gets only tr and never the message or tag; without one, it
     * gets the tag and message. A null message with no throwable produces no output at all.
     */
    private fun printLog(logLevel: Int, message: String?, tag: String, tr: Throwable?) {
        if (tr == null) {
            if (shouldLog && message != null) {
                Log.println(logLevel, tag, message)
            }
            if (message != null) {
                listener?.log(tag, message)
            }
        } else {
            if (shouldLog) {
                // Message and stack trace share one entry, split by a newline; a null message
                // would appear as the text null.
                Log.println(logLevel, tag, "$message\n${Log.getStackTraceString(tr)}")
            }
            listener?.log(tr)
        }
    }

    /**
     * The result becomes the log tag. A Class gives its simple name plus a separator, so
     * MainActivity::class.java yields "MainActivity - ", while any other object gives its
     * toString().
     */
    private fun getSourceString(src: Any): String {
        return when (src) {
            is Class<*> -> "${src.simpleName} - "
            else -> src.toString()
        }
    }

    @JvmStatic
    fun disableProductionLogging() {
        // Same effect as init(false); only init(true) turns logcat output back on.
        shouldLog = false
    }
}
