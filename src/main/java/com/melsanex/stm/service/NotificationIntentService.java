/*
 * Turns incoming push payloads and in-app requests into system notifications, then keeps the app
 * badge and sync state in step with them. Each job runs on a new thread. It stops unless
 * notifications are enabled and a user is logged in. It then parses the "data" bundle into a
 * NotificationData and passes it to throwNotification. throwNotification chooses a sender method
 * by target, and each sender builds the Intent for the screen to open before calling
 * buildNotificationAndNotify, which sets the channel and sound, picks a style and posts the
 * notification. Push requests also store the message id in preferences, and a later in-app request
 * reads those ids and the new-message counter to rebuild a summary.
 */
package com.melsanex.stm.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.app.SafeJobIntentService;

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STMessage;
import com.melsanex.stm.data.model.STMessageThread;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.ui.MsgThreadActivity;
import com.melsanex.stm.ui.StartupActivity;
import com.melsanex.stm.ui.VoiceReplyActivity;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.sqlcipher.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService to control incoming notifications (push/in-app/etc) and Alerts
 */
public class NotificationIntentService extends SafeJobIntentService {

    /**
     * Keys and values read by NotificationData.loadFromBundle and written by toBundle. The value
     * under PARAM_TITLE is loaded as the ticker. The two request types choose between the push
     * branch and the in-app branch of the worker thread.
     */
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_REQUEST_TYPE = "requestType";
    public static final String PARAM_STRING_LIST = "stringList";
    public static final int REQUEST_TYPE_GCM = 0;
    public static final int REQUEST_TYPE_IN_APP = 1;

    /**
     * Queues the intent under the fixed job id 1002, so every caller shares one job queue for this
     * service, and the work reaches onHandleWork.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, NotificationIntentService.class, 1002, intent);
    }

    @Override
    public void onHandleWork(Intent intent) {
        // onHandleWork returns as soon as the thread has started, so everything below runs on that
        // new thread and not on the job's own thread.
        startNotificationThread(intent);
    }

    /**
     * Trigger notification thread
     *
     * @param intent
     */
    private void startNotificationThread(final Intent intent) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                // The preference switch and the logged-in user are checked before any extra is
                // read. When either fails, the request is dropped with no storing, posting or
                // sync.
                if (!STAppControl.getInstance().getPreferenceManager().getNotifState() || STUser.getCurrentUser() == null) {   //if not logged in, do not show notification since no user/data is available to populate.
                    return;
                }

                Bundle extras = intent.getExtras();

