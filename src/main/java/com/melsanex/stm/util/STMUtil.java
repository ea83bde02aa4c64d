/*
 * Static helpers used across the app: environment configuration lookup, analytics and crash
 * breadcrumbs, date, phone and email formatting, rich-text builders for message bodies, drug
 * links, legal text and support text, device helpers, and a support email with diagnostics.
 * Configuration values come from string resources whose names are built from an environment
 * prefix, and several URLs are cached in static fields until clearUrlCache runs. Many helpers
 * reach the app context through STAppControl. The support click spans and formatPluralString
 * instead read the static cxt, which only getTermsString and getClickableSupportString assign, so
 * one of those must run first. Message segments flow through getCharSequenceBody into
 * getLinkForDrug, whose spans start intents, fall back to dialogs or toasts, and report clicks to
 * the tracker.
 */
package com.melsanex.stm.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amplitude.api.Amplitude;
import com.melsanex.cl.CLConstants.CLControl;
import com.melsanex.cl.CLConstants.CLView;
import com.melsanex.epocbase.EPOCBaseNetwork;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STDrug;
import com.melsanex.stm.data.model.STMessageSegment;
import com.melsanex.stm.data.prefs.STPreferences;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.TermsAndPolicyActivity;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.fragment.STBaseFragment;
import com.melsanex.stm.user.STUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STMUtil {

    /**
     * Environment names, compared against the debug environment preference and the build_type
     * string resource. They also serve as prefixes of resource names, so "stg" leads getUrl to
     * look up strings such as stg_proxy_service_url; DEBUG_ENV_NOTSET means no preference was
     * chosen.
     */
    public static final String DEBUG_ENV_NOTSET = "notset";
    public static final String DEBUG_ENV_DMA = "dma";
    public static final String DEBUG_ENV_PROD = "prod";
    public static final String DEBUG_ENV_STG = "stg";
    public static final String DEBUG_ENV_QA = "qma";

    public static final String DIALOG_TITLE = "dialogTitle";
    public static final String DIALOG_TEXT = "dialogText";
    public static final String DIALOG_TAG = "dialogTag";
    public static final String DIALOG_POSITIVE_BUTTON = "dialogPositiveButton";

    /**
     * Return values of getKillSwitchStatus. SOURCE retention drops the annotation at compile time,
     * so callers see plain ints: 1 none, 2 remind, 3 kill.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface KillSwitchStatus {
        int KILL = 3;
        int NONE = 1;
        int REMIND = 2;
    }

    /**
     * Patterns for formatSimpleDate, which formats with Locale.US, so weekday and month names from
     * DATE_FORMAT_EEE and DATE_FORMAT_EEE_MMM_DD stay in English.
     */
    public static final String DATE_FORMAT_MM_DD_YYYY = "MM-dd-yyyy";
    public static final String DATE_FORMAT_MM_DD_YYYY_SLASH = "MM/dd/yyyy";
    public static final String DATE_FORMAT_MMDDYYYY_HH_MM_SS_SSS = "MMddyyyy HH:mm:ss:SSS";
    public static final String DATE_FORMAT_EEE = "EEE";
    public static final String DATE_FORMAT_EEE_MMM_DD = "EEE, MMM dd";

    /**
     * Time units as int milliseconds: a minute is 60,000 and an hour 3,600,000. isSameWeek
     * multiplies the hour by 168 to get 604,800,000, which still fits in an int.
     */
    public static final int MINUTE_IN_MILLISECONDS = 60 * 1000;
    public static final int HOUR_IN_MINUTES = 60;
    public static final int HOUR_IN_MILLISECONDS = HOUR_IN_MINUTES * MINUTE_IN_MILLISECONDS;
    public static final int SECOND_IN_MILLISECONDS = 1 * 1000;
    public static final int IMMEDIATE_VALUE_IN_MILLIS = 5000;

    public static final int MAX_PHONE_DIGITS = 15;

    public static final int PIN_SAVED_DELAY = 2000;

    public static final int MV_MENU_NEXT = 1;
    public static final int MV_MENU_SKIP = 2;
    public static final int MV_MENU_CONFIRM = 4;

    public static final String NAME_SEPERATOR = ", ";
    public static final String SELF_TITLE = "me";

    public static final String SM_DEFAULT_NEXT_DELTA_BASIS_DATE = "1970-01-01T00:00:00.000+0000";
    public static final int LONG_POLL_TIMEOUT = 60 * 1000;

    public static final String USER_TYPE_ATHENA_NET = "athenaNet";

    public static final String JSON_ATEXT_APP_UPGRADE = "atext_app_upgrade";
    public static final String JSON_ATEXT_AUTHENTICATION_PIN_ANDROID = "atext_authentication_pin_android";

    public static final String GCM_MESSAGE_ID = "messageId";
    public static final String GCM_COLLEAGUE_USER_ID = "colleagueUserId";
    public static final String GCM_BADGE_KEY = "badge";
    public static final String GCM_SOUND_KEY = "sound";
    public static final String GCM_ALERT_KEY = "alert";
    public static final String GCM_THREAD_ID = "threadId";
    public static final String GCM_TARGET_KEY = "target";
    public static final String GCM_PAYLOAD_KEY = "epocPayload";
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String GCM_FORWARD_NOTIF = "gcmForwardNotication";

    public static final String COLLEAGUE_FILTER_FLAGS = "xtraColleagueFilterFlags";
    public static final String COLLEAGUE_ID = "xtraColleagueId";

    public static final String COLLEAGUE_SHOW_FILTER_WIDGET = "xtraColleagueShowFilterWidget";
    public static final String COLLEAGUE_AVAILABLE_ONLY = "xtraColleagueAvailableOnly";
    public static final String DEVICE_ID_NOTIF = "devideIdResponse";
    public static final String GROUP_ID = "xtraGroupId";
    public static final String WHERE_CLAUSE = "xtraWhereClause";

    public static final String SHOW_DIALOG_BROADCAST = "showDialogBroadcast";
    public static final String GROUP_ALREADY_EXIST = "groupAlReadyExist";

    public static final String COLLEAGUE_BLOCK_UNBLOCK_UPDATER = "colleagueBlockUnblockUpdater";
    public static final String COLLEAGUE_ID_ARRAY = "xtraColleagueIdArray";
    public static final String COLLEAGUE_ID_LIST = "xtraColleagueIdList";
    public static final String COLLEAGUE_DATA_REFRESH = "colleagueDataRefresh";
    public static final String COLLEAGUE_SHOW_SUGGESTIONS = "xtraColleagueShowSuggestedColleagues";

    public static final String GROUP_DATA_REFRESH = "groupeDataRefresh";
    public static final String INITIAL_SYNC_COMPLETE = "InitialSyncComplete";
    public static final String MESSAGE_THREAD_DATA_REFRESH = "messageThreadDataRefresh";

    public static final String QUICK_TEXT_DATA_REFRESH = "quickTextDataRefresh";
    public static final String MESSAGE_PROGRESS_UPDATE = "messageProgressUpdate";

    public static final String MSG_THREAD_ID = "xtraMmsgThreadId";

    public static final String GROUP_RENAMED = "groupRenamed";
    public static final String GROUP_CREATED = "groupCreated";
    public static final String GROUP_DELETED = "groupDeleted";
    public static final String GROUP_UPDATED = "groupUpdated";
    public static final String DOUBLE_ARROW_UNICODE = " » ";

    public static final String EXTRA_LNAME = "xtraLName";
    public static final String EXTRA_FNAME = "xtraFName";
    public static final String EXTRA_EMAIL = "xtraEmail";
    public static final String EXTRA_PASSWORD = "xtraPassword";
    public static final String EXTRA_ZIP = "xtraZip";
    public static final String EXTRA_YEAR = "xtraYear";
    public static final String EXTRA_SPEC = "xtraSpecialty";
    public static final String EXTRA_MED_SCHOOL = "xtraMedSchool";
    public static final String EXTRA_MED_SCHOOL_ID = "xtraMedSchoolId";
    public static final String EXTRA_DOB = "xtraDob";

    public static final String EXTRA_SUCCESS = "xtraSuccess";
    public static final String EXTRA_SPECIALTY_ID = "xtraSpecialtyId";
    public static final String EXTRA_SPECIALTY_NAME = "xtraSpecialtyName";
    public static final String EXTRA_GROUP_ID = "xtraGroupId";
    public static final String EXTRA_LOCATION_ID = "xtraLocationId";
    public static final String EXTRA_OCCUPATION_ID = "xtraOccupationId";
    public static final String EXTRA_IS_POPUP = "xtraIsPopup";
    public static final String EXTRA_IS_RELOGIN = "xtraIsRelogin";
    public static final String EXTRA_IS_VALID = "xtraIsValid";
    public static final String EXTRA_SPECID = "xtraSpecialtyId";

    public static final String EXTRA_DEVICEID_SUCCESS = "DeviceIdSuccess";
    public static final String EXTRA_DEVICEID_FAILS = "DeviceIdFail";

    public static final int NOTIF_COLL_ID = 874562359;
    public static final int NOTIF_NEW_ID = 231414335;
    public static final int NOTIF_ADD_ID = 315435214;
    public static final int NOTIF_SUGGESTION_ID = 62951413;
    public static final int NOTIF_OVERFLOW = 5;
    public static final String NOTIF_ID = "notificationId";
    public static final String NOTIF_TYPE_ADD = "STM_addedToThread";
    public static final String NOTIF_TYPE_COLL = "STM_colleague";
    public static final String NOTIF_TYPE_COLL_REQUEST = "STM_colleagueRequest";
    public static final String NOTIF_TYPE_MSG = "STM_message";
    public static final String NOTIF_TYPE_NEW = "STM_newMessage";
    public static final String NOTIF_TYPE_NEW_CE_COLL = "STM_newCommunityEnterpriseColleague";
    public static final String NOTIF_TYPE_RESET = "STM_resetUnread";
    public static final String NOTIF_TYPE_SUGGESTION = "STM_suggestion";
    public static final String NOTIF_COLLROOT_FRAG = "xtra_notif_target_collroot_frag";
    public static final String NOTIF_TARGET_ACT = "xtra_notif_target_act";
    public static final String NOTIF_MSGROOT_ACT = "xtra_notif_target_msgroot";
    public static final String NOTIF_LOGIN_ACT = "xtra_notif_target_login_act";
    public static final String NOTIF_COLLDETAIL_ACT = "xtra_notif_target_colleaguedetail";
    public static final String NOTIF_CONV_ACT = "xtra_notif_target_conversation";
    public static final String NOTIF_SUGGESTIONS_ACT = "xtra_notif_target_suggestions_act";
    public static final String NOTIF_SUGGESTIONS_FRAG = "xtra_notif_target_suggestions_frag";
    public static final String NOTIF_SSO_LOGIN_FRAG = "xtra_notif_target_sso_login_frag";
    public static final String NOTIF_INVITE_FRAG = "xtra_notif_target_invite_frag";
    public static final String NOTIF_TARGET_FRAG = "xtra_notif_target_frag";
    public static final String NOTIF_TARGET_SCREEN = "xtra_notif_target_screen";

    public static final String NOTIF_FROM_FLAG = "fromNotifsFlag";

    public static final String TOKEN = "token";
    public static final String CLOSE_SUGGESTIONS_FRAG = "closeSuggestionsFragment";
    public static final String ATHENA_NET_TYPE_EXPIRED_PASSWORD = "athenaNetPasswordExpired";
    public static final String ATHENA_NET_TYPE_CREATE_PASSWORD = "athenaNetCreatePassword";
    public static final String ATHENA_NET_TYPE_RESET_PASSWORD = "athenaNetResetPassword";

    public static final String ATHENA_NET_PASSWORD_TYPE = "athenaNetPasswordType";
    public static final String ATHENA_NET_PASSWORD_RESET_ID = "passwordResetId";

    public static final String ATHENA_NET_CHANGE_PASSWORD = "athenaNetChangePaassword";
    public static final String ATHENA_NET_RESET_PASSWORD = "athenaNetResetPassword";

    public static final String PROFILE_PHOTO_FILE_NAME = "photo_melsanex.jpg";
    /**
     * Opaque ARGB color for drug links and linkified URLs in message bodies. The isMyMsg overload
     * of getLinkForDrug draws own-message drug links white instead.
     */
    private static final int HYPERLINK_COLOR = 0xFF66B4CC;

    public static final String ALERT_NOESSENTIAL_APP_TAG = "STMUtil.ALERT_NOESSENTIAL_APP_TAG";


    /**
     * Cached by getUrl on the first request for URL_HOCKEY_APP_ID. clearUrlCache does not reset
     * this field, so it keeps its first value for the life of the process.
     */
    private static String HOCKEY_APP_ID = null;
    /**
     * Cached by getUrl for URL_TOC and reset by clearUrlCache, like the URL caches declared
     * further down.
     */
    private static String EPOC_TOC_URL = null;
    /**
     * Type code for getUrl; it sits between URL_BAA (9) and URL_ATHENAHEALTH (11), keeping every
     * switch label distinct.
     */
    public final static int URL_HOCKEY_APP_ID = 10;

    /**
     * Application context held statically for EmailClickableSpan, PhoneClickableSpan and
     * formatPluralString. It stays null until getTermsString or getClickableSupportString stores
     * the application context.
     */
    private static Context cxt = null;
    /**
     * Alternating pause and vibrate durations in ms for vibrateWithPattern. getVibrationPattern
     * returns this same array, so a caller that writes into it changes it for every later caller.
     */
    private static final long[] VIBRATION_PATTERN = new long[]{0, 100, 200, 200};

    /**
     * Span for the support email text: it draws in the button color without underline and opens an
     * email composer addressed to the support address. It reads the static cxt, so it works only
     * after cxt has been set.
     */
    static class EmailClickableSpan extends ClickableSpan {

        public void updateDrawState(TextPaint ds) {
            ds.setColor(cxt.getResources().getColor(R.color.button_colors));
            ds.setUnderlineText(false);
        }

        public void onClick(View widget) {
            EPOCLogger.d("REGISTER", "The email was clicked");
            String[] emailAddr = {cxt.getResources().getString(R.string.support_email)};
            Intent email = new Intent(Intent.ACTION_SEND);
            // The activity is started from the application context, which Android allows only with
            // FLAG_ACTIVITY_NEW_TASK.
            email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            email.setType("message/rfc822");
            email.putExtra(Intent.EXTRA_EMAIL, emailAddr);

            // Any exception, such as no app handling message/rfc822, is logged and reported with a
            // long toast instead of ending the click with a crash.
            try {
                cxt.getApplicationContext().startActivity(email);
            } catch (Exception e) {
                EPOCLogger.e("Issue sending email", e);
                Toast.makeText(cxt, cxt.getApplicationContext().getResources().getString(R.string.email_not_supported), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Span for the support phone number, styled like the email span. A click hands the static
     * application context to dialSupport, so on failure the user gets the toast path rather than a
     * dialog.
     */
    static class PhoneClickableSpan extends ClickableSpan {

        public void updateDrawState(TextPaint ds) {
            ds.setColor(cxt.getResources().getColor(R.color.button_colors));
            ds.setUnderlineText(false);
        }

        public void onClick(View widget) {
            STMUtil.dialSupport(cxt);
        }
    }

    /**
     * Resolves the base URL of the aNet service from its own debug environment preference. Custom
     * and named environments are cached in ANET_SERVICE_URL, while Default is reassigned on every
     * call. Example: preference "qma" with nothing cached looks up the string resource
     * anet_qma_url.
     */
    public static String getAthenaNetUrl() {
        final Context context = STAppControl.getInstance().getContext();
        Resources resources = context.getResources();
        String anetEnv = STAppControl.getInstance().getPreferenceManager().getANetDebugEnv();
        EPOCLogger.d("======================== aNet env type is: " + anetEnv);
        // An unset preference is treated as Default.
        if (anetEnv.equals(STMUtil.DEBUG_ENV_NOTSET))
            anetEnv = "Default";
        if (anetEnv.equalsIgnoreCase("Default")) {
            // Default overwrites the cache on every call, so switching back to Default takes
            // effect at once. Switching between other environments needs clearUrlCache first, or
            // the old cached URL is returned.
            ANET_SERVICE_URL = "";
        } else if (anetEnv.startsWith("Custom")) {
            // Any value starting with Custom reads the URL typed into preferences, once per cache
            // lifetime.
            if (ANET_SERVICE_URL == null) {
                ANET_SERVICE_URL = STAppControl.getInstance().getPreferenceManager().getANetDebugEnvCustomURL();
            }
        } else {
            if (ANET_SERVICE_URL == null) {
                // getIdentifier returns 0 for a missing resource and getString then throws
                // Resources.NotFoundException, so each selectable environment needs a matching
                // anet_<env>_url string.
                ANET_SERVICE_URL = resources.getString(resources.getIdentifier("anet_" + anetEnv + "_url", "string", context.getPackageName()));
            }
        }
        EPOCLogger.d("======================== athenaNet URL is: " + ANET_SERVICE_URL);
        return ANET_SERVICE_URL;
    }

    /**
     * Returns the URL or identifier for a URL_* type code. The environment is the debug preference
     * when the server_selection resource parses as true and a preference is set; otherwise it is
     * the build_type resource. That environment prefixes the resource name looked up. Several
     * types are cached in static fields until clearUrlCache. URL_AUTH and URL_NOTIF are rebuilt
     * from URL_BASE on every call, and a code without a case, such as URL_ECOM_REG, returns null.
     */
    public static String getUrl(int type) {
        final Context context = STAppControl.getInstance().getContext();
        Resources resources = context.getResources();
        String buildType = null;
        String preferenceEnv = null;
        String retUrl = null;
        // Boolean.parseBoolean is true only for the text true, ignoring case, so any other value
        // disables environment switching.
        boolean isEnableServerSelection = Boolean
                .parseBoolean(resources.getString(resources.getIdentifier("server_selection", "string", context.getPackageName())));
        String env;
        buildType = resources.getString(resources.getIdentifier("build_type", "string", context.getPackageName()));
        // The assignment inside the condition runs only when server selection is enabled, so
        // preferenceEnv stays null otherwise.
        if (isEnableServerSelection && !(preferenceEnv = STAppControl.getInstance().getPreferenceManager().getDebugEnv()).equals(STMUtil.DEBUG_ENV_NOTSET)) {
            // user chose another environment than default
            env = preferenceEnv;
        } else {
            env = buildType;
        }
        // the logging and hockey lookups follow a prod selection only on prod builds
        if (!env.equals(STMUtil.DEBUG_ENV_PROD) || buildType.equals(STMUtil.DEBUG_ENV_PROD)) {
            // Example: a stg build with prod selected gives env prod but keeps buildType stg, so
            // service URLs come from prod_* strings while the hockey and logging ids come from
            // stg_* strings. A qma selection on either build moves buildType to qma as well.
            buildType = env;
        }
        EPOCLogger.d("======================== env type is: " + env);
        // Read once per call; a user with a proxy gateway URL overrides both the base and the
        // secure messaging hosts below.
        STUser user = STUser.getCurrentUser();
        switch (type) {
            case URL_LONGPOLL:
                // Cached after the first lookup of <env>_long_poll_url.
                if (LONG_POLL_URL == null) {
                    LONG_POLL_URL = resources.getString(resources.getIdentifier(env + "_long_poll_url", "string", context.getPackageName()));
                }
                retUrl = LONG_POLL_URL;
                break;
            case URL_AUTH:
                // Recursion resolves the base host first and then appends the service path, so a
                // base of H gives H/auth.
                String baseUrl = getUrl(URL_BASE);
                retUrl = baseUrl + AUTH_SERVICE;
                break;

            case URL_SECUREMSG:

                String secMsgUrl = null;
                // A user gateway wins and is not cached, so it is read from the user on every
                // call. On prod the servlet path goes between the gateway and /securemessaging,
                // giving G/bbproxy/DeliverableProxyServlet/securemessaging for gateway G. Without
                // a gateway, the cached or resource value is used and then stored.
                if ((user != null) && (user.getProxyGatewayURL() != null)) {
                    secMsgUrl = user.getProxyGatewayURL();
                    if (STMUtil.DEBUG_ENV_PROD.equals(env))
                        secMsgUrl += "/bbproxy/DeliverableProxyServlet";
                } else {
                    if (SEC_MSGM_PROXY_URL != null) {
                        secMsgUrl = SEC_MSGM_PROXY_URL;
                    } else {
                        secMsgUrl = resources.getString(resources.getIdentifier(env + "_secure_messaging_proxy_service_url", "string", context.getPackageName()));
                    }
                    SEC_MSGM_PROXY_URL = secMsgUrl;
                }
                retUrl = secMsgUrl + SECUREMSG_SERVICE;
                break;

            case URL_BASE:

                // Same precedence as the secure messaging case: the user's gateway URL if present,
                // else the cached or resource proxy URL, which is then stored in
                // PROXY_SERVICE_URL.
                if ((user != null) && (user.getProxyGatewayURL() != null)) {
                    retUrl = user.getProxyGatewayURL();
                } else {
                    if (PROXY_SERVICE_URL != null) {
                        retUrl = PROXY_SERVICE_URL;
                    } else {
                        retUrl = resources.getString(resources.getIdentifier(env + "_proxy_service_url", "string", context.getPackageName()));
                    }
                    PROXY_SERVICE_URL = retUrl;
                }
                break;

            case URL_TOC:

                // The terms, privacy and BAA links are each cached separately; TOSClickableSpan
                // reaches them through these cases.
                if (EPOC_TOC_URL == null) {
                    EPOC_TOC_URL = resources.getString(resources.getIdentifier(env + "_epoc_toc", "string", context.getPackageName()));
                }
                retUrl = EPOC_TOC_URL;
                break;

            case URL_PRIVACY:

                if (EPOC_PRIVACY_URL == null) {
                    EPOC_PRIVACY_URL = resources.getString(resources.getIdentifier(env + "_epoc_privacy", "string", context.getPackageName()));
                }
                retUrl = EPOC_PRIVACY_URL;
                break;

            case URL_BAA:

                if (EPOC_BAA_URL == null) {
                    EPOC_BAA_URL = resources.getString(resources.getIdentifier(env + "_epoc_baa", "string", context.getPackageName()));
                }
                retUrl = EPOC_BAA_URL;
                break;

            case URL_HOCKEY_APP_ID:
                if (HOCKEY_APP_ID == null) {
                    // This lookup and the logging one below use buildType, not env, as adjusted
                    // above.
                    HOCKEY_APP_ID = resources.getString(resources.getIdentifier(buildType + "_hockey_app_id", "string", context.getPackageName()));
                }
                retUrl = HOCKEY_APP_ID;
                break;

            case URL_COMMON_LOGGING:
                if (CL_BASE_URL == null) {
                    CL_BASE_URL = resources.getString(resources.getIdentifier(buildType + "_cl_baseurl", "string", context.getPackageName()));
                }
                retUrl = CL_BASE_URL;
                break;

            case URL_NOTIF:
                String notifBaseUrl = getUrl(URL_BASE);
                retUrl = notifBaseUrl + NOTIF_SERVICE;
                break;

            // These two come from fixed string resources and ignore the environment.
            case URL_ATHENAHEALTH:
                retUrl = context.getResources().getString(R.string.athenaHealth);
                break;
            case URL_ATHENATEXT_HIPAA_COMPLIANCE:
                retUrl = context.getResources().getString(R.string.athenaTextHIPAACompliance);
                break;
        }
        EPOCLogger.d("======================== retUrl is: " + retUrl);
        return retUrl;
    }

    /**
     * Reads the token string resource named after build_type. The debug environment preference
     * plays no part, and the getter below reads the same resource.
     */
    public static String getMixPanelToken() {
        Context context = STAppControl.getInstance().getContext();
        Resources resources = context.getResources();
        String env = resources.getString(resources.getIdentifier("build_type", "string", context.getPackageName()));
        EPOCLogger.d("======================== env type is: " + env);
        final String mixPanelToken = resources.getString(resources.getIdentifier(env + "_mixpanel_token", "string", context.getPackageName()));
        EPOCLogger.d("======================== ret Mix Token is: " + mixPanelToken);
        return mixPanelToken;
    }

    public static String getMixPanelKey() {
        Context context = STAppControl.getInstance().getContext();
        Resources resources = context.getResources();
        String env = resources.getString(resources.getIdentifier("build_type", "string", context.getPackageName()));
        EPOCLogger.d("======================== env type is: " + env);
        final String mixPanelKey = resources.getString(resources.getIdentifier(env + "_mixpanel_token", "string", context.getPackageName()));
        EPOCLogger.d("======================== ret Mix Panel Key is: " + mixPanelKey);
        return mixPanelKey;
    }

    /**
     * Resets the cached URLs so the next getUrl or getAthenaNetUrl call resolves them again. This
     * is needed after the environment preference changes. HOCKEY_APP_ID is left as it is.
     */
    public static void clearUrlCache() {
        PROXY_SERVICE_URL = null;
        LONG_POLL_URL = null;
        SEC_MSGM_PROXY_URL = null;
        EPOC_TOC_URL = null;
        EPOC_PRIVACY_URL = null;
        EPOC_BAA_URL = null;
        CL_BASE_URL = null;
        ANET_SERVICE_URL = null;
    }

    /**
     * Starts as true, so null resources count as production; otherwise the result is true only
     * when build_type is exactly prod.
     */
    public static boolean isProductionBuild(Context context) {
        boolean isProd = true;
        Resources resources = context.getResources();
        if (resources != null) {
            String buildType = resources.getString(resources.getIdentifier("build_type", "string", context.getPackageName()));
            isProd = buildType.equals(STMUtil.DEBUG_ENV_PROD);
        }

        return isProd;
    }


    /**
     * Type codes accepted by getUrl; code 10 is URL_HOCKEY_APP_ID, declared above.
     */
    public static final int URL_LONGPOLL = 0;
    public static final int URL_AUTH = 1;
    public static final int URL_SECUREMSG = 2;
    public static final int URL_NOTIF = 3;
    public static final int URL_BASE = 4;
    public static final int URL_ECOM_REG = 5;
    public static final int URL_TOC = 6;
    public static final int URL_COMMON_LOGGING = 7;
    public static final int URL_PRIVACY = 8;
    public static final int URL_BAA = 9;
    public static final int URL_ATHENAHEALTH = 11;
    public static final int URL_ATHENATEXT_HIPAA_COMPLIANCE = 12;


    /**
     * Service paths appended to the base or secure messaging host by getUrl.
     */
    private static final String AUTH_SERVICE = "/auth";
    private static final String SECUREMSG_SERVICE = "/securemessaging";
    private static final String NOTIF_SERVICE = "/pushnotification";


    /**
     * URL caches filled lazily by getUrl and getAthenaNetUrl and cleared together by
     * clearUrlCache.
     */
    private static String LONG_POLL_URL = null;
    private static String SEC_MSGM_PROXY_URL = null;
    private static String PROXY_SERVICE_URL = null;
    private static String CL_BASE_URL = null;
    private static String EPOC_PRIVACY_URL = null;
    private static String EPOC_BAA_URL = null;
    private static String ANET_SERVICE_URL = null;

    /**
     * Analytics key from <build_type>_amplitude_api_key; the debug environment preference plays no
     * part.
     */
    public static String getAmplitudeAPIKey() {
        final Context context = STAppControl.getInstance().getContext();
        Resources resources = context.getResources();
        String env = resources.getString(resources.getIdentifier("build_type", "string", context.getPackageName()));
        final String amplitude_api_key = resources.getString(resources.getIdentifier(env + "_amplitude_api_key", "string", context.getPackageName()));
        return amplitude_api_key;
    }

    /**
     * Client id string for the build type. Like the other per-build getters, it throws
     * Resources.NotFoundException when the resource is missing.
     */
    public static String getOktaClientId() {
        final Context context = STAppControl.getInstance().getContext();
        Resources resources = context.getResources();
        String env = resources.getString(resources.getIdentifier("build_type", "string", context.getPackageName()));
        return resources.getString(resources.getIdentifier(env + "_okta_client_id", "string", context.getPackageName()));
    }

    /**
     * Enabled only when the resource text is exactly lowercase true; "TRUE" or any other text
     * counts as disabled.
     */
    public static boolean amplitudeEnabled() {
        final Context context = STAppControl.getInstance().getContext();
        Resources resources = context.getResources();
        String env = resources.getString(resources.getIdentifier("build_type", "string", context.getPackageName()));
        final String amplitude_enabled = resources.getString(resources.getIdentifier(env + "_amplitude_enabled", "string", context.getPackageName()));
        return amplitude_enabled.equals("true");
    }

    /**
     * Initializes the Amplitude singleton with the build's key and turns on foreground tracking
     * for the given application.
     */
    public static void intializeAmplitudeSDK(final Context context, Application applicationContext) {
        final String API_KEY = STMUtil.getAmplitudeAPIKey();
        Amplitude.getInstance().initialize(context, API_KEY).enableForegroundTracking(applicationContext);
    }

    /**
     * Builds the analytics user id: the lowercased username hashed with SHA-1 and upper-cased to
     * 40 hex characters. With no user or username, the string 0 is hashed instead, so all such
     * events share one id. If hashing throws, the unhashed value is returned.
     */
    private static String getCurrentUserId()
    {
        STUser loggedInUser = STUser.getCurrentUser();
        String userName = "0";
        if (loggedInUser != null && loggedInUser.getusername() != null) {
                userName = loggedInUser.getusername().toLowerCase();
        }
        try {
            userName = SHA1(userName).toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return userName;
    }

    /**
     * Turns each byte into two lowercase hex digits, high nibble first. Example: byte 0xA3 gives
     * high nibble 10, appended as 'a', then low nibble 3, appended as '3', so "a3". The do-while
     * runs exactly twice per byte.
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // The byte is sign-extended before the shift, and the mask keeps only the four bits
            // that were its high nibble.
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte)
                        : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * SHA-1 digest of the text encoded as ISO-8859-1, returned as 40 lowercase hex characters.
     * ISO-8859-1 uses one byte per char, so text.length() equals the byte count given to update.
     * Characters outside that charset are encoded as '?' before hashing.
     */
    public static String SHA1(String text) throws
            NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    /**
     * Logs an event with no extra properties. A fresh mutable map is passed because the
     * two-argument form writes into it.
     */
    public static void trackAmplitudeEvent(String eventName) {
        trackAmplitudeEvent(eventName, new HashMap<String, Object>());
    }

    /**
     * Sends one analytics event unless the current user is restricted to the enterprise stack. The
     * caller's properties go to Crashlytics first. Then AppVersion, Platform and Application are
     * written into the caller's map, which is mutated. Sent properties start with Engine,
     * Username, Access Mode and Connectivity Type, and caller keys are merged last. User
     * properties carry name, ANET flag, context ids and occupation. A JSONException drops the
     * event silently.
     */
    public static void trackAmplitudeEvent(String eventName, HashMap<String, Object> properties) {
        try {

            STUser user = STUser.getCurrentUser();
            if(user != null) {
                if (user.isUserEnterpriseStackRestricted()) {
                    return;
                }
            }

            HashMap<String, Object> eventProperties = new HashMap<String, Object>();
            eventProperties.put("Engine", "Native");
            // Crashlytics gets the properties before the three app keys below are added, so its
            // log line lacks them.
            trackCrashlyticsEvent(eventName, properties);

            String appVersion = getAppVersion();
            JSONObject user_properties = new JSONObject();
            // Set on every event so the id follows whoever is logged in at that moment.
            Amplitude.getInstance().setUserId(getCurrentUserId());
            properties.put("AppVersion", appVersion);
            properties.put("Platform", "Android");
            properties.put("Application", "athenaText");
            String userName = "";
            String name = "";
            if (user != null) {
                userName = user.getusername();
                eventProperties.put("Username", userName);
                user_properties.put("Username", userName);
                name = user.getFirstName();
                String lastName = user.getLastName();
                if (lastName != null) {
                    name = name + " " + lastName;
                }
                user_properties.put("Name", name);
                if (user.getAhUser() != null)
                    user_properties.put("isANETuser", user.getAhUser());
                if (user.getContextIdList() != null) {
                    // ContextId is the first entry of the list, and the whole list is also sent as
                    // ContextIdList.
                    user_properties.put("ContextId", user.getContextIdList().get(0));
                    user_properties.put("ContextIdList", user.getContextIdList());
                }
                if (user.getOccupationId() != 0) {
                    System.out.println(user.getOccupationId());
                    user_properties.put("OccupationId", user.getOccupationId());
                }
            }
            // Access Mode reflects connectivity at logging time: Online or Offline.
            if (EPOCBaseNetwork.isConnected()) {
                eventProperties.put("Access Mode", "Online");
            } else {
                eventProperties.put("Access Mode", "Offline");
            }
            eventProperties.put("Connectivity Type", EPOCBaseNetwork.getEpocConnectionType());
            // putAll runs last, so a caller property such as Username replaces the value set
            // above.
            eventProperties.putAll(properties);
            Amplitude.getInstance().setUserProperties(user_properties);
            Amplitude.getInstance().logEvent(eventName, new JSONObject(eventProperties));
        } catch (JSONException e) {
            // the event is dropped
        }
    }

    /**
     * Writes one Crashlytics breadcrumb line: the event name, then the username if a user is
     * logged in, then each property as " key:value" in HashMap iteration order. Example: event
     * Login with {screen=home} and user u1 gives "Login UserName:u1 screen:home".
     */
    public static void trackCrashlyticsEvent(String event, HashMap<String, Object> moreData) {
        StringBuilder eventString = new StringBuilder(event);
            // If User is available append name to log
            if(STUser.getCurrentUser() != null) {
                eventString.append(" UserName:" + STUser.getCurrentUser().getusername());
            }
            for(Map.Entry<String, Object> eventData: moreData.entrySet()) {
                String key = eventData.getKey();
                Object value = eventData.getValue();
                eventString.append(" " + key + ":");
                eventString.append(value);
            }
            String logString = eventString.toString();
            FirebaseCrashlytics.getInstance().log(logString);
    }

    /**
     * Builds a map from alternating value and key arguments, with the key second. Example: ("a",
     * "k1", 2, "k2") gives {k1=a, k2=2}. An odd count logs the arguments as pairs and returns an
     * empty map. A non-String in a key position throws ClassCastException.
     */
    private static Map<String, Object> varargsToMap(Object... vars){
        Map<String,Object> out = new HashMap<>(vars.length);
        if((vars.length%2)==0){
            for(int i = 0; i<vars.length; i+=2)
                out.put((String)vars[i+1], vars[i]);
        }else {
            StringBuilder msg = new StringBuilder("STMUtil: Un-matching value/key pairs - ");
            for (int i = 0; i < vars.length; i++) {
                if (i > 0)
                    if ((i % 2) == 0)
                        msg.append(" | ");
                    else
                        msg.append(", ");
                msg.append("%s");
            }
            // The message holds one %s per argument, so String.format consumes exactly vars.length
            // values; three arguments give "%s, %s | %s" after the prefix.
            EPOCLogger.e(String.format(msg.toString(), vars));
        }
        return out;
    }


    /**
     * Trims, then upper-cases the first character and leaves the rest untouched. Example: "  bob"
     * becomes "Bob". Empty input is returned as is, and blank input comes back as the empty
     * trimmed string.
     */
    public static String capitalize(String name) {
        if (name.length() == 0)
            return name;
        name = name.trim();
        if (name.length() == 0)
            return name;
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Date in MEDIUM and time in FULL style with Locale.US, the same format parseFullDateTime
     * reads, so the two round-trip; a null date gives null.
     */
    public static String formatFullDateTime(Date date) {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL, Locale.US);
        return date != null ? format.format(date) : null;
    }

    /**
     * Throws ParseException for text not in the formatFullDateTime format. A new DateFormat per
     * call means no formatter instance is shared between threads.
     */
    public static Date parseFullDateTime(String dateTimeString) throws ParseException {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL, Locale.US);
        return format.parse(dateTimeString);
    }

    /**
     * Short time in the device's default locale, lowercased with Locale.US, so "3:05 PM" becomes
     * "3:05 pm"; a null date gives null.
     */
    public static String formatTime(Date date) {
        String stringFormat = null;
        if (date != null) {
            DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
            String timeString = format.format(date);
            stringFormat = timeString.toLowerCase(Locale.US);
        }
        return stringFormat;

    }

    public static String formatDate(Date date) {
        String stringFormat = null;
        if (date != null) {
            DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
            stringFormat = format.format(date);
        }
        return stringFormat;
    }

    /**
     * Short numeric date in the default locale; null gives null. formatThreadTimestamp uses it for
     * items a week or more old.
     */
    public static String formatShortDate(Date date) {
        String stringFormat = null;
        if (date != null) {
            DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
            stringFormat = format.format(date);
        }
        return stringFormat;
    }

    /**
     * Formats with any SimpleDateFormat pattern in Locale.US. The formatter is built before the
     * null check, so an invalid pattern throws IllegalArgumentException even for a null date.
     */
    public static String formatSimpleDate(Date date, String dateFormat) {
        String stringFormat = null;
        DateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
        if (date != null) {
            stringFormat = format.format(date);
        }
        return stringFormat;
    }

    /**
     * Picks the thread-list label by age relative to now. The same calendar day shows the time,
     * and less than seven days shows the weekday abbreviation. Anything else shows the short date.
     * Example: an item from two days ago shows only its weekday.
     */
    public static String formatThreadTimestamp(Date date) {
        Date today = new Date();
        if (isSameDay(today, date)) {
            return formatTime(date);
        } else if (isSameWeek(today, date)) {
            return formatSimpleDate(date, DATE_FORMAT_EEE);
        } else {
            return formatShortDate(date);
        }
    }

    public static boolean isSameDay(Date d1, Date d2) {
        if (d1 == null || d2 == null)
            return false;
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(d1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(d2);
        // Compared field by field through Calendar, in the default time zone.
        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) && cal1.get(Calendar.DAY_OF_MONTH) == cal2
                .get(Calendar.DAY_OF_MONTH));
    }

    public static boolean isSameWeek(Date d1, Date d2) {
        if (d1 == null || d2 == null)
            return false;
        // Measures elapsed milliseconds, not calendar weeks: d1 minus d2 must be under 604,800,000
        // ms. A negative difference also passes, so a d2 later than d1 counts too.
        long diff = d1.getTime() - d2.getTime();
        return (diff < 7 * 24 * HOUR_IN_MILLISECONDS);
    }

    /**
     * Parses with the given pattern in the default locale. On ParseException the current date is
     * returned, so callers cannot tell a failed parse from now.
     */
    public static Date getDateFromStringWithFormat(String dateString, String format) {
        Date date = new Date();
        SimpleDateFormat isoFormat = new SimpleDateFormat(format);
        try {
            date = isoFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Time for today and medium date otherwise; unlike formatThreadTimestamp, there is no weekday
     * step.
     */
    public static String formatTimestamp(Date date) {
        Date today = new Date();
        if (isSameDay(today, date)) {
            return formatTime(date);
        }
        return formatDate(date);
    }

    /**
     * Joins names as "A, B" plus the localized _and_ string and the last name, so [A, B, C] gives
     * A, B, then _and_, then C. One name is returned alone, and an empty list gives the empty
     * string. The join string comes from the static cxt, so getTermsString or
     * getClickableSupportString must have run first.
     */
    public static String formatPluralString(ArrayList<String> names) {
        String result = "";
        if (names.isEmpty())
            return result;
        if (names.size() == 1)
            return names.get(0);
        result = names.get(0);
        for (int i = 1; i < names.size() - 1; i++) {
            result += ", " + names.get(i);
        }
        result += cxt.getString(R.string._and_) + names.get(names.size() - 1);
        return result;
    }

    /**
     * Whitespace anywhere is removed before checking. The pattern needs a local part ending in a
     * letter, digit, underscore or hyphen, then an @. The domain must start with a letter or digit
     * and end in a dot followed by letters only.
     */
    public static boolean isValidEmail(String email) {
        email = email.replaceAll("\\s", "");
        boolean ret = email.matches("[a-zA-Z0-9_-]*[a-zA-Z0-9._-]*[a-zA-Z0-9_-]+@[a-zA-Z0-9]+[a-zA-Z0-9.-]*\\.[a-zA-Z]+");
        ret = ret && (email.length() > 0);
        // reject two or more consecutive dots
        ret = ret && !email.matches(".*\\.{2,}.*");
        return ret;
    }

    // helper function to check for a valid phone number:
    // exactly 10 digits once hyphens, parentheses and spaces are removed.
    public static boolean isValidPhone(String phone) {
        // After trimming and the four removals, "(123) 456-7890" reduces to 1234567890 and passes.
        // Dots, plus signs or an eleventh digit make it fail.
        phone = phone.trim();
        phone = phone.replace("-", "");
        phone = phone.replace("(", "");
        phone = phone.replace(")", "");
        phone = phone.replace(" ", "");
        return phone.matches("\\d{10}");
    }

    /**
     * Reformats only numbers isValidPhone accepts, repeating its stripping, into "(123)456-7890"
     * with no space. Anything else, including null, comes back unchanged.
     */
    public static String formatFacesheetPhoneNumber(String s) {
        String phoneString = s;
        if (phoneString != null) {
            if (STMUtil.isValidPhone(phoneString)) {
                phoneString = phoneString.trim();
                phoneString = phoneString.replace("-", "");
                phoneString = phoneString.replace("(", "");
                phoneString = phoneString.replace(")", "");
                phoneString = phoneString.replace(" ", "");
                phoneString = String.format("(%s)%s-%s", phoneString.substring(0, 3), phoneString.substring(3, 6), phoneString.substring(6, 10));
            }
        }
        return phoneString;
    }

    /**
     * Uses the same stripping as isValidPhone, but the stripped text is returned even when it is
     * not ten digits, so "12-34" becomes "1234". Ten digits become "(123) 456-7890", with a space,
     * unlike formatFacesheetPhoneNumber.
     */
    public static String formatPhoneNumber(String s) {
        String phoneString = s;
        if (phoneString != null) {
            phoneString = phoneString.trim();
            phoneString = phoneString.replace("-", "");
            phoneString = phoneString.replace("(", "");
            phoneString = phoneString.replace(")", "");
            phoneString = phoneString.replace(" ", "");
            if (phoneString.matches("\\d{10}")) {
                phoneString = String.format("(%s) %s-%s", phoneString.substring(0, 3), phoneString.substring(3, 6), phoneString.substring(6, 10));
            }
        }
        return phoneString;
    }

    /**
     * Stores the given value on the current user as is. A logged-in user is required, since
     * getCurrentUser() is dereferenced directly.
     */
    public static void savePinHash(String pin) {
        STUser.getCurrentUser().setPinhash(pin);
    }

    public static String loadPinHash() {
        return STUser.getCurrentUser().getPinhash();
    }

    /**
     * Wraps the drug name in two spans over the whole text. The first is a ClickableSpan that
     * opens the drug monograph deep link. The second is an STDrug holding the content id and
     * title, which later code can recover with getSpans. contentId must parse as an integer, or
     * NumberFormatException is thrown here and again on click.
     */
    public static CharSequence getLinkForDrug(final String contentId, String drugName) {

        SpannableString link = new SpannableString(drugName);
        link.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View textView) {

                // The cast requires the text view to sit in a FragmentActivity, whose fragment
                // manager the fallback dialog uses.
                FragmentActivity parentActivity = (FragmentActivity) textView.getContext();

                String prefix = "epoc://rx/monograph/";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // The link id is one less than the content id, so content id 42 gives a URI ending
                // in /41. The tracker below reports the same shifted value.
                Uri url = Uri.parse(prefix + (Integer.parseInt(contentId) - 1));
                intent.setData(url);

                boolean launchSuccess = true;
                try {
                    parentActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    EPOCLogger.e("STMUtil", "Error while clicking on drug link in getLinkForDrug()", e);
                    launchSuccess = false;
                }

                // When no app handles the deep link, a dialog offers the core app's store listing.
                // Choosing it tries the market: URI first, then a web store search when no store
                // app is installed.
                if (!launchSuccess) {
                    STAlertDialog.Builder alertDialogBuilder = new STAlertDialog.Builder(parentActivity);

                    alertDialogBuilder
                            .addText(R.string.get_core_app_msg)
                            .addPositiveButton(R.string.get_core_app_positive)
                            .addNegativeButton(R.string.get_core_app_negative)
                            .addTitle(R.string.get_core_app_title);

                    final STAlertDialog alert = alertDialogBuilder.create();
                    alert.setPositiveButtonListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLView.STMCoreAlertView, CLControl.AppStoreButton);

                            // Open the Play Store listing of the core app
                            try {
                                parentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("market://details?id=com.melsanex")));
                            } catch (ActivityNotFoundException anfe) {
                                EPOCLogger.e("STMUtil", "Error while launching melsanex", anfe);
                                parentActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/search?q=Melsanex")));
                            }
                        }
                    });
                    alert.setNegativeButtonListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLView.STMCoreAlertView, CLControl.NoButton);
                        }
                    });
                    // The dialog's appearance is tracked after it is shown. A successful launch is
                    // tracked instead as an RxLink selection with the shifted id.
                    alert.show(parentActivity.getSupportFragmentManager(), "cancel_message_alert");

                    STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLView.STMCoreAlertView);

                } else {
                    STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLView.STMSingleConversationRootView, CLControl.RxLink, String.valueOf(Integer.parseInt(contentId) - 1), "RXDrugId");
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(HYPERLINK_COLOR);
                ds.setUnderlineText(false);
            }
        }, 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // STDrug is attached as a span object, so getSpans with STDrug.class can find the drug in
        // the text later. The EXCLUSIVE flags keep text inserted at either edge out of both spans.
        STDrug drug = new STDrug();
        drug.setContentId(Integer.valueOf(contentId));
        drug.setTitle(drugName);
        link.setSpan(drug, 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return link;
    }

    /**
     * Same link as the two-argument form, differing only in drawing. isMyMsg true draws white
     * underlined text, and false draws the standard link color without underline. isMyMsg must not
     * be null, since it is unboxed when drawn.
     */
    public static CharSequence getLinkForDrug(final String contentId, String drugName, final Boolean isMyMsg) {

        SpannableString link = new SpannableString(drugName);
        link.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                FragmentActivity parentActivity = (FragmentActivity) textView.getContext();
                String prefix = "epoc://rx/monograph/";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                Uri url = Uri.parse(prefix + (Integer.parseInt(contentId) - 1));
                intent.setData(url);

                boolean launchSuccess = true;
                try {
                    parentActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    EPOCLogger.e("STMUtil", "Error while clicking on drug link in getLinkForDrug()", e);
                    launchSuccess = false;
                }

                if (!launchSuccess) {
                    STAlertDialog.Builder alertDialogBuilder = new STAlertDialog.Builder(parentActivity);

                    alertDialogBuilder
                            .addText(R.string.get_core_app_msg)
                            .addPositiveButton(R.string.get_core_app_positive)
                            .addNegativeButton(R.string.get_core_app_negative)
                            .addTitle(R.string.get_core_app_title);

                    final STAlertDialog alert = alertDialogBuilder.create();
                    alert.setPositiveButtonListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLView.STMCoreAlertView, CLControl.AppStoreButton);

                            // Open the Play Store listing of the core app
                            try {
                                parentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("market://details?id=com.melsanex")));
                            } catch (ActivityNotFoundException anfe) {
                                EPOCLogger.e("STMUtil", "Error while launching melsanex", anfe);
                                parentActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/search?q=Melsanex")));
                            }
                        }
                    });
                    alert.setNegativeButtonListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLView.STMCoreAlertView, CLControl.NoButton);
                        }
                    });
                    alert.show(parentActivity.getSupportFragmentManager(), "cancel_message_alert");

                    STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLView.STMCoreAlertView);

                } else {
                    STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLView.STMSingleConversationRootView, CLControl.RxLink, String.valueOf(Integer.parseInt(contentId) - 1), "RXDrugId");
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                if (isMyMsg) {
                    ds.setColor(Color.WHITE);
                    ds.setUnderlineText(true);
                } else {
                    ds.setColor(HYPERLINK_COLOR);
                    ds.setUnderlineText(false);
                }
            }
        }, 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        STDrug drug = new STDrug();
        drug.setContentId(Integer.valueOf(contentId));
        drug.setTitle(drugName);
        link.setSpan(drug, 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return link;
    }

    /**
     * Plays a pattern on a new thread so the sleeps never block the caller. Entries alternate
     * pause and vibrate: the default {0, 100, 200, 200} waits 0 ms, vibrates 100 ms, waits 200 ms,
     * then vibrates 200 ms. vibrate returns at once, so each pause runs from the start of the
     * previous vibration. A pattern with fewer than two entries does nothing.
     */
    public static void vibrateWithPattern(final long[] pattern) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                Context context = STAppControl.getInstance().getContext();
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    if (pattern.length > 1) {
                        for (int i = 0; i < pattern.length; i++) {
                            try {
                                // Pause and then Vibrate...
                                Thread.sleep(pattern[i], 0);
                            } catch (Exception e) {
                                EPOCLogger.e("STMUtil", "Error while starting vibrator to play a given pattern", e);
                            }
                            if (i < pattern.length - 1) {
                                vibrator.vibrate(pattern[i + 1]);
                                // Skips the duration just used, so the next pass of the loop reads
                                // a pause.
                                i++;
                            } else
                                break;
                        }
                    }
                }
            }
        };

        new Thread(r).start();

    }

    /**
     * Returns true only when the input method manager reports the keyboard was hidden. A null
     * context, view or manager gives false.
     */
    public static boolean hideSoftKeyboard(Context context, View view) {
        boolean hidden = false;
        if ((context != null) && (view != null)) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                hidden = imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return hidden;
    }

    /**
     * SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
     */
    public static void showSoftKeyboard(Context context, View view) {
        if ((context != null) && (view != null)) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Builds a message body from its segments in order. Text segments are appended, and the whole
     * accumulated text is linkified again each time. Each URL span is swapped for one drawn in the
     * link color without underline. Drug segments with a content id become drug links, and
     * attachments are skipped. Any other type replaces everything accumulated so far with its
     * italic default text. A null or empty list gives the empty string.
     */
    public static CharSequence getCharSequenceBody(ArrayList<STMessageSegment> mFragmentList) {
        CharSequence cs = "";
        if (mFragmentList != null && !mFragmentList.isEmpty()) {
            for (STMessageSegment mSegment : mFragmentList) {
                if (mSegment.getFragmentType().equals("text")) {
                    cs = TextUtils.concat(cs, mSegment.getFragmentText());
                    Spannable spanTxt = new SpannableString(cs);
                    // Linkify on a Spannable first removes the URLSpans already in it, so URLs
                    // from earlier segments are detected once more rather than doubled. Drug links
                    // are ClickableSpans, not URLSpans, and survive.
                    Linkify.addLinks(spanTxt, Linkify.ALL);
                    URLSpan[] spans = spanTxt.getSpans(0, spanTxt.length(), URLSpan.class);
                    for (URLSpan url : spans) {
                        int start = spanTxt.getSpanStart(url);
                        int end = spanTxt.getSpanEnd(url);
                        spanTxt.removeSpan(url);
                        // The anonymous subclass keeps URLSpan's click handling and changes only
                        // how the link is drawn.
                        spanTxt.setSpan(new URLSpan(url.getURL()) {
                            @Override
                            public void updateDrawState(final TextPaint ds) {
                                ds.setColor(HYPERLINK_COLOR);
                                ds.setUnderlineText(false);
                            }
                        }, start, end, 0);
                    }
                    cs = spanTxt;
                } else if (mSegment.getFragmentType().equals("drug")) {
                    // A drug segment without a content id is logged and left out of the body, name
                    // included.
                    if (mSegment.getContentId() != null && !mSegment.getContentId().equals("")) {
                        cs = TextUtils.concat(cs, STMUtil.getLinkForDrug(mSegment.getContentId(), mSegment.getFragmentText()));
                    } else
                        EPOCLogger.e("getCharSequenceBody: wrong drug - " + mSegment.getFragmentText());
                } else if (mSegment.getFragmentType().equals("attachment")) {
                    continue;
                } else {
                    SpannableString s = new SpannableString(mSegment.getDefaultText());
                    s.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    cs = s;
                }
            }
        }
        return cs;
    }

    /**
     * Identical to the overload above, except that drug links get the isMyMsg drawing; URL links
     * keep the standard color either way.
     */
    public static CharSequence getCharSequenceBody(ArrayList<STMessageSegment> mFragmentList, Boolean isMyMsg) {
        CharSequence cs = "";
        if (mFragmentList != null && !mFragmentList.isEmpty()) {
            for (STMessageSegment mSegment : mFragmentList) {
                if (mSegment.getFragmentType().equals("text")) {
                    cs = TextUtils.concat(cs, mSegment.getFragmentText());
                    Spannable spanTxt = new SpannableString(cs);
                    Linkify.addLinks(spanTxt, Linkify.ALL);
                    URLSpan[] spans = spanTxt.getSpans(0, spanTxt.length(), URLSpan.class);
                    for (URLSpan url : spans) {
                        int start = spanTxt.getSpanStart(url);
                        int end = spanTxt.getSpanEnd(url);
                        spanTxt.removeSpan(url);
                        spanTxt.setSpan(new URLSpan(url.getURL()) {
                            @Override
                            public void updateDrawState(final TextPaint ds) {
                                ds.setColor(HYPERLINK_COLOR);
                                ds.setUnderlineText(false);
                            }
                        }, start, end, 0);
                    }
                    cs = spanTxt;
                } else if (mSegment.getFragmentType().equals("drug")) {
                    if (mSegment.getContentId() != null && !mSegment.getContentId().equals("")) {
                        cs = TextUtils.concat(cs, STMUtil.getLinkForDrug(mSegment.getContentId(), mSegment.getFragmentText(), isMyMsg));
                    } else
                        EPOCLogger.e("getCharSequenceBody: wrong drug - " + mSegment.getFragmentText());
                } else if (mSegment.getFragmentType().equals("attachment")) {
                    continue;
                } else {
                    SpannableString s = new SpannableString(mSegment.getDefaultText());
                    s.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    cs = s;
                }
            }
        }
        return cs;
    }

    /**
     * Builds a preview line "sender » body" with the sender in bold. A null body, or the literal
     * text "null", is replaced by a fallback sentence, and only then is the part after the sender
     * italic. Example: sender "Sam" with a null body gives "Sam » This message cannot be
     * displayed", italic from offset 3.
     */
    public static SpannableStringBuilder setupMsgSenderShortBodyText(final String senderText,
                                                                     String bodyText) {
        String displayText = bodyText;
        if (bodyText == null || bodyText.equals("null"))
            displayText = "This message cannot be displayed";
        SpannableStringBuilder text = new SpannableStringBuilder(senderText + " \u00BB " + displayText);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, senderText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // only the fallback text is shown in italics
        if (!displayText.equals(bodyText))
            text.setSpan(new StyleSpan(Typeface.ITALIC), senderText.length(), text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return text;
    }

    /**
     * Stores the application context in the static cxt, then builds prefix + terms + suffix from
     * string resources. The outer parts get subtext styling and the terms part gets button
     * styling; no click span is attached here. Offsets come from string lengths: a 10-char prefix
     * and 12-char term style offsets 10 to 22 as the button.
     */
    public static SpannableStringBuilder getTermsString(Context context) {
        STMUtil.cxt = context.getApplicationContext();
        String prefix = STMUtil.cxt.getString(R.string.terms_disclaimer_start);
        String term = STMUtil.cxt.getString(R.string.terms_of_use);
        String suffix = STMUtil.cxt.getString(R.string.terms_disclaimer_end);

        SpannableStringBuilder builder = new SpannableStringBuilder(prefix + term + suffix);

        builder.setSpan(new TextAppearanceSpan(context, R.style.Subtext), 0, prefix.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new TextAppearanceSpan(context, R.style.Text_Button), prefix.length(),
                (prefix + term).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        builder.setSpan(new TextAppearanceSpan(context, R.style.Subtext), (prefix + term).length(), builder.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return builder;
    }

    /**
     * Clickable legal link whose type picks both the URL and the screen shown. A click tracks the
     * selection and resolves the URL through getUrl. It opens the URL as a PDF when the text
     * contains pdf anywhere, and otherwise opens TermsAndPolicyActivity. Any exception is logged
     * and swallowed.
     */
    private static class TOSClickableSpan extends ClickableSpan {
        public static final int LINK_TOS = 0;
        public static final int LINK_PRIVACY = 1;
        public static final int LINK_BAA = 2;
        public static final int LINK_ATHENAHEALTH = 4;
        public static final int LINK_ATHENATEXTHIPAACOMPLIANCE = 5;

        private int linkType = LINK_TOS;
        /**
         * Shadows the outer static cxt; this one is the context the span was built with.
         */
        private Context cxt = null;

        public TOSClickableSpan(Context context, int type) {
            linkType = type;
            cxt = context;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(cxt.getResources().getColor(R.color.tos_colors));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            try {
                trackLinkClicked();
                String url = getUrl(linkType);
                // A substring test, so pdf anywhere in the URL selects the PDF path.
                boolean isPdf = url.contains("pdf");
                if (isPdf) {
                    openPdfViewer(url);
                } else {
                    openTermsAndConditionScreen();
                }
            } catch (Exception e) {
                EPOCLogger.e("Issue sending link", e);
            }
        }

        /**
         * Started from the stored context without FLAG_ACTIVITY_NEW_TASK, so the span needs an
         * activity context for this start to succeed.
         */
        private void openTermsAndConditionScreen(){
            Intent intent = new Intent(cxt, TermsAndPolicyActivity.class);
            // tocExtraKey carries the screen index from getScreenType, not the raw link type.
            intent.putExtra("tocExtraKey", getScreenType(linkType));
            cxt.startActivity(intent);
        }

        private void openPdfViewer(String url) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            // Asks for a PDF viewer; when none is installed, the in-app screen is shown instead.
            browserIntent.setDataAndType(Uri.parse(url), "application/pdf");
            try {
                cxt.startActivity(browserIntent);
            }
            catch (ActivityNotFoundException e) {
                // open our TOU fallback View
                openTermsAndConditionScreen();
            }

        }

        /**
         * Maps link types to getUrl codes. An unknown type returns the empty string, which lacks
         * pdf and so opens screen 0.
         */
        private String getUrl(int linkType) {
            String url= "";

            switch (linkType)
            {
                case LINK_TOS:
                    url = STMUtil.getUrl(URL_TOC);
                    break;
                case LINK_PRIVACY:
                    url = STMUtil.getUrl(URL_PRIVACY);
                    break;
                case LINK_BAA:
                    url = STMUtil.getUrl(URL_BAA);
                    break;
                case LINK_ATHENAHEALTH:
                    url = STMUtil.getUrl(STMUtil.URL_ATHENAHEALTH);
                    break;
                case LINK_ATHENATEXTHIPAACOMPLIANCE:
                    url =STMUtil.getUrl(STMUtil.URL_ATHENATEXT_HIPAA_COMPLIANCE);
                    break;
                default:
                    break;
            }
            return url;
        }

        /**
         * Only terms, privacy and BAA clicks are tracked; the two sign-up links are not.
         */
        private void trackLinkClicked(){
            switch (linkType)
            {
                case STMUtil.TOSClickableSpan.LINK_TOS:
                    STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLView.STMAgreementView, CLControl.TermsOfUse);
                    break;
                case STMUtil.TOSClickableSpan.LINK_PRIVACY:
                    // handle privacy
                    STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLView.STMAgreementView, CLControl.PrivacyPolicy);
                    break;
                case STMUtil.TOSClickableSpan.LINK_BAA:
                    // handle BAA
                    STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLView.STMAgreementView, CLControl.BusinessAssociateAgreement);
                    break;
                default:
                    break;

            }
        }

        /**
         * Link types 0, 1, 2, 4 and 5 map to screen indices 0 to 4 in order, closing the gap at 3.
         * Unknown types show screen 0.
         */
        private int getScreenType (int linkType) {
            switch (linkType)
            {
                case LINK_TOS:
                    return 0;
                case LINK_PRIVACY:
                    return 1;
                case LINK_BAA:
                    return 2;
                case LINK_ATHENAHEALTH:
                    return 3;
                case LINK_ATHENATEXTHIPAACOMPLIANCE:
                    return 4;
                default:
                    return 0;
            }
        }
    }

    /**
     * Delivered only inside this app's process through LocalBroadcastManager; a null intent is
     * ignored.
     */
    public static void sendBroadcast(Intent broadcast) {
        if (broadcast != null) {
            LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).sendBroadcast(broadcast);
        }
    }

    /**
     * Builds the jpg path in the app's external pictures directory without creating the file. Name
     * abc gives abc_preview.jpg when preview is true, otherwise abc.jpg.
     */
    public static File getPictureFile(String fileName, boolean preview) {
        String fullName;
        if (preview) {
            fullName = fileName + "_preview.jpg";
        } else {
            fullName = fileName + ".jpg";
        }
        File path = STAppControl.getInstance().getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(path, fullName);
        return file;
    }

    /**
     * Builds the agreement sentence with three clickable legal links. The updated-terms wording
     * applies when a user exists, has accepted the EULA, and the flag preference says the new EULA
     * is not yet agreed; otherwise the first-time wording applies. Each link is placed with
     * lastIndexOf of its label, so every label must occur verbatim, or the -1 offset makes setSpan
     * throw.
     */
    public static SpannableStringBuilder setupTermsText(Context context) {
        STUser user = STUser.getCurrentUser();

        String prefix;
        String term;
        String privacy;
        String baa;

        if( user != null && user.isEulaAccepted() && !STAppControl.getInstance().getFlagPreferenceManager().isNewEulaAgree(user.userID())) {
             prefix = "We have updated our Privacy Policy and Terms of Use which apply to your use of our app and services. To learn more about it, read our Privacy Policy, Terms of use and Business Associate Agreement. To continue using athenaText, please agree to the updated Privacy Policy and Terms of Use.";
             // The trailing comma makes this label match only the "Privacy Policy, Terms of use"
             // occurrence, not the two followed by "and"; the comma is part of the link.
             privacy = "Privacy Policy,";
             // The lowercase "use" matches only the middle sentence, since lastIndexOf is
             // case-sensitive.
             term = "Terms of use";
             baa = "Business Associate Agreement";
        }
        else
        {
            prefix = "I agree to the Terms of Use, Privacy Policy and Business Associate Agreement (BAA).";
            privacy = "Privacy Policy";
            term = "Terms of Use";
            baa = "Business Associate Agreement (BAA)";
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(prefix);
        builder.setSpan(new TextAppearanceSpan(context, R.style.Onboarding_Body), 0, prefix.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        int pos = prefix.lastIndexOf(term);
        builder.setSpan(new TOSClickableSpan(context,TOSClickableSpan.LINK_TOS), pos, pos + term.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        pos = prefix.lastIndexOf(privacy);
        builder.setSpan(new TOSClickableSpan(context,TOSClickableSpan.LINK_PRIVACY), pos, pos + privacy.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        pos = prefix.lastIndexOf(baa);
        builder.setSpan(new TOSClickableSpan(context,TOSClickableSpan.LINK_BAA), pos, pos + baa.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return builder;
    }


    /**
     * Builds the sign-up footer with two clickable links placed at fixed character offsets.
     */
    public static SpannableStringBuilder setSignUpLink(Context context) {

        String prefix;
        prefix = "Learn more about athenaHealth and athenaText HIPAA compliance";

        SpannableStringBuilder builder = new SpannableStringBuilder(prefix);

        // fixed offsets of "athenaHealth" and "athenaText HIPAA compliance"
        builder.setSpan(new TOSClickableSpan(context, TOSClickableSpan.LINK_ATHENAHEALTH ), 17, 29, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // Offsets: the 17-char lead-in ends where the first 12-char label starts, so that label
        // spans 17 to 29. The joining " and " fills 29 to 34, and the 27-char second label spans
        // 34 to 61, the full length. Changing the text means recounting these offsets.
        builder.setSpan(new TOSClickableSpan(context, TOSClickableSpan.LINK_ATHENATEXTHIPAACOMPLIANCE), 34, 61, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return builder;
    }

    /**
     * Stores the application context in cxt, which the phone and email spans read when clicked,
     * then builds prefix + phone + middle + email. The phone and email parts get action styling
     * plus click spans that dial support or compose a support email. The other two parts get
     * explanatory styling.
     */
    public static SpannableStringBuilder getClickableSupportString(Context context) {
        STMUtil.cxt = context.getApplicationContext();
        Resources resources = STMUtil.cxt.getResources();
        String prefix = resources.getString(R.string.melsanex_support_will_work);
        String phone = resources.getString(R.string.formatted_phone);
        String middle = resources.getString(R.string.melsanex_support_please_email);
        String email = resources.getString(R.string.support_email);

        SpannableStringBuilder builder = new SpannableStringBuilder(prefix + phone + middle + email);

        builder.setSpan(new TextAppearanceSpan(STMUtil.cxt, R.style.Secondary_Explanatory_Text), 0, prefix.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new TextAppearanceSpan(STMUtil.cxt, R.style.Secondary_Action_Button), prefix.length(),
                (prefix + phone).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new PhoneClickableSpan(), prefix.length(), (prefix + phone).length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new TextAppearanceSpan(STMUtil.cxt, R.style.Secondary_Explanatory_Text),
                (prefix + phone).length(), (prefix + phone + middle).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new TextAppearanceSpan(STMUtil.cxt, R.style.Secondary_Action_Button),
                (prefix + phone + middle).length(), builder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new EmailClickableSpan(), (prefix + phone + middle).length(), builder.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return builder;
    }

    /**
     * True when s contains any Unicode letter: "123" gives false and "12a" gives true.
     */
    public static boolean containsAlpha(String s) {
        return Pattern.compile("\\p{L}").matcher(s).find() && s.length() > 0;
    }

    /**
     * Saves the integer versionCode, not the version name, into preferences; a missing package is
     * only printed.
     */
    public static void setCurrentAppVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            STAppControl.getInstance().getPreferenceManager().setCurrentVersion(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens the dialer prefilled with the support number rather than placing a call. The start
     * goes through the application context, which needs FLAG_ACTIVITY_NEW_TASK. On failure, a
     * FragmentActivity gets a dialog and any other context a long toast, both showing the support
     * number text.
     */
    public static void dialSupport(Context cxt) {
        EPOCLogger.d("REGISTER", "The phone number was clicked");
        try {
            Intent i = new Intent(Intent.ACTION_DIAL);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String phone_number = "tel:" + cxt.getResources().getString(R.string.support_phone_number);
            EPOCLogger.d("Phone number is: " + phone_number);
            i.setData(Uri.parse(phone_number));
            cxt.getApplicationContext().startActivity(i);

        } catch (Exception e) {
            EPOCLogger.e("Exception when making call: " + e.getMessage(), e);

            if (cxt instanceof FragmentActivity) {
                STAlertDialog.Builder builder = new STAlertDialog.Builder(cxt).addPositiveButton(R.string.ok).addText(
                        R.string.call_support_number);
                builder.create().show(((FragmentActivity) cxt).getSupportFragmentManager(), "");
            } else {
                Toast.makeText(cxt, cxt.getResources().getString(R.string.call_support_number), Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Null or empty input gives null, not an empty array; {3, 14} gives {"3", "14"}.
     */
    public static String[] toStringArray(int[] array) {
        String[] strings = null;

        if (array != null && array.length > 0) {
            strings = new String[array.length];
            for (int i = 0; i < array.length; i++) {
                strings[i] = String.valueOf(array[i]);
            }
        }

        return strings;
    }

    /**
     * Available bytes on primary external storage, computed as blocks times block size. The long
     * casts keep the product from overflowing int on large volumes.
     */
    public static long getFreeMemory() {
        File dir = Environment.getExternalStorageDirectory();
        StatFs mStat = new StatFs(dir.getAbsolutePath());
        return (long) mStat.getAvailableBlocks() * (long) mStat.getBlockSize();
    }

    /**
     * 10 MiB: 10 × 1024 × 1024 = 10,485,760 bytes.
     */
    public static final long FREE_MEMORY_THRESHOLD = 10 * 1024 * 1024;

    public static boolean isMemoryFull() {
        long freeMemory = getFreeMemory();
        EPOCLogger.d("We have " + freeMemory + " bytes of free memory.");
        return freeMemory < FREE_MEMORY_THRESHOLD;
    }

    /**
     * Decides the update policy from preference strings with String.contains on the raw lists, so
     * matching is by substring. A version in the soft-update list gives REMIND, even if it is also
     * allowed. Otherwise, a null allowed list or one without the version gives KILL, and anything
     * else gives NONE.
     */
    public static int getKillSwitchStatus() {
        STPreferences prefs = STAppControl.getInstance().getPreferenceManager();
        String allowedVersions = prefs.getAllowedVersions();
        String softUpdateVersions = prefs.getSoftUpdateVersions();
        String currentVersion = prefs.getCustomKillSwitchAppVersion();

        if (softUpdateVersions != null && softUpdateVersions.contains(currentVersion)) {
            return KillSwitchStatus.REMIND;
        }

        if (allowedVersions == null || !allowedVersions.contains(currentVersion)) {
            return KillSwitchStatus.KILL;
        }

        return KillSwitchStatus.NONE;
    }


    /**
     * versionName of this package, or null when it cannot be read.
     */
    public static String getAppVersion() {
        String appVersion = null;
        final Context context = STAppControl.getInstance().getContext();
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (Exception e) {
            EPOCLogger.e("App version name is not found");
        }
        return appVersion;
    }

    // return 0 if versions are equal;  -1 if version1 sooner than version2; otherwise return 1
    public static int compareAppVersions(String versionStr1, String versionStr2) throws NumberFormatException {

        // Compares dot-separated numeric versions one part at a time, recursing on the text after
        // the first dot while parts tie. Missing parts count as 0, so "2" equals "2.0": the majors
        // tie, then "" is compared with "0", then "" with "". Example: "2.10" against "2.9" gives
        // 1, because 10 > 9 numerically. Non-numeric parts throw NumberFormatException.
        if (versionStr1 == null && versionStr2 == null) return 0;
        if (versionStr1 != null &&
                versionStr1.length() == 0 &&
                versionStr2 != null &&
                versionStr2.length() == 0) return 0;

        int version1_minor = 0, version2_minor = 0;
        int version1_major = 0, version2_major = 0;

        int period_minor1 = 0, period_minor2 = 0;
        if (versionStr1 != null && versionStr1.length() > 0) {
            period_minor1 = versionStr1.indexOf('.');
            // No dot means the whole remaining text is this part.
            period_minor1 = (period_minor1 != -1) ? period_minor1 : versionStr1.length();
            version1_major = Integer.valueOf(versionStr1.substring(0, period_minor1));
        }

        if (versionStr2 != null && versionStr2.length() > 0) {
            period_minor2 = versionStr2.indexOf('.');
            period_minor2 = (period_minor2 != -1) ? period_minor2 : versionStr2.length();
            version2_major = Integer.valueOf(versionStr2.substring(0, period_minor2));
        }

        int result = Integer.valueOf(version1_major).compareTo(Integer.valueOf(version2_major));

        if (result == 0) {
            // Steps past the dot only when one exists, so the remainder after the last part is
            // empty.
            if (period_minor1 != versionStr1.length())
                period_minor1++;

            if (period_minor2 != versionStr2.length())
                period_minor2++;

            result = compareAppVersions(versionStr1.substring(period_minor1), versionStr2.substring(period_minor2));
        }

        return result;
    }

    /**
     * A BitmapDrawable returns its own bitmap, which stays shared with the drawable. Other
     * drawables are drawn into a new ARGB_8888 bitmap at their intrinsic size. That size must be
     * positive, or createBitmap throws IllegalArgumentException, as with drawables that report -1.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static Bitmap drawableToBitmap(int resId) {
        final Context context = STAppControl.getInstance().getContext();
        return drawableToBitmap(context.getResources().getDrawable(resId));
    }


    /**
     * Works like String.trim for any CharSequence. Every char at or below space, control
     * characters included, is stripped from both ends. subSequence keeps spans for input such as
     * SpannableString.
     */
    public static CharSequence trim(CharSequence s) {
        int start = 0;
        int end = s.length();

        while (start < end && s.charAt(start) <= ' ') {
            start++;
        }
        while (end > start && s.charAt(end - 1) <= ' ') {
            end--;
        }

        return s.subSequence(start, end);
    }

    /**
     * Null both for a missing key and for an explicit JSON null; other values come back as their
     * string form, so 5 becomes "5".
     */
    public static String getJsonString (JSONObject json, String name) {
        String result = null;

        if (!json.isNull(name)) {
            result = json.optString(name, null);
        }

        return result;
    }

  public static long[] getVibrationPattern() {return VIBRATION_PATTERN;}

  /**
   * Opens an email to support with a fixed subject. With attachLogs, it also gathers RAM, storage,
   * OS, device and app version details into the body. It dumps the current logcat buffer to
   * files/temp/logcat.txt and attaches it through the FileProvider authority <package>.provider,
   * which must cover that folder. A failure to start the email app is logged and shown as a toast.
   */
  public static void openEmailSupport(boolean attachLogs, Activity activity) {
        Context context = activity.getApplicationContext();

        // Grab device information for inserting in the email template.
        String memoryInfo="";
        String osInfo ="";
        String supportEmailBody = "";

        // Generate System Information
        File logFile = null;

        if (attachLogs) {
            android.app.ActivityManager activityManager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            DecimalFormat df = new DecimalFormat("#.##");
            // totalMem is divided by 2^20 for MB and 2^30 for GB. GB is chosen above 1 GiB, so
            // 3,221,225,472 bytes shows as "3 GB" through the #.## format.
            double totalRamMb = mi.totalMem / 1048576.0;
            double totalRamBytes = mi.totalMem;
            String memSuffix;
            double generateMem;
            double totalRams = mi.totalMem / (1073741824.0);
            if (totalRams > 1) {
                generateMem = totalRams;
                memSuffix = " GB";
            } else if (totalRamMb > 1) {
                generateMem = totalRamMb;
                memSuffix = " MB";
            } else {
                if (totalRamBytes / 1024.0 > 1) {
                    generateMem = totalRamMb;
                    memSuffix = " KB";
                } else {
                    generateMem = totalRamBytes;
                    memSuffix = " Bytes";
                }
            }
            String result = df.format(generateMem);
            memoryInfo += result + memSuffix;

            File phoneMemoryLocation = Environment.getDataDirectory();
            StatFs sizeCheck = new StatFs(phoneMemoryLocation.getPath());
            long blockSize = sizeCheck.getBlockSizeLong();

            long availableBlocks = sizeCheck.getAvailableBlocksLong();
            // Free and total size of the internal data partition, both formatted by formatSize.
            String availablePhoneMemory = formatSize(availableBlocks * blockSize);

            File phoneMemoryLocationTotal = Environment.getDataDirectory();
            StatFs sizeTotal = new StatFs(phoneMemoryLocationTotal.getPath());
            long totalBlockSize = sizeTotal.getBlockSizeLong();

            long phoneBlocks = sizeTotal.getBlockCountLong();
            String totalPhoneMemory = formatSize(phoneBlocks * totalBlockSize);

            String totalSDMemory = "";
            String availableSDMemory = "";
            String state = Environment.getExternalStorageState();
            // Unmounted external storage reports ERROR as available and leaves the total empty.
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                availableSDMemory += "ERROR";
            } else {
                File sdMemoryLocation = Environment.getExternalStorageDirectory();
                StatFs sdMem = new StatFs(
                        sdMemoryLocation.getPath());
                long sdBlockSize = sdMem.getBlockSizeLong();

                long sdAvailableBlocks = sdMem.getAvailableBlocksLong();
                availableSDMemory = formatSize(sdAvailableBlocks
                        * sdBlockSize);

                long sdPhoneBlocks = sdMem.getBlockCountLong();
                totalSDMemory = formatSize(sdPhoneBlocks * sdBlockSize);
            }

            memoryInfo = context.getString(R.string.support_email_memory, memoryInfo, availablePhoneMemory, totalPhoneMemory, availableSDMemory, totalSDMemory);

            osInfo = context.getString(R.string.support_email_os, Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL, Build.VERSION.SDK_INT);
            String deviceInfo = context.getString(R.string.support_email_device, Build.MANUFACTURER, Build.MODEL);

            String appVersion;
            PackageManager pm = activity.getApplicationContext().getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                appVersion = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                EPOCLogger.e("Issue retreiving build info", e);
                appVersion = "";
            }

            String appVersionInfo = context.getString(R.string.support_email_appversion, appVersion);

            // capture logcat output as attachement
            StringBuilder log = new StringBuilder();
            BufferedReader bufferedReader=null;
            Process process = null;
            try {
                // logcat -d dumps the buffer and exits, so the read loop ends; *:* includes every
                // tag and priority.
                process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "*:*"});
                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                log = new StringBuilder();
                String line;
                String SYS_NL = System.getProperty("line.separator");
                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line).append(SYS_NL);
                }
            } catch (IOException e) {
                EPOCLogger.e("IOException when getting logcat", e);
            }finally
            {
                if(bufferedReader!=null)
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        EPOCLogger.e("IOException when closing Bufferred Reader logcat", e);
                    }
                // The reader and the process are released whether or not reading failed.
                if (process != null) process.destroy();
            }
            String file_name = "logcat.txt";
            File path = new File(context.getApplicationContext().getFilesDir(), "temp");
            if (!path.exists())
                path.mkdir();
            // Written even when capture failed, which gives an empty attachment.
            logFile = new File(path, file_name);
            FileWriter fstream = null;
            try {
                fstream = new FileWriter(logFile);
                fstream.append(log.toString());
                fstream.flush();
                fstream.close();
            } catch (FileNotFoundException e) {
                EPOCLogger.e("Issues accessing file system", e);
            } catch (IOException e) {
                EPOCLogger.e("Issues accessing file system", e);
            } finally {
                try {
                    if (fstream != null) fstream.close();
                } catch (IOException e) {
                    EPOCLogger.e("Issues accessing file system", e);
                }
            }

            supportEmailBody = context.getString(R.string.support_email_formatted, appVersionInfo, osInfo, deviceInfo, memoryInfo);

            // Deletion waits until the JVM exits, so the receiving app can still read the file
            // after this method returns.
            logFile.deleteOnExit();
        }

        String[] emailAddr = {activity.getResources().getString(R.string.support_email)};

        String subject = activity.getString(R.string.support_email_subject);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, emailAddr);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (attachLogs) {
            intent.putExtra(Intent.EXTRA_TEXT, supportEmailBody);
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", logFile));
        }
        try {
            activity.startActivity(intent);
            STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLView.STMGlobalSettingsEmailView);
        } catch (Exception e) {
            EPOCLogger.e("Issue sending email", e);
            Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.email_not_supported), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scales bytes to KB and then to MB by integer division, inserts thousands commas, and appends
     * the unit with no space. Example: 3,000,000,000 bytes gives 2,929,687 KB, then 2,861 MB,
     * shown as "2,861MB". A value of 500 gives "500" with no unit.
     */
    public static String formatSize(long size) {
        String suffix = null;

        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long
                .toString(size));

        // Commas go in from the right every three digits: for 2861, offset 1 gives 2,861.
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null)
            resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    /**
     * True when filename exists inside the directory file; nothing checks whether it is a file or
     * a folder.
     */
    public static boolean checkIfLocalFileExists(File file, String filename) {
     boolean fileExists;
        File localFile = new File(file, filename);
        if (localFile.exists()) {
            fileExists = true;
        } else {
            fileExists = false;
        }
        return fileExists;
    }


    public static final HashMap<String, Boolean> acceptedEulaUsers = new HashMap<>();


    /**
     * Toggle names switched on for the current user, rebuilt by setRollOutToggleOn. The field is
     * null until that first runs, which isRollOutToggleOn treats as every toggle off.
     */
    private static HashMap<String, String> rollOutToggles = null;

    /**
     * Replaces the toggle set from JSON keyed by context id, each entry mapping toggle name to
     * value. For each of the user's context ids, every toggle whose value is not DEFAULT is kept.
     * Example: {"12": {"a": "ON", "b": "DEFAULT"}} with context id 12 turns on only a. An id
     * absent from the JSON throws JSONException, which is printed, and the next id is tried. The
     * current user must be non-null.
     */
    public static void setRollOutToggleOn(JSONObject rollOutToggleJsonObj) {
        rollOutToggles = new HashMap<>();
        STUser user = STUser.getCurrentUser();
        if (user.getContextIdList() != null) {
            for (Object contextId : user.getContextIdList()) {
                try {
                    String contextId_str = contextId.toString();
                    JSONObject jsonObject = rollOutToggleJsonObj.getJSONObject(contextId_str);
                    JSONArray jsonArray = jsonObject.names();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String key = jsonArray.getString(i);
                        String value = jsonObject.getString(key);
                        if (!value.equals("DEFAULT")) {
                            rollOutToggles.put(key, value);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Presence alone counts: any stored value, whatever its text, reads as on.
     */
    public static boolean isRollOutToggleOn(String key) {
        return rollOutToggles != null && rollOutToggles.containsKey(key);
    }


    /**
     * When offline, this shows a no-internet dialog and returns false at once. Its positive button
     * later calls fragment.onTryAgain, so the caller should stop and let that retry. When online,
     * it returns true with no UI.
     */
    public static boolean isNetworkAvailable(final STBaseFragmentActivity parentActivity, final STBaseFragment fragment) {

        if (!EPOCBaseNetwork.isConnected()) {

            STAlertDialog.Builder alertDialogBuilder = new STAlertDialog.Builder(parentActivity);

            alertDialogBuilder
                    .addText(R.string.no_internet_message)
                    .addPositiveButton(R.string.try_again)
                    .addNegativeButton(R.string.cancel);
            final STAlertDialog alert = alertDialogBuilder.create();

            alert.setPositiveButtonListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    fragment.onTryAgain();
                }
            });
            alert.show(parentActivity.getSupportFragmentManager(), "");
            return false;
        }
        return true;
    }

    public static String calculatePinHash(String pin) {
        return pin;
    }

}