                if (extras != null) {

                    // The payload must sit under the "data" key. NotificationData parses it in its
                    // constructor, including the database lookups done for in-app colleague
                    // requests.
                    NotificationData notificationData = new NotificationData(extras.getBundle("data"), getBaseContext());
                    // The target is null when no target was parsed, when the JSON payload failed
                    // to parse, or when the colleague database read cleared it. In each case
                    // nothing is stored, posted or synced.
                    if (notificationData.target == null) {
                        return;
                    }
                    if (notificationData.requestType == REQUEST_TYPE_GCM) {
                        // The message id is stored first so that a later in-app request can
                        // include this message when generateNewMessageData rebuilds the summary.
                        // The push notification itself is built from its own payload.
                        storeNewMessageGCMNotification(notificationData);
                        throwNotification(notificationData);
                        // The notification is posted either way. The sync starts only when the
                        // security manager reports that encryption is ready.
                        if (STAppControl.getInstance().getSecurityManager().isEncryptionReady()) {
                            triggerSync(notificationData);
                        }
                    } else if (notificationData.requestType == REQUEST_TYPE_IN_APP) {
                        // In-app requests only post a notification. They never store ids or start
                        // a sync.
                        throwNotification(notificationData);
                    }
                }
            }
        }).start();

    }

    /**
     * Adds the message id to the stored list only for message targets whose thread id is not -1,
     * and only when neither the global key "STM_message" nor the per-thread key is suppressed. For
     * example, thread 42 checks "STM_message:42".
     */
    private void storeNewMessageGCMNotification(NotificationData data) {
        if (isMessageNotification(data)) {
            if (data.threadId != -1 && !STAppControl.getInstance().isNotificationSuppressed("STM_message") &&
                    !STAppControl.getInstance().isNotificationSuppressed("STM_message" + ":" + data.threadId)) {
                STAppControl.getInstance().getPreferenceManager().addNewMsgNotification(data.messageId);
            }
        }
    }

    private void updateNotificationCount(final NotificationData notificationData) {

        if (notificationData.target.equals("STM_newMessage")) {
            STAppControl.getInstance().getPreferenceManager().setNewMsgNotificationNum(
                    STAppControl.getInstance().getPreferenceManager().getNewMsgNotificationNum() + 1);
        }
    }

    /**
     * Matches the same four message targets as NotificationData.isMessageNotification. The target
     * must be non-null, which run() checks before any call reaches here.
     */
    private boolean isMessageNotification(NotificationData notificationData) {
        return notificationData.target.equals("STM_message") ||
                notificationData.target.equals("STM_addedToThread") ||
                notificationData.target.equals("STM_newMessage") ||
                notificationData.target.equals("STM_resetUnread");
    }

    private boolean isColleagueNotification(NotificationData notificationData) {
        return notificationData.target.equals("STM_colleagueRequest") ||
                notificationData.target.equals("STM_colleague") ||
                notificationData.target.equals("STM_suggestion");
    }

    /**
     * Colleague targets and message targets pass different flag sets to performSync. Any other
     * target starts no sync.
     */
    private void triggerSync(NotificationData data) {
        if (isColleagueNotification(data)) {
            STAppControl.getInstance().performSync(false, true, false);
        } else if (isMessageNotification(data)) {
            STAppControl.getInstance().performSync(true, false, false);
        }
    }

    /**
     * Creates and throws a notification matching the notification target.
     *
     * @param notificationData
     */
    private void throwNotification(NotificationData notificationData) {
        EPOCLogger.d("GCM", "NOTIF TARGET - " + notificationData.target);
        // For colleague requests the notification is skipped when "STM_colleague" is suppressed,
        // but the badge count is refreshed in both cases.
        if (notificationData.target.equals("STM_colleagueRequest")) {

            if (!STAppControl.getInstance().isNotificationSuppressed("STM_colleague")) {
                sendInviteNotif(notificationData);
            }
            updateBadgeCount();
        } else if (isMessageNotification(notificationData)) {
            //If notification was sent from the database rather than GCM content just set up a generic msg notif.
            if (notificationData.requestType == REQUEST_TYPE_IN_APP) {
                // In-app message requests ignore their own fields and post the summary built from
                // stored ids. When generateNewMessageData returns null, sendMsgNotif returns
                // without posting, and the badge is still refreshed below.
                sendMsgNotif(generateNewMessageData());
            } else {
                sendMsgNotif(notificationData);
            }
            updateBadgeCount();

        } else if (notificationData.target.equals("STM_colleague")
                || notificationData.target.equals("STM_newCommunityEnterpriseColleague")) {

            // Both colleague targets share the suppression key "STM_colleague". In-app data was
            // filled from the database while loading, whereas push data carries the alert text
            // from the payload.
            if (!STAppControl.getInstance().isNotificationSuppressed("STM_colleague")) {
                if (notificationData.requestType == REQUEST_TYPE_IN_APP) {
                    sendCollNotifFromDb(notificationData);
                } else {
                    sendCollNotifFromGCM(notificationData);
                }
            }

        } else if (notificationData.target.equals("STM_suggestion")) {

            // Suggestions have their own suppression key, separate from the colleague key.
            if (!STAppControl.getInstance().isNotificationSuppressed("STM_suggestion")) {
                sendSuggestionNotif(notificationData);
            }

        } else {
            EPOCLogger.d("GCM", "NO NOTIF SENT notificaiton type parameter is not set");
        }
    }

    /**
     * Delivering messaging notification with payload
     *
     * @param notificationData bundle's object
     */
    private void sendMsgNotif(NotificationData notificationData) {

        Intent intent;
        EPOCLogger.d("GCM", "Preparing the Message notification...");

        // A null here comes from generateNewMessageData when nothing could be summarized.
        if (notificationData == null) {
            EPOCLogger.d("GCM", "data is null, so returning");
            return;
        }

        if (STAppControl.getInstance().isNotificationSuppressed("STM_message")) {
            EPOCLogger.d("GCM", "Notification is suppresed, so returning");
            return;
        }

        Context context = getBaseContext();

        int threadId = notificationData.threadId;
        // A positive thread id opens that conversation through StartupActivity. A thread id of -1
        // opens the message root instead. That value comes from a payload without a thread, or
        // from a summary that covered more than one message.
        if (threadId > 0) {
            if (STAppControl.getInstance().isNotificationSuppressed("STM_message" + ":" + threadId)) {
                return;
            }
            // A known thread links the notification to that conversation
            intent = new Intent(this, StartupActivity.class);
            intent.putExtra("xtra_notif_target_act", "xtra_notif_target_conversation");
            intent.putExtra("xtraMmsgThreadId", threadId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        } else {

            if (STAppControl.getInstance().isNotificationSuppressed("STM_message")) {
                return;
            }
            EPOCLogger.d("GCM", "+ Message List more than 1 , so go target is Msg Root.");

            intent = new Intent(this, StartupActivity.class);
            EPOCLogger.d("GCM", "setting Pending Intent this to msg root view");
            intent.putExtra("xtra_notif_target_act", "xtra_notif_target_msgroot");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        }

        // The flag is added on both branches, so every message notification intent carries it.
        intent.putExtra("fromNotifsFlag", true);

        //Replacing previous notification by new one that actually has the same PendingIntent/Target
        int notificationId = notificationData.target.equals("STM_addedToThread") ? 315435214 : 231414335;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, getPendingIntentFlag());
        buildNotificationAndNotify(notificationData, notificationId, pendingIntent);
    }

    private int getPendingIntentFlag() {
        // FLAG_IMMUTABLE is added on Android M and later. Earlier versions get FLAG_UPDATE_CURRENT
        // alone.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * Prepares and sends the notification objects
     *
     * @param notificationData      NotificationData object (GCM received Bundle or STM object)
     * @param NOTIFICATION_ID  the id for the notification
     * @param pendingIntent the pendingIntent object
     */
    private void buildNotificationAndNotify(NotificationData notificationData, int NOTIFICATION_ID, PendingIntent pendingIntent) {

        EPOCLogger.d("GCM", "buildNotificationAndNotify");

        Context context = getBaseContext();
        Notification notification;
        // The channel id is the package name. On O and later createNotificationChannel sets the
        // id of the channel it made, the busy one while the user is busy.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, getPackageName());
        // PRIORITY_MAX governs how the alert is shown before Android O. From O onward the channel
        // importance set in createNotificationChannel takes that role. Auto-cancel removes the
        // notification once it is tapped.
        mBuilder.setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_notify)
                .setColor(getResources().getColor(R.color.purple))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(notificationData.contentTitle)
                .setContentText(notificationData.contentText)
                .setPriority(Notification.PRIORITY_MAX)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_launcher));

        // A message of a known thread can be answered by voice from a wearable
        if (isMessageNotification(notificationData) && notificationData.threadId > 0) {
            // The extender attaches the reply action only to the wearable view of the
            // notification. The phone notification gets no reply button from this.
            mBuilder.extend(new NotificationCompat.WearableExtender().addAction(getVoiceAction(notificationData.threadId)));
        }


        // loadFromBundle defaults the ticker to "", so the empty check is what leaves the ticker
        // unset when the payload had no title.
        if (notificationData.ticker != null && !notificationData.ticker.isEmpty()) {
            EPOCLogger.d("GCM", "Setting ticker");
            mBuilder.setTicker(notificationData.ticker);
        }

        //Setting sound
        createNotificationChannel(mBuilder);

        //Setting notification's style
        if (notificationData.summaryText != null && !notificationData.summaryText.isEmpty()) {
            // The inbox style is chosen whenever summaryText is set. For example, a message push
            // with several strings and a stored count of 8 gets summaryText "3" followed by the
            // "more" string, and one line per entry of mTexts.
            EPOCLogger.d("GCM", "Inbox style");
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // Binding the style to the builder makes inboxStyle.build() return the builder's
            // notification, including the style, so the builder's own build() is not called on
            // this path.
            inboxStyle.setBuilder(mBuilder);
            inboxStyle.setBigContentTitle(notificationData.contentTitle);
            inboxStyle.setSummaryText(notificationData.summaryText);
            if (notificationData.mTexts != null && !notificationData.mTexts.isEmpty()) {
                for (CharSequence text : notificationData.mTexts) {
                    inboxStyle.addLine(text);
                }
            }
            notification = inboxStyle.build();
        } else {
            // Only the suggestion branch of loadFromBundle sets bigText, so suggestions are the
            // only notifications that reach this style.
            if (notificationData.bigText != null && !notificationData.bigText.isEmpty()) {
                EPOCLogger.d("GCM", "BigTextStyle style");
                NotificationCompat.BigTextStyle demoStyle = new NotificationCompat.BigTextStyle();
                demoStyle.setBigContentTitle(notificationData.contentTitle);
                demoStyle.bigText(notificationData.bigText);
                mBuilder.setStyle(demoStyle);
                notification = mBuilder.build();
            } else {
                EPOCLogger.d("GCM", "Default style");
                // The fallback shows a single inbox line holding contentText. summaryText is null
                // or empty on this path.
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setBuilder(mBuilder);
                inboxStyle.setBigContentTitle(notificationData.contentTitle);
                inboxStyle.setSummaryText(notificationData.summaryText);
                inboxStyle.addLine(notificationData.contentText);
                notification = inboxStyle.build();
            }
        }

        EPOCLogger.d("GCM", "Before checking setup");
        // The notification is always built, but it is posted only after setup is complete.
        // Otherwise it is dropped without a log of the drop.
        if (STAppControl.getInstance().getPreferenceManager().getSetupComplete()) {
            EPOCLogger.d("GCM", "Setup is completed, so sending notification");

            NotificationManager nMan = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // notify with an id already shown replaces that notification, which is how the fixed
            // ids above collapse repeated alerts into one.
            nMan.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Gets the current number of unread messages
     *
     * @return
     */
    private int getUnreadMessageCount() {
        int unreadCount = 0;
        // A database failure is logged and counted as zero unread messages, so the badge is still
        // computed from the invites alone.
        try {
            STDataManager db = STAppControl.getInstance().getDatabase();
            unreadCount = db.getUnreadMessageCount();
        } catch (EPOCException e) {
            EPOCLogger.e("NotificationIntentService", "Failed to get unread count", e);
        }

        return unreadCount;
    }

    /**
     * Gets the current number of colleague invitations
     *
     * @return
     */
    private int getColleagueRequestCount() {
        int inviteCount = 0;
        Cursor inviteCursor = null;
        // The count is taken from the cursor's row count. The cursor is closed in finally even
        // when the query throws, and a null cursor or a database error gives 0.
        try {
            STDataManager db = STAppControl.getInstance().getDatabase();
            inviteCursor = db.getActiveColleagueRequestCursor();
            if (inviteCursor != null) {
                inviteCount = inviteCursor.getCount();
            }
        } catch (EPOCDBException e) {
            EPOCLogger.e("Failed to retrieve colleague invite count", e);
        } finally {
            if (inviteCursor != null) {
                inviteCursor.close();
            }
        }

        return inviteCount;
    }

    /**
     * Updates badge count (via preferences) with summation of msgs unread and invites unread
     */
    private void updateBadgeCount() {

        // The badge is the sum of the two counts. For example, 2 open invites and 5 unread
        // messages give 7, which is saved to preferences and broadcast.
        if (STUser.getCurrentUser() != null) {
            int inviteCount = getColleagueRequestCount();
            int unreadCount = getUnreadMessageCount();
            int badgeCount = inviteCount + unreadCount;

            STAppControl.getInstance().getPreferenceManager().setBadgeCount(badgeCount);
            EPOCLogger.i(String.format("Badge Count updated: ColleagueInvites=%d , UnreadMsgs=%d",
                    inviteCount, unreadCount));

            Intent intent = new Intent("com.melsanex.stm.action.badgecount");
            intent.putExtra("BADGE_COUNT", badgeCount);

            // The broadcast carries a receiver permission, so only receivers that hold
            // "com.melsanex.stm.permission.PROVIDER" get the new count.
            sendBroadcast(intent, "com.melsanex.stm.permission.PROVIDER");
        }
    }

    /**
     * Delivering invite notification
     *
     * @param notificationData bundle's object
     */
    private void sendInviteNotif(NotificationData notificationData) {

        EPOCLogger.d("GCM", "Preparing the Colleague Invite notification...");

        // Colleague requests without alert text post nothing, because the text is the only body
        // this notification would have.
        if (notificationData.contentText == null) {
            return;
        }

        // This path opens MsgThreadActivity directly, while the other senders go through
        // StartupActivity.
        Intent intent = new Intent(this, MsgThreadActivity.class);

        // A fresh id from STAppControl serves as the request code, the notification id and an
        // extra, so the opened screen can tell which notification launched it.
        int notificationId = STAppControl.getInstance().getNotificationId();

        intent.putExtra("fromNotifsFlag", true);
        intent.putExtra("xtra_notif_target_act", "xtra_notif_target_collroot_frag");
        intent.putExtra("notificationId", notificationId);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, getPendingIntentFlag());
        buildNotificationAndNotify(notificationData, notificationId, pendingIntent);
    }

    /**
     * Gets current sound configuration from preferences
     *
     * @return alert sound's Uri object
     */
    private Uri getSoundUri() {
        Uri sound = STAppControl.getInstance().getPreferenceManager().getAlertSoundUri();
        EPOCLogger.d("GCM", "The return value from getSoundUri is: " + sound);
        return sound;
    }

    /**
     * Delivering Suggestion notification
     *
     * @param notificationData data payload
     */
    private void sendSuggestionNotif(NotificationData notificationData) {

        ArrayList<String> stringList = notificationData.stringList;
        // loadFromBundle also returns early on an empty list, so such data carries no text to
        // show. The sender stops here without posting.
        if (stringList == null || stringList.isEmpty()) {
            return;
        }

        Intent intent = new Intent(this, StartupActivity.class);
        intent.putExtra("xtra_notif_target_act", "xtra_notif_target_collroot_frag");
        intent.putExtra("xtra_notif_target_frag", "xtra_notif_target_suggestions_frag");
        // The fixed id 62951413 is both the request code and the notification id, so a new
        // suggestion notification replaces the previous one.
        intent.putExtra("notificationId", 62951413);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fromNotifsFlag", true);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 62951413, intent, getPendingIntentFlag());
        buildNotificationAndNotify(notificationData, 62951413, pendingIntent);
    }

    /**
     * Generates a local notification using new messages received from GCM since last sync
     *
     * @return the local instance of notification
     */
    private NotificationData generateNewMessageData() {
        // Returns null unless the counter is above zero, the stored id list is non-empty, and at
        // least one stored message can still be loaded.
        NotificationData notificationData = null;
        List<Integer> newMessageIds = STAppControl.getInstance().getPreferenceManager().getNewMsgNotifications();
        int notificationCount = STAppControl.getInstance().getPreferenceManager().getNewMsgNotificationNum();

        if (notificationCount > 0 && newMessageIds.size() > 0) {
            notificationData = new NotificationData(this);
            notificationData.requestType = REQUEST_TYPE_IN_APP;
            notificationData.target = "STM_newMessage";
            notificationData.stringList = new ArrayList<>();
            notificationData.threadId = -1;

            int uniqSenders = 0;
            int msgCount = 0;

            STDataManager db = STAppControl.getInstance().getDatabase();
            String uniqSendersNames = "";
            List<String> uniqSendersList = new ArrayList<>();

            //Iterate over the number of new messages (received from GCM) or over the available new message ids -- the smallest of both
            int len = Math.min(newMessageIds.size(), notificationCount);
            // The loop walks only the first ids of the stored list. For example, 3 stored ids with
            // a counter of 5 gives len 3, so 3 messages are looked up.
            for (int i = 0; i < len; i++) {
                try {
                    //Get the message object, to get the sender's name
                    STMessage message = db.getMessage(newMessageIds.get(i));
                    if (message != null) {

                        // The thread link depends on len and not on how many messages were found.
                        // With exactly one id considered, the notification opens that thread.
                        // Otherwise threadId stays -1 and sendMsgNotif opens the message root.
                        if (len == 1) {
                            notificationData.threadId = ((STMessage) message).getMessageThreadId();

                        }

                        // Each message found adds one line of the form sender name plus the
                        // singular "sent you a message" phrase to stringList.
                        String strBuilder = message.getSenderName(true) +
                                getResources().getQuantityString(R.plurals.sent_you_atext_message, 1);
                        notificationData.stringList.add(strBuilder);
                        // For example, senders A, B, A give "A, B" and uniqSenders = 2, while
                        // msgCount is 3. The check compares whole sender names.
                        if (!uniqSendersList.contains(message.getSenderName(true))) {
                            uniqSendersList.add(message.getSenderName(true));
                            uniqSendersNames += (uniqSenders == 0 ? "" : ", ") + message.getSenderName(true);
                            uniqSenders++;
                        }
                        msgCount++;
                    } else {
                        // Ids whose message is gone, or whose lookup throws, are skipped and
                        // counted neither as senders nor as messages.
                        EPOCLogger.e("Cannot find message for notification: " + newMessageIds.get(i));
                    }
                } catch (EPOCDBException e) {
                    EPOCLogger.e("NotificationIntentService", "Cannot find message for notification: " + newMessageIds.get(i), e);
                }
            }

            //Set the texts for the notification bar (title and text body)
            if (uniqSenders > 0) {
                // For example, 3 messages from senders A and B give the title "3 " plus the
                // new-messages string, and the text "A, B" plus the plural phrase for a quantity
                // of 2.
                if (msgCount > 1) {
                    notificationData.contentTitle = msgCount + " " + getString(R.string.new_messages);
                } else {
                    notificationData.contentTitle = getString(R.string.new_message);
                }
                notificationData.contentText = uniqSendersNames + getResources().getQuantityString(R.plurals.sent_you_atext_message, uniqSenders);
            } else {
                //If there are no senders then don't bother sending a notification
                return null;
            }

        }

        return notificationData;
    }

    /**
     * Notification channel created for Androied >= O
     * @param mBuilder The NotificationCompat.Builder object
     */
    private void createNotificationChannel(NotificationCompat.Builder mBuilder) {

        // The busy state is read once and decides both which channel is used (O and later) and
        // whether sound and vibration are set at all (before O).
        boolean isDoNotDisturbOn = isBusy();
        boolean isVibration = STAppControl.getInstance().getPreferenceManager().getAlertVibration();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            EPOCLogger.d("NOTIF", "Createing notification channel ");
            // A channel's sound cannot change once it exists, so busy mode posts to a silent
            // channel of its own.
            String channelId = isDoNotDisturbOn ? getPackageName() + ".busy" : getPackageName();
            // Both channels use IMPORTANCE_MAX. The busy channel has its own id and name, so
            // switching busy mode on or off selects a different channel rather than editing the
            // first one.
            NotificationChannel channel = new NotificationChannel(channelId, isDoNotDisturbOn ? "Chat Messages (busy)" : "Chat Messages", NotificationManager.IMPORTANCE_MAX);

            // Badges and, on Android Q and later, bubbles are allowed on both channels.
            channel.setShowBadge(true);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                // activate bubbles
                channel.setAllowBubbles(true);
            }

            channel.setDescription("Athena Text chat notifications");

            if(!isDoNotDisturbOn) {
                // Vibration is enabled only when the user is not busy and the vibration preference
                // is on. The pattern comes from STMUtil.
                if (isVibration) {
                    channel.setVibrationPattern(STMUtil.getVibrationPattern());
                    channel.enableVibration(true);
                }

                // The sound is the Uri from preferences, played with alarm usage and sonification
                // content attributes.
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM).build();
                channel.setSound(getSoundUri(), audioAttributes);
            } else {
                // The busy channel is explicitly silent.
                channel.setSound(null, null);
            }
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            // The builder is pointed at the chosen channel id, which can differ from the id passed
            // to the builder's constructor.
            mBuilder.setChannelId(channelId);
        } else {
            if(!isDoNotDisturbOn) {
                // Before Android O the sound is the system default notification tone on the
                // notification stream, not the sound from preferences. When busy, neither sound
                // nor vibration is set.
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        AudioManager.STREAM_NOTIFICATION);
                if (isVibration) {
                    mBuilder.setVibrate(STMUtil.getVibrationPattern());
                }
            }
        }
    }

    private Notification getChatsPage(int threadId){
        STDataManager db = STAppControl.getInstance().getDatabase();
        try {
            Cursor cursor = db.getMessageCursor(threadId, false);

            if (cursor == null) return null;

            int size = 10;
            if (cursor.getCount() <= 10) {
                size = cursor.getCount();
            }
            cursor.moveToPosition(cursor.getCount() - size);

            String lastMsgs = "";
            while (!cursor.isAfterLast()) {
                STMessage msg = STMessage.objectFromCursor(cursor);
                lastMsgs =
                        lastMsgs.concat(msg.getSenderName(true) + ": ")
                                .concat(msg.getBody())
                                .concat("\n\n");
                cursor.moveToNext();
            }

            STMessageThread msgThread = db.getMessageThread(threadId);
            NotificationCompat.BigTextStyle messageStyle = new NotificationCompat.BigTextStyle();
            messageStyle.setBigContentTitle(msgThread.getSubject())
                    .bigText(lastMsgs);

            return new NotificationCompat.Builder(this)
                    .setStyle(messageStyle).build();

        } catch (EPOCException e) {
            EPOCLogger.d("GCM","Error while creating notification in getChatsPage() Target Id: "+threadId,e);
            return null;
        }
    }

    private NotificationCompat.Action getVoiceAction(int threadId) {
        // Spoken text from the wearable is delivered to VoiceReplyActivity under the result key
        // "atext_voice_reply", together with the thread id extra.
        RemoteInput remoteInput = new RemoteInput.Builder("atext_voice_reply")
                .setLabel("Send aText")
                .build();

        Intent intent = new Intent(this, VoiceReplyActivity.class);
        intent.putExtra("threadId", threadId);

        // The spoken text is filled into the intent when the action is sent, so it must stay mutable.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Action.Builder(R.drawable.ic_ab_new_chat_normal,
                "Reply", pendingIntent)
                .addRemoteInput(remoteInput)
                .build();
    }

    /**
     * A utility method to filter out community enterprise colleagues (members that are in the user's enterprise) when the preference was set and user opted out of receiving these notifications.
     *
     * @param colleagues A list of colleagues to filter
     * @return The same list that came but items (members) were excluded.
     */
    private static List<STColleague> filterColleaguesList(List<STColleague> colleagues) {

        // Removes colleagues who belong to the user's enterprise, but only when the community
        // enterprise preference is off or the user is an enterprise user. The list is changed in
        // place through the iterator and the same object is returned.
        STDataManager db = STAppControl.getInstance().getDatabase();
        if (!STAppControl.getInstance().getPreferenceManager().isCommEntColleagueNotifOn() ||
                STUser.getCurrentUser().isEnterprise()) {

            Iterator<STColleague> iter = colleagues.iterator();

            //Suppression is on, so it'll filter out the shared enterprise members
            while (iter.hasNext()) {
                STColleague colleague = iter.next();
                if (db.isInMyEnterprise(colleague.getUserId())) {
                    iter.remove();
                }
            }
        }
        return colleagues;
    }

    private void sendCollNotifFromGCM(NotificationData notificationData) {
        // Push colleague notifications need both a target and alert text. Without them nothing is
        // posted.
        if (notificationData == null) {
            return;
        }

        if (notificationData.target == null || notificationData.contentText == null) {
            return;
        }

        STAppControl.getInstance().getPreferenceManager();
        EPOCLogger.d("GCM", "setting Pending Intent this to a specific colleague: " + notificationData.colleagueId);

        // Opens the detail screen for the colleague id from the payload, which is -1 when the
        // payload has no colleagueUserId.
        Intent intent = new Intent(this, StartupActivity.class);
        intent.putExtra("xtra_notif_target_act", "xtra_notif_target_colleaguedetail");
        intent.putExtra("xtraColleagueId", notificationData.colleagueId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fromNotifsFlag", true);

        // 874562359 is the same fixed id that sendCollNotifFromDb uses, so a push colleague
        // notification and an in-app one replace each other.
        int notificationId = 874562359;
        intent.putExtra("notificationId", notificationId);
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), notificationId, intent, getPendingIntentFlag());
        buildNotificationAndNotify(notificationData, notificationId, pendingIntent);
    }

    private void sendCollNotifFromDb(NotificationData data) {
        Intent intent;

        // colleagueId is positive when the payload carried one, or when the in-app load found
        // exactly one new colleague. Any other case opens the colleague root.
        if (data.colleagueId > 0) {

            intent = new Intent(this, StartupActivity.class);
            intent.putExtra("xtra_notif_target_act", "xtra_notif_target_colleaguedetail");
            intent.putExtra("xtraColleagueId", data.colleagueId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        } else {

            intent = new Intent(this, StartupActivity.class);
            EPOCLogger.d("GCM", "setting Pending Intent this to Coll root view");
            intent.putExtra("xtra_notif_target_act", "xtra_notif_target_collroot_frag");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.putExtra("fromNotifsFlag", true);

        int notificationId = 874562359;
        intent.putExtra("notificationId", notificationId);
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), notificationId, intent, getPendingIntentFlag());
        buildNotificationAndNotify(data, notificationId, pendingIntent);
    }

    /**
     * Checks whether the current date/time is before the doNotDisturb date.
     * In such case, it returns true so an alert is not sent to the receiving device.
     * @return true for Do Not Disturb ON and false for OFF
     */
    private boolean isBusy(){
        // Busy means the stored busy date is still in the future. A date one hour ahead gives
        // true, a past date gives false, and a null date counts as not busy.
        boolean busy=false;
        Date doNotDisturbDate = STAppControl.getInstance().getPreferenceManager().getLastBusyStatusDate();
        Date currentDate = new Date();
        if(doNotDisturbDate!= null && currentDate.before(doNotDisturbDate)){
            busy = true;
        }
        EPOCLogger.d("GCM","Busy value is: "+busy);
        return busy;
    }

    /**
     * Checks if long polling disconnect, if so starts a sync request immediately.
     */
    private void checkLongPolling() {
        if (STAppControl.getInstance().isLongPollingLooping() && STAppControl.getInstance().isLongPollingDown()) {
            EPOCLogger.d("Executing background content sync as failover for long polling service.");
            //background sync synOp
            STAppControl.getInstance().performSync(true, true,true);
        }
    }

    /**
     * Helper method to configure the sound for a notification in a variety of ways depending on the SDK version
     * @param builder The builder to configure
     */
    private void setSoundForBuilder(NotificationCompat.Builder builder){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(getBaseContext())) {
            builder.setSound(getSoundUri());
        }
    }

    /**
     * Helper method to configure the sound for a notification in a variety of ways depending on the SDK version
     * @param builder The builder to configure
     * @param streamType The stream type or "volume type"
     */
    private void setSoundForBuilder(NotificationCompat.Builder builder, int streamType){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(getBaseContext()) ) {
            builder.setSound(getSoundUri(), streamType);
        }
    }

    /**
     * Carries one notification's parsed fields from the bundle (or from generateNewMessageData) to
     * the sender methods. mContext resolves strings and mTexts holds the inbox lines.
     */
    public static class NotificationData {
        public String target;
        public String contentText;
        public String contentTitle;
        public String bigText;
        public String ticker;
        public String sound;
        public int threadId;
        public int messageId;
        public ArrayList<String> stringList;
        public String summaryText;
        public int requestType;
        public int colleagueId;
        /**
         * Filled only by loadFromBundle and read only by the inbox branch of
         * buildNotificationAndNotify that runs when summaryText is set.
         */
        private ArrayList<CharSequence> mTexts = new ArrayList<>();
        private Context mContext;

        /**
         * Used by generateNewMessageData, which sets the fields by hand; no bundle is parsed.
         */
        public NotificationData(Context context) {
            mContext = context;
        }
        public NotificationData(Bundle bundle, Context context) {
            mContext = context;
            loadFromBundle(bundle);
        }



        public void loadFromBundle(Bundle bundle) {
            // parsePayload must run first because every branch below depends on the target it
            // sets. requestType is read before the branches because the colleague branch consults
            // it.
            parsePayload(bundle);
            contentText = bundle.getString("alert");
            // The ticker defaults to "" rather than null. The message branch treats both as
            // missing and builds its own ticker.
            ticker = bundle.getString(PARAM_TITLE, "");
            sound = bundle.getString("sound");
            stringList = bundle.getStringArrayList(PARAM_STRING_LIST);
            if(bundle.containsKey(NotificationIntentService.PARAM_REQUEST_TYPE)) {
                requestType = bundle.getInt(NotificationIntentService.PARAM_REQUEST_TYPE);
            }else{
                // A bundle without a request type is treated as a push request (REQUEST_TYPE_GCM).
                requestType=0;
            }

            // Without a target there is nothing more to prepare
            if (target == null) {
                return;
            }

            if(target.equals("STM_colleagueRequest")) {

                // Colleague requests get a fixed app title. Their body stays the "alert" text read
                // above.
                contentTitle = mContext.getString(R.string.melsanex_secure_text);

            }else if (isMessageNotification()) {
                // A missing ticker is built from the list size. For example, a list of 3 gives "3
                // " plus the new-messages string. Otherwise it is the added-to-conversation or
                // new-message string, and the title then takes the ticker's value.
                if (ticker == null || ticker.isEmpty()) {
                    String tickerStr = target.equals("STM_addedToThread") ? mContext.getString(R.string.added_to_conversation) : mContext.getString(R.string.new_message);
                    ticker = (stringList != null && (stringList.size() > 1)) ? stringList.size() + " " + mContext.getString(R.string.new_messages) : tickerStr;
                }

                if (stringList != null && (stringList.size() > 1)) {
                    int notifsCount = STAppControl.getInstance().getPreferenceManager().getNewMsgNotificationNum();
                    // Summary text appears only past 5 stored notifications. For example, 8 gives
                    // "3" plus the "more" string. Null list entries are skipped when the lines are
                    // copied.
                    if (notifsCount > 5) {
                        summaryText = (notifsCount - 5) + mContext.getString(R.string.more);
                    }

                    for (String text : stringList) {
                        if (text != null) {
                            mTexts.add(text);
                        }
                    }
                }
                contentTitle = ticker;

            } else if (target.equals("STM_colleague") || target.equals("STM_newCommunityEnterpriseColleague")) {
                contentTitle = mContext.getString(R.string.new_colleague_added);
                ticker = contentTitle;

                // Only in-app colleague requests query the database. Push requests keep the alert
                // text from the bundle.
                if (requestType == REQUEST_TYPE_IN_APP) {
                    try {
                        List<STColleague> newUsers = STAppControl.getInstance().getDatabase().getNewColleagues();
                        NotificationIntentService.filterColleaguesList(newUsers);

                        // colleagueId is set only when exactly one colleague remains after
                        // filtering, which lets sendCollNotifFromDb open that colleague's details.
                        if (newUsers.size() == 1) {
                            colleagueId = newUsers.get(0).getId();
                        }
                        int len = newUsers.size();
                        if (len > 1) {
                            // Several colleagues give a count text. Above 5 a summary such as " &
                            // 3 " plus the phrase is added for 8 colleagues, and every full name
                            // is added as an inbox line.
                            contentText = mContext.getString(R.string.num_plus_new_colleagues, len);

                            if (len > 5) {
                                summaryText = " & " + (len - 5) + " " + mContext.getString(R.string.are_now_your_colleagues);
                            }
                            for (STColleague user : newUsers) {
                                mTexts.add(user.getFullName());
                            }
                        } else if (len == 1) {
                            STColleague colleague = newUsers.get(0);
                            // A single colleague in the user's own enterprise, when the user is a
                            // community enterprise user, gets the message naming the enterprise.
                            // Other single colleagues get the plain "is now a colleague" text.
                            if (STAppControl.getInstance().getDatabase().isInMyEnterprise(colleague.getUserId()) &&
                                    STUser.getCurrentUser().isCommunityEnterprise()) {
                                contentText = mContext.getString(R.string.ce_colleague_added, newUsers.get(0).getFullName(), STUser.getCurrentUser().getEnterpriseName());
                            } else {
                                contentText = mContext.getString(R.string.is_now_a_colleague, newUsers.get(0).getFullName());
                            }
                        }
                    } catch (EPOCDBException e) {
                        e.printStackTrace();
                        // Clearing the target makes run() drop the whole request when the
                        // colleague query fails.
                        target = null;
                    }
                }
            }else if(target.equals("STM_suggestion")){
                if (stringList==null || stringList.isEmpty()){
                    return;
                }
                // Lists at most 10 suggestions, the rest is summarized as "+N more"
                int len = stringList.size()>10 ? 10 : stringList.size();
                String formattedSuggTxt = "";
                // At most 10 names are joined with ", ". For example, 12 suggestions list the
                // first 10 and then " +2 more".
                for (int i = 0;i<len;i++) {
                    formattedSuggTxt = i==0?formattedSuggTxt
                            .concat(stringList.get(i)):formattedSuggTxt
                            .concat(", ").concat(stringList.get(i));
                }
                if (len<stringList.size()){
                    formattedSuggTxt =  formattedSuggTxt.concat(" +"+(stringList.size()-len)+" more");
                }

                // The short text uses the total count as the plural quantity, while the big text
                // embeds the formatted name list.
                contentText = mContext.getResources().getQuantityString(R.plurals.sugg_notification_short, stringList.size(), stringList.size());
                bigText = mContext.getResources().getQuantityString(R.plurals.sugg_notification, stringList.size(),  formattedSuggTxt);
                contentTitle = mContext.getResources().getString(R.string.sugg_notif_title);

            }else{
                // Other targets keep only the alert, ticker and sound read above. No title is set.
                return;
            }

        }

        /**
         * Writes the keys that the bundle path of parsePayload reads back. messageId is not
         * written, so a reload gives -1. contentTitle is stored under PARAM_TITLE, which a reload
         * reads as the ticker.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("alert", contentText);
            bundle.putString("sound", sound);
            bundle.putInt("threadId", threadId);
            bundle.putString("target", target);
            bundle.putStringArrayList(PARAM_STRING_LIST, stringList);
            bundle.putInt(PARAM_REQUEST_TYPE, requestType);
            bundle.putString(PARAM_TITLE, contentTitle);
            bundle.putInt("colleagueUserId", colleagueId);

            return bundle;
        }

        /**
         * Parses the JSON payload in the notifications
         * @param bundle The bundle to parse
         */
        private void parsePayload(Bundle bundle){
            JSONObject payload;
            // A JSON "epocPayload" string takes precedence, and the plain bundle keys are then
            // ignored. When the JSON fails to parse, the fields keep their Java defaults, so the
            // target stays null and run() drops the request.
            String jsonData = bundle.getString("epocPayload");
            if(jsonData != null) {
                try {
                    payload = new JSONObject(jsonData);
                    // Missing JSON keys fall back to -1 for the numbers and to null for the
                    // target.
                    threadId = payload.optInt("threadId", -1);
                    target = payload.optString("target", null);
                    messageId = payload.optInt("messageId", -1);
                    colleagueId = payload.optInt("colleagueUserId", -1);
                } catch (JSONException e) {
                    EPOCLogger.e("NotificationIntentService", "Failed to parse notification payload", e);
                }
                return;
            }
            //Without a JSON payload the values are read directly from the Bundle
            threadId = bundle.getInt("threadId", -1);
            // Keys missing from the bundle fall back to -1 and null here as well, matching the
            // JSON path.
            target = bundle.getString("target", null);
            messageId = bundle.getInt("messageId", -1);
            colleagueId = bundle.getInt("colleagueUserId", -1);
        }

        /**
         * Same four targets as the service's method. Called only after loadFromBundle has checked
         * that the target is not null.
         */
        private boolean isMessageNotification() {
            return target.equals("STM_message") ||
                    target.equals("STM_addedToThread") ||
                    target.equals("STM_newMessage") ||
                    target.equals("STM_resetUnread");
        }

        private boolean isColleagueNotification(){
            return target.equals("STM_colleagueRequest") ||
                    target.equals("STM_colleague") ||
                    target.equals("STM_suggestion");
        }
    }

}
