/*
 * Defines the SQLite schema, the query text and the JSON key names that a messaging data layer
 * shares. Nested classes hold the column names (COL_) and JSON member names (JSON_) for each
 * table. CreateQuery joins those names into CREATE TABLE and CREATE TRIGGER statements. The outer
 * class joins them into SELECT, UPDATE, INSERT and DELETE strings, most of them String.format
 * templates with %d, %s or %1$s slots, where %% stays a single % for LIKE. Several templates are
 * built from shared fragments such as COLLEAGUE_SELECT_COLS, so a caller's argument order follows
 * the order in which those fragments appear in the final text.
 */
package com.melsanex.stm.data.model;

public class STDataConstants {
    /**
     * Both values are plain identifier strings, not URLs.
     */
    public static final String SSO_URL = "ssoURL";
    public static final String OKTA_TOKEN_URL = "oktaTokenURL";
    
    /**
     * Sentinel for an id that is not set. colleagueSelectNotNotified requires USER_ID >= 0 and _id
     * >= 0, so a colleague row that carries this value is never returned by that query.
     */
    public static final int INVALID_ID = -1;
    /**
     * Flags are stored as INTEGER columns, so booleans are written as 1 and 0. For example,
     * SELECT_ALL_REPLIES concatenates TRUE into its text, which produces the condition "DELETED !=
     * 1".
     */
    public static final int TRUE = 1;
    public static final int FALSE = 0;

    // node attribute names
    public static final String JSON_RESPONSE = "response";
    /**
     * These values are matched exactly against JSON member names. Those names are case-sensitive,
     * so "userId" and "userid" are different keys, and any change here must match the payload
     * spelling character for character.
     */
    public static final String JSON_DATA = "data";
    public static final String JSON_ERRCODE = "errcode";
    public static final String JSON_ERRMSG = "errmsg";
    public static final String JSON_ID = "id";
    public static final String JSON_USERID = "userId";
    public static final String JSON_EMAIL = "email";
    public static final String JSON_PHONE = "phone";
    public static final String JSON_FIRSTNAME = "firstName";
    public static final String JSON_LASTNAME = "lastName";
    public static final String JSON_PRIMARY_SPECIALTY = "primarySpecialty";
    public static final String JSON_PRACTICE_ZIP = "practiceZip";
    public static final String JSON_PIN = "pin";
    public static final String JSON_SUBJECT = "subject";
    /**
     * This value and JSON_PARTICIPANTSELF hold the same strings as
     * STM_MessageThreadTable.JSON_PARTICIPANTS and JSON_PARTICIPANT_SELF, so either set of
     * constants names the same keys.
     */
    public static final String JSON_PARTICIPANTS = "participants";
    public static final String JSON_PARTICIPANTSELF = "participantSelf";
    public static final String JSON_UNREAD = "unread";
    public static final String JSON_BODY = "body";
    public static final String JSON_TEXT = "text";
    public static final String JSON_QUICK_TEXT = "quickText";
    public static final String JSON_COLLEAGUE_ID = "colleagueId";
    public static final String JSON_MESSAGES = "messages";
    public static final String JSON_COLLEAGUES = "colleagues";
    public static final String JSON_SUGGESTED_COLLEAGUES = "suggestedColleagues";
    public static final String JSON_NEWMESSAGEID = "newMessageId";
    public static final String JSON_LASTMESSAGEID = "lastMessageId";
    public static final String JSON_NEWTHREAD_ID = "newThreadId";
    public static final String JSON_QT_ID = "quickTextId";
    public static final String JSON_DELETED_QUICK_TEXT = "deletedQuickText";
    public static final String JSON_USERID_LIST = "userIdList";
    public static final String JSON_MESSAGEID = "messageId";
    public static final String JSON_NEXTDELTABASISDATE = "nextDeltaBasisDate";
    public static final String JSON_STM_COLLEAGUES = "stmColleagues";
    public static final String JSON_DOCS = "docs";
    public static final String JSON_APP_ID = "appId";
    public static final String JSON_AUTH_DATA = "auth_data";
    public static final String JSON_THREADS = "threads";
    public static final String JSON_COLLEAGUE_IDS = "colleagueIds";
    public static final String JSON_BLOCKED = "blocked";
    /**
     * These two keys are separate from STM_ColleagueTable.JSON_BUSYUNTILDATE ("busyUntilDate").
     * The three are different strings and do not match one another in a payload.
     */
    public static final String JSON_BUSYFORMINUTES = "busyForMinutes";
    public static final String JSON_BUSYUNTIL = "busyUntil";
    public static final String JSON_ARRAY_ERRORS = "errors";
    public static final String JSON_ATTACHMENT_ID = "attachmentMessageId";
    public static final String JSON_PASSWORD_REQUEST = "passwordresetrequest";
    public static final String JSON_PASSWORD_RESET_ID = "passwordResetId";
    public static final String JSON_SECURITY_CODE = "securityCode";
    public static final String JSON_ALL_SECURITY_QUESTIOS = "getAllSecurityQuestions";
    public static final String JSON_CHANGE_PASSWORD = "changePassword";
    public static final String JSON_NEW_PASSWORD = "newPassword";
    public static final String JSON_GET_VERSION_DETAILS = "getVersionDetails";
    public static final String JSON_SECURITY_QUES_ANS_LIST = "securityQuestionAnswerList";
    public static final String JSON_SECURITY_QUES_ID = "questionId";
    public static final String JSON_SECURITY_USER_ANS = "userAnswer";
    public static final String JSON_PARTICIPANTUSERDETAILS = "participantUserDetails";
    public static final String JSON_EPOC_GCM_REGID = "registrationId";
    public static final String JSON_THREADID = "threadId";
    public static final String JSON_TOKEN = "token";
    /**
     * JSON_CONTACTS_LIST and JSON_CONTACT_INFO_LIST both hold "contactInfoList", so they read and
     * write the same key.
     */
    public static final String JSON_CONTACTS_LIST = "contactInfoList";
    public static final String JSON_CONTACT_INFO_LIST = "contactInfoList";
    public static final String JSON_NOTIFICATIONON = "notificationOn";
    public static final String JSON_DELETEDTHREADS ="deletedThreads";

    public static final int CLINICAL_STAFF_OCCUPATION_ID = 83;

    /**
     * COLLEAGUE_TYPE_COMMUNITY_ENTERPRISE (3) equals COLLEAGUE_TYPE_COMMUNITY |
     * COLLEAGUE_TYPE_ENTERPRISE (1 | 2). COLLEAGUE_TYPE_ANY is 0.
     */
    public static final int COLLEAGUE_TYPE_ANY = 0;
    public static final int COLLEAGUE_TYPE_COMMUNITY = 1;
    public static final int COLLEAGUE_TYPE_ENTERPRISE = 2;
    public static final int COLLEAGUE_TYPE_COMMUNITY_ENTERPRISE = 3;

    // colleague request columns
    public static final String COL_REQUEST_USER_ID = "REQUEST_USER_ID";
    /**
     * These strings are identical to the matching constants in STM_ColleagueRequestTable, so both
     * sets name the same columns of COLLEAGUE_REQUEST. If a column is renamed, both places must
     * change together.
     */
    public static final String COL_FIRST_NAME = "FIRST_NAME";
    public static final String COL_LAST_NAME = "LAST_NAME";
    public static final String COL_PRIMARY_SPECIALTY = "PRIMARY_SPECIALTY";
    public static final String COL_SECONDARY_SPECIALTY = "SECONDARY_SPECIALTY";
    public static final String COL_STATUS = "STATUS";
    public static final String COL_MESSAGE = "MESSAGE";
    public static final String COL_PROFILE_PIC_URL = "PROFILE_PIC_URL";
    public static final String COL_PROFILE_MIME = "PROFILE_PIC_MIME";
    public static final String COL_LAST_MODIFIED_ON = "LAST_MODIFIED_ON";
    
    /**
     * Each public constant in this class is a complete statement with no format slots, so it can
     * run as written. Each private *_COLUMNS_FOR_CREATE fragment holds one column list shared by a
     * live table and its draft twin, which keeps the two layouts identical. The three CREATE
     * TRIGGER statements have no IF NOT EXISTS, so, unlike the tables, each runs without error
     * only on a database that lacks that trigger.
     */
    public class CreateQuery {
        /**
         * Every table statement begins with this prefix. Running one against a database that
         * already has the table does nothing, so editing a column list here changes new databases
         * only, never tables that already exist.
         */
        private static final String CREATE_TABLE_STATEMENT = "create table IF NOT EXISTS ";

        // Message Thread table creates
        private static final String THREAD_COLUMNS_FOR_CREATE = " (" + STM_MessageThreadTable.COL_THREAD_ID
                + " INTEGER, " + STM_MessageThreadTable.COL_REF_USER_ID
                + " INTEGER not null, " + STM_MessageThreadTable.COL_SUBJECT
                + " TEXT, " + STM_MessageThreadTable.COL_STATE + " INTEGER, "
                + STM_MessageThreadTable.COL_REAL_THREAD_ID + " INTEGER, "
                + STM_MessageThreadTable.COL_LAST_MESSAGE_ID + " INTEGER, "
                + STM_MessageThreadTable.COL_LAST_MESSAGE_DATE + " TEXT, "
                + STM_MessageThreadTable.COL_LAST_MESSAGE_SHORT_BODY
                + " TEXT, "
                + STM_MessageThreadTable.COL_LAST_NORMAL_MESSAGE_ID
                + " INTEGER, "
                + STM_MessageThreadTable.COL_LAST_NORMAL_MESSAGE_DATE
                + " TEXT, "
                + STM_MessageThreadTable.COL_LAST_NORMAL_MESSAGE_SHORT_BODY
                + " TEXT, " + STM_MessageThreadTable.COL_NOTIFICATIONON
                + " INTEGER, " + STM_MessageThreadTable.COL_CREATED_BY
                + " INTEGER not null, " + "PRIMARY KEY (" + STM_MessageThreadTable.COL_THREAD_ID
                + ") ON CONFLICT REPLACE)";
        /**
         * Threads are keyed on _id with ON CONFLICT REPLACE. An insert with an _id that already
         * exists deletes the old row and writes the new one whole, so any column the insert omits
         * becomes null instead of keeping its old value. REF_USER_ID and CREATED_BY are the only
         * NOT NULL columns.
         */
        public static final String CREATE_MESSAGE_THREAD_TABLE = CREATE_TABLE_STATEMENT
                + STDataConstants.Tables.MESSAGE_THREAD_TABLE
                + THREAD_COLUMNS_FOR_CREATE;
        /**
         * Built from the same THREAD_COLUMNS_FOR_CREATE as message_thread, so both thread tables
         * share one column layout. That shared layout lets MESSAGE_THREAD_SELECT_COLS and
         * DRAFT_THREAD_SELECT_COLS list the same columns and differ only in the literal IS_DRAFT
         * value.
         */
        public static final String CREATE_DRAFT_THREAD_TABLE = CREATE_TABLE_STATEMENT
                + STDataConstants.Tables.DRAFT_THREAD_TABLE
                + THREAD_COLUMNS_FOR_CREATE;

        // Message Table creates
        private static final String MESSAGE_COLUMNS_FOR_CREATE = "  (" + STM_MessageTable.COL_MESSAGE_ID
                + " INTEGER not null, " + STM_MessageTable.COL_MESSAGE_THREAD_ID
                + " INTEGER not null, " + STM_MessageTable.COL_STATE
                + " INTEGER, " + STM_MessageTable.COL_IS_DRAFT_THREAD
                + " INTEGER, " + STM_MessageTable.COL_IS_NORMAL
                + " INTEGER not null, " + STM_MessageTable.COL_REAL_MESSAGE_ID
                + " INTEGER, " + STM_MessageTable.COL_SENDER_ID
                + " INTEGER not null, " + STM_MessageTable.COL_SENT_DATE
                + " TEXT not null, " + "PRIMARY KEY (" + STM_MessageTable.COL_MESSAGE_ID + ", "
                + STM_MessageTable.COL_IS_DRAFT_THREAD
                + ") ON CONFLICT REPLACE)";
        /**
         * Messages use the two-column key (_id, IS_DRAFT_THREAD). One _id can exist twice, once
         * with IS_DRAFT_THREAD 0 and once with 1, and an insert with the same pair replaces the
         * earlier row. IS_DRAFT_THREAD is not declared NOT NULL, and SQLite treats each null key
         * value as distinct, so rows that leave it null are not deduplicated. SENT_DATE is NOT
         * NULL TEXT; SELECT_MESSAGE_IDS_TO_WIPE reads its first ten characters as a date.
         */
        public static final String CREATE_MESSAGE_TABLE = CREATE_TABLE_STATEMENT
                + STDataConstants.Tables.MESSAGE_TABLE
                + MESSAGE_COLUMNS_FOR_CREATE;
        /**
         * Uses the same MESSAGE_COLUMNS_FOR_CREATE as message, so a message row can be moved
         * between the two tables column for column.
         */
        public static final String CREATE_DRAFT_MESSAGE_TABLE = CREATE_TABLE_STATEMENT
                + STDataConstants.Tables.DRAFT_MESSAGE_TABLE
                + MESSAGE_COLUMNS_FOR_CREATE;

        // Thread Participant table creates
        private static final String PARTICIPANT_COLUMNS_FOR_CREATE = " ("
                + STDataConstants.STM_MessageThreadParticipantTable.COL_ID
                + " INTEGER, "
                + STDataConstants.STM_MessageThreadParticipantTable.COL_MESSAGE_THREAD_ID
                + " INTEGER not null, "
                + STDataConstants.STM_MessageThreadParticipantTable.COL_IS_DRAFT_THREAD
                + " INTEGER, "
                + STDataConstants.STM_MessageThreadParticipantTable.COL_USER_ID
                + " INTEGER not null, "
                + STDataConstants.STM_MessageThreadParticipantTable.COL_LAST_READ_MESSAGE_ID
                + " INTEGER,"
                + STDataConstants.STM_MessageThreadParticipantTable.COL_UNREAD
                + " INTEGER, "
                + STDataConstants.STM_MessageThreadParticipantTable.COL_DELETED_OBSOLETE
                + " INTEGER, "
                + STDataConstants.STM_MessageThreadParticipantTable.COL_UNSUBSCRIBED
                + " INTEGER, " + "PRIMARY KEY ("
                + STDataConstants.STM_MessageThreadParticipantTable.COL_ID
                + ") ON CONFLICT REPLACE)";
        /**
         * Participant rows are keyed on ID alone. The pair MESSAGE_THREAD_ID and USER_ID has no
         * uniqueness of its own, so one user can hold two rows in one thread under different IDs.
         * getThreadUnreadLastRead and getUnreadThreadsCount read UNREAD and LAST_MESSAGE_READ_ID
         * from this table.
         */
        public static final String CREATE_MESSAGE_THREAD_PARTICIPANT_TABLE = CREATE_TABLE_STATEMENT
                + STDataConstants.Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
                + PARTICIPANT_COLUMNS_FOR_CREATE;
        /**
         * The draft participant table shares PARTICIPANT_COLUMNS_FOR_CREATE with
         * message_participant, including the replacing primary key on ID.
         */
        public static final String CREATE_DRAFT_PARTICIPANT_TABLE = CREATE_TABLE_STATEMENT
                + STDataConstants.Tables.DRAFT_PARTICIPANT_TABLE
                + PARTICIPANT_COLUMNS_FOR_CREATE;

        // Thread Fragment table creates
        private static final String MESSAGE_FRAGMENT_COLUMNS_FOR_CREATE = " ("
                + STM_MessageFragmentTable.COL_MESSAGE_ID
                + " INTEGER not null, "
                + STM_MessageFragmentTable.COL_FRAGMENT_TYPE
                + " TEXT not null, " + STM_MessageFragmentTable.COL_CONTENT_ID
                + " TEXT, " + STM_MessageFragmentTable.COL_CONTENT_TYPE
                + " TEXT, " + STM_MessageFragmentTable.COL_VARIANTS + " TEXT, "
                + STM_MessageFragmentTable.COL_STATE + " INTEGER, "
                + STM_MessageFragmentTable.COL_FRAGMENT_TEXT + " TEXT, "
                + STM_MessageFragmentTable.COL_USER_IDS + " TEXT, "
                + STM_MessageFragmentTable.COL_WIDTH + " INTEGER, "
                + STM_MessageFragmentTable.COL_HEIGHT + " INTEGER, "
                + STM_MessageFragmentTable.COL_EXPIRATION_DATE + " TEXT, "
                + STM_MessageFragmentTable.COL_DEFAULT_TEXT + " TEXT, "
                + STM_MessageFragmentTable.COL_ORDERED_BY + " INTEGER, "
                + "PRIMARY KEY (" + STM_MessageFragmentTable.COL_MESSAGE_ID
                + ", " + STM_MessageFragmentTable.COL_ORDERED_BY
                + ") ON CONFLICT REPLACE)";
        /**
         * Fragments are keyed on (MESSAGE_ID, ORDERED_BY), so ORDERED_BY tells apart the fragments
         * of one message. Writing fragment 0 of message 12 twice leaves one row, while fragments 0
         * and 1 of message 12 both stay. FRAGMENT_TYPE is NOT NULL;
         * SELECT_FACESHEET_SEGMENTS_FOR_THREAD compares it with the literal 'facesheet'.
         */
        public static final String CREATE_MESSAGE_FRAGMENT_TABLE = CREATE_TABLE_STATEMENT
                + STDataConstants.Tables.MESSAGE_FRAGMENT_TABLE
                + MESSAGE_FRAGMENT_COLUMNS_FOR_CREATE;
        /**
         * The draft fragment table uses the same column list and the same composite key as
         * message_fragment.
         */
        public static final String CREATE_DRAFT_FRAGMENT_TABLE = CREATE_TABLE_STATEMENT
                + STDataConstants.Tables.DRAFT_FRAGMENT_TABLE
                + MESSAGE_FRAGMENT_COLUMNS_FOR_CREATE;

        /**
         * The table has two UNIQUE ... ON CONFLICT REPLACE constraints. SQLite's REPLACE deletes
         * every conflicting row, so an insert whose USER_ID matches one row and whose _id matches
         * another removes both before writing. Flag columns such as PENDING, BLOCKED and
         * INITIALIZED are INTEGER and are tested with = 0 or = 1; a null flag matches neither
         * test, so that row drops out of every colleagueSelect*AvailableState query. Each insert
         * with BLOCKED 0 fires the AFTER_COLLEAGUE_UPDATE trigger.
         */
        public static final String CREATE_COLLEAGUE_TABLE = CREATE_TABLE_STATEMENT
                + Tables.COLLEAGUE_TABLE + " (" + STM_ColleagueTable.COL_ID + " INTEGER, "
                + STM_ColleagueTable.COL_USER_ID + " INTEGER, "
                + STM_ColleagueTable.COL_FIRST_NAME + " TEXT, "
                + STM_ColleagueTable.COL_LAST_NAME + " TEXT,"
                + STDataConstants.STM_ColleagueTable.COL_PRIMARY_SPECIALTY
                + " TEXT, "
                + STDataConstants.STM_ColleagueTable.COL_SECONDARY_SPECIALTY
                + " TEXT, "
                + STDataConstants.STM_ColleagueTable.COL_OCCUPATION_ID
                + " INTEGER, " + STDataConstants.STM_ColleagueTable.COL_CITY
                + " TEXT, " + STDataConstants.STM_ColleagueTable.COL_STATE
                + " TEXT, " + STM_ColleagueTable.COL_PENDING + " INTEGER, "
                + STM_ColleagueTable.COL_HIDDEN + " INTEGER, "
                + STDataConstants.STM_ColleagueTable.COL_BLOCKED + " INTEGER, "
                + STDataConstants.STM_ColleagueTable.COL_BLOCKED_BY_COLLEAGUE
                + " INTEGER, "
                + STDataConstants.STM_ColleagueTable.COL_PROFILE_PIC_URL
                + " TEXT, "
                + STDataConstants.STM_ColleagueTable.COL_PROFILE_MIME
                + " TEXT, "
                + STDataConstants.STM_ColleagueTable.COL_IS_COLLEAGUE
                + " INTEGER, "
                + STDataConstants.STM_ColleagueTable.COL_IS_ENTERPRISE
                + " INTEGER, "
                + STM_ColleagueTable.COL_ESTABLISHED_DATE
                + " TEXT, "
                + STDataConstants.STM_ColleagueTable.COL_MESSAGE
                + " TEXT, "
                + STDataConstants.STM_ColleagueTable.COL_INVITATION_CRITERIA
                + " TEXT, "
                + STDataConstants.STM_ColleagueTable.COL_BUSYUNTILDATE
                + " TEXT,"
                + STDataConstants.STM_ColleagueTable.COL_ROLES + " TEXT, "
                + STDataConstants.STM_ColleagueTable.COL_REFIDS + " TEXT, "
                + STDataConstants.STM_ColleagueTable.COL_NOTIFIED + " INTEGER, "
                + STDataConstants.STM_ColleagueTable.COL_INITIALIZED + " INTEGER, "
                + STDataConstants.STM_ColleagueTable.COL_IS_NEW + " INTEGER,  " 
                + STDataConstants.STM_ColleagueTable.COL_IS_WIPE_ENABLED + " INTEGER, "
                + STDataConstants.STM_ColleagueTable.COL_RETAIN_DAYS + " INTEGER, "
                + "UNIQUE (" + STM_ColleagueTable.COL_USER_ID + ") ON CONFLICT REPLACE, "
                + "UNIQUE (" + STM_ColleagueTable.COL_ID + ") ON CONFLICT REPLACE)";

        /**
         * Keyed on REQUEST_USER_ID with ON CONFLICT REPLACE, so a second request from the same
         * user overwrites the first. _id has no constraint. UPDATE_COLLEAGUE_REQUEST_STATUS_BY_ID
         * finds rows by _id, not by this key, so it depends on _id values being distinct.
         */
        public static final String CREATE_COLLEAGUE_REQUEST_TABLE = CREATE_TABLE_STATEMENT
                + Tables.COLLEAGUE_REQUEST_TABLE + " (" + STM_ColleagueRequestTable.COL_ID + " INTEGER, "
                + STM_ColleagueRequestTable.COL_REQUEST_USER_ID + " INTEGER, "
                + STM_ColleagueRequestTable.COL_FIRST_NAME + " TEXT, "
                + STM_ColleagueRequestTable.COL_LAST_NAME
                + " TEXT,"
                + STM_ColleagueRequestTable.COL_PRIMARY_SPECIALTY
                + " TEXT, "
                + STM_ColleagueRequestTable.COL_SECONDARY_SPECIALTY
                + " TEXT, "
                + STM_ColleagueRequestTable.COL_STATUS
                + " INTEGER, "
                + STDataConstants.STM_ColleagueRequestTable.COL_MESSAGE
                + " TEXT, "
                + STDataConstants.STM_ColleagueRequestTable.COL_PROFILE_PIC_URL
                + " TEXT, "
                + STDataConstants.STM_ColleagueRequestTable.COL_PROFILE_MIME
                + " TEXT, "
                + STDataConstants.STM_ColleagueRequestTable.COL_LAST_MODIFIED_ON
                + " TEXT, " + "PRIMARY KEY ("
                + STDataConstants.STM_ColleagueRequestTable.COL_REQUEST_USER_ID
                + ") ON CONFLICT REPLACE)";

        // Photos table creates
        private static final String PHOTOS_COLUMNS_FOR_CREATE = " ("
                + STM_PhotosTable.COL_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + STM_PhotosTable.COL_PHOTO_ID
                + " TEXT, "
                + STM_PhotosTable.COL_THREAD_ID
                + " INTEGER, "
                + STM_PhotosTable.COL_MESSAGE_ID
                + " INTEGER, "
                + STM_PhotosTable.COL_PREVIEW
                + " TEXT, "
                + STM_PhotosTable.COL_FULLSIZE
                + " TEXT, "
                + STM_PhotosTable.COL_TIMESTAMP
                + " TEXT, "
                + STM_PhotosTable.COL_SIZE 
                + " INTEGER, "
                + "UNIQUE (" 
                + STM_PhotosTable.COL_PHOTO_ID
                + ") ON CONFLICT REPLACE)";
        /**
         * _id is AUTOINCREMENT, so its values only grow in insertion order, and SELECT_ALL_PHOTOS
         * orders by it. The separate ID column is UNIQUE with REPLACE, so storing a photo under an
         * ID that is already present removes the older row first.
         */
        public static final String CREATE_PHOTOS_TABLE = CREATE_TABLE_STATEMENT
                + STDataConstants.Tables.PHOTOS_TABLE + PHOTOS_COLUMNS_FOR_CREATE;
        /**
         * The draft photos table takes the same PHOTOS_COLUMNS_FOR_CREATE, with its own
         * autoincrement sequence and its own uniqueness on ID.
         */
        public static final String CREATE_DRAFT_PHOTOS_TABLE = CREATE_TABLE_STATEMENT
                + STDataConstants.Tables.DRAFT_PHOTOS_TABLE + PHOTOS_COLUMNS_FOR_CREATE;

        // Enterprise table
        public static final String CREATE_ENTERPRISE_TABLE = CREATE_TABLE_STATEMENT
                + Tables.ENTERPRISE_TABLE
                + " ("
                + STM_EnterpriseTable.COL_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + STM_EnterpriseTable.COL_ENT_ID
                + " INTEGER, "
                + STM_EnterpriseTable.COL_NAME
                + " TEXT, "
                + "UNIQUE ("
                + STM_EnterpriseTable.COL_ENT_ID
                + ") ON CONFLICT REPLACE)";

        // Enterprise Membership table
        public static final String CREATE_ENTERPRISE_MEMBERSHIP_TABLE = CREATE_TABLE_STATEMENT
                + Tables.ENTERPRISE_MEMBERSHIP_TABLE
                + " ("
                + STM_EnterpriseMembershipTable.COL_ENT_ID
                + " INTEGER, "
                + STM_EnterpriseMembershipTable.COL_USER_ID
                + " INTEGER, "
                + "PRIMARY KEY ("
                + STM_EnterpriseMembershipTable.COL_ENT_ID
                + ", "
                + STM_EnterpriseMembershipTable.COL_USER_ID
                + ") ON CONFLICT REPLACE)";

        // Reply table
        public static final String CREATE_REPLY_TABLE = CREATE_TABLE_STATEMENT
                + Tables.REPLY_TABLE
                + " ("
                + STM_QuickReplyTable.COL_ID
                + " INTEGER, "
                + STM_QuickReplyTable.COL_REPLY_ID
                + " INTEGER not null, "
                + STM_QuickReplyTable.COL_REPLY_TEXT
                + " TEXT, "
                + STM_QuickReplyTable.COL_REPLY_DELETED
                + " INTEGER, "
                + STM_QuickReplyTable.COL_REPLY_MARKED_DELETED
                + " INTEGER, "
                + "PRIMARY KEY ("
                + STM_QuickReplyTable.COL_ID
                + ") ON CONFLICT REPLACE, "
                + "UNIQUE ("
                + STDataConstants.STM_QuickReplyTable.COL_REPLY_ID
                + ") ON CONFLICT REPLACE)";

        // Groups table
        public static final String CREATE_GROUPS_TABLE = CREATE_TABLE_STATEMENT
                + Tables.GROUPS_TABLE + " (" + STM_GroupsTable.COL_ID
                + " INTEGER PRIMARY KEY NOT NULL ON CONFLICT REPLACE, "
                + STM_GroupsTable.COL_NAME + " TEXT)";

        // Group Membership table
        public static final String CREATE_GROUP_MEMBERSHIP_TABLE = CREATE_TABLE_STATEMENT
                + Tables.GROUP_MEMBERSHIP_TABLE
                + " ("
                + STM_GroupMembershipTable.COL_GROUP_ID
                + " INTEGER, "
                + STM_GroupMembershipTable.COL_USER_ID
                + " INTEGER, "
                + "PRIMARY KEY ("
                + STM_GroupMembershipTable.COL_GROUP_ID
                + ", "
                + STM_GroupMembershipTable.COL_USER_ID
                + ") ON CONFLICT REPLACE)";

        // chat alert table
        public static final String CREATE_CHAT_ALERT_TABLE = CREATE_TABLE_STATEMENT
                + Tables.CHAT_ALERT_TABLE
                + " ("
                + STM_ChatAlertTable.COL_THREAD_ID
                + " INTEGER, "
                + STM_ChatAlertTable.COL_USER_ID
                + " INTEGER, "
                + STM_ChatAlertTable.COL_BLOCKED_SHOWN
                + " INTEGER, "
                + "PRIMARY KEY ("
                + STM_ChatAlertTable.COL_THREAD_ID
                + ", "
                + STM_ChatAlertTable.COL_USER_ID
                + ") ON CONFLICT REPLACE)";

        // trigger that cleans up stale chat alert entries
        public static final String CREATE_TRIGGER_AFTER_COLLEAGUE_UPDATE = "CREATE TRIGGER AFTER_COLLEAGUE_UPDATE"
                + " after INSERT ON "
                + STDataConstants.Tables.COLLEAGUE_TABLE
                + " when NEW."
                + STM_ColleagueTable.COL_BLOCKED
                + " = 0 BEGIN DELETE FROM "
                + STDataConstants.Tables.CHAT_ALERT_TABLE
                + " WHERE "
                + STDataConstants.Tables.CHAT_ALERT_TABLE
                + "."
                + STM_ChatAlertTable.COL_USER_ID
                + " = NEW."
                + STM_ColleagueTable.COL_USER_ID
                + "; END;";

        // Environment Value Table
        public static final String CREATE_ENVIRONMENT_VALUE_TABLE = CREATE_TABLE_STATEMENT
                + Tables.ENVIRONMENT_VALUE_TABLE
                + " ("
                + "ID"
                + " INTEGER, "
                + "KEY"
                + " TEXT not null, "
                + "VALUE"
                + " TEXT not null, "
                + "PRIMARY KEY (" + "ID"
                + ") ON CONFLICT REPLACE)";

        // App user Table
        public static final String CREATE_APP_USER_TABLE = CREATE_TABLE_STATEMENT
                + Tables.APP_USER_TABLE
                + " ("
                + "ID"
                + " INTEGER, "
                + "USER_ID"
                + " INTEGER not null, "
                + "NEXT_DELTA_BASIS_DATE"
                + " TEXT, "
                + "FONT_SIZE"
                + " INTEGER DEFAULT 16, "
                + "PRIMARY KEY ("
                + "ID"
                + ") ON CONFLICT REPLACE)";

        // Suggested colleague table
        public static final String CREATE_SUGGESTED_COLLEAGUE_TABLE = CREATE_TABLE_STATEMENT
                + Tables.SUGGESTED_COLLEAGUE_TABLE
                + " ("
                + STM_SuggestedColleagueTable.COL_ID
                + " INTEGER, "
                + STM_SuggestedColleagueTable.COL_USER_ID
                + " INTEGER, "
                + STM_SuggestedColleagueTable.COL_FIRST_NAME
                + " TEXT, "
                + STM_SuggestedColleagueTable.COL_LAST_NAME
                + " TEXT,"
                + STM_SuggestedColleagueTable.COL_PRIMARY_SPECIALTY
                + " TEXT, "
                + STM_SuggestedColleagueTable.COL_CITY
                + " TEXT, "
                + STM_SuggestedColleagueTable.COL_STATE
                + " TEXT, "
                + STDataConstants.STM_SuggestedColleagueTable.COL_IS_ATEXT_USER
                + " INTEGER, "
                + STDataConstants.STM_SuggestedColleagueTable.COL_ID_VERIFIED
                + " INTEGER, "
                + STDataConstants.STM_SuggestedColleagueTable.COL_DATA_SOURCE_ID
                + " INTEGER, "
                + STDataConstants.STM_SuggestedColleagueTable.COL_KEY_ID
                + " TEXT, "
                + STDataConstants.STM_SuggestedColleagueTable.COL_HAS_LINKED_EMAIL
                + " INTEGER, "
                + STDataConstants.STM_SuggestedColleagueTable.COL_PROFILE_PIC_URL
                + " TEXT, "
                + STDataConstants.STM_SuggestedColleagueTable.COL_PROFILE_MIME 
                + " TEXT, "
                + STM_SuggestedColleagueTable.COL_RANK
                + " INTEGER, "
                + "UNIQUE ("
                + STM_SuggestedColleagueTable.COL_ID
                + ") ON CONFLICT REPLACE)";

        // trigger that cleans up stale group membership
        public static final String CREATE_TRIGGER_AFTER_COLLEAGUE_GROUP_DELETE = "CREATE TRIGGER AFTER_COLLEAGUE_GROUP_DELETE"
                + " after delete ON "
                + STDataConstants.Tables.GROUPS_TABLE
                + " WHEN ((select count() from "
                + STDataConstants.Tables.GROUPS_TABLE
                + " where "
                + STDataConstants.STM_GroupsTable.COL_ID
                + " = OLD."
                + STDataConstants.STM_GroupsTable.COL_ID
                + ") = 0) BEGIN DELETE FROM "
                + STDataConstants.Tables.GROUP_MEMBERSHIP_TABLE
                + " WHERE "
                + STDataConstants.STM_GroupMembershipTable.COL_GROUP_ID
                + " = OLD."
                + STDataConstants.STM_GroupsTable.COL_ID
                + "; END;";
        // trigger that cleans up stale enterprise membership
        public static final String CREATE_TRIGGER_AFTER_ENTERPRISE_DELETE = "CREATE TRIGGER AFTER_ENTERPRISE_DELETE"
                + " after delete ON "
                + STDataConstants.Tables.ENTERPRISE_TABLE
                + " WHEN ((select count() from "
                + STDataConstants.Tables.ENTERPRISE_TABLE
                + " where "
                + STDataConstants.STM_EnterpriseTable.COL_ID
                + " = OLD."
                + STDataConstants.STM_EnterpriseTable.COL_ID
                + ") = 0) BEGIN DELETE FROM "
                + STDataConstants.Tables.ENTERPRISE_MEMBERSHIP_TABLE
                + " WHERE "
                + STDataConstants.STM_EnterpriseMembershipTable.COL_ENT_ID
                + " = OLD."
                + STDataConstants.STM_EnterpriseTable.COL_ENT_ID
                + "; END;";
    }

    /**
     * SQLite matches identifiers without regard to case, so the mixed upper and lower case in
     * these names has no effect on lookups. Several queries below spell table names literally
     * (message, colleague, message_participant, draft_message_thread). If a value here changes,
     * those literal strings must change with it.
     */
    public class Tables {
        public static final String MESSAGE_THREAD_TABLE = "message_thread";
        public static final String DRAFT_THREAD_TABLE = "draft_message_thread";
        public static final String MESSAGE_TABLE = "message";
        public static final String DRAFT_MESSAGE_TABLE = "draft_message";
        public static final String MESSAGE_THREAD_PARTICIPANT_TABLE = "message_participant";
        public static final String DRAFT_PARTICIPANT_TABLE = "draft_message_participant";
        public static final String MESSAGE_FRAGMENT_TABLE = "message_fragment";
        public static final String DRAFT_FRAGMENT_TABLE = "draft_message_fragment";
        public static final String COLLEAGUE_TABLE = "colleague";
        public static final String COLLEAGUE_REQUEST_TABLE = "COLLEAGUE_REQUEST";
        public static final String PHOTOS_TABLE = "photos";
        public static final String DRAFT_PHOTOS_TABLE = "draft_photos";// draft attachments
        /**
         * After each delete from ENTERPRISE, the AFTER_ENTERPRISE_DELETE trigger counts the rows
         * still holding the deleted _id. When the count is 0, it deletes the ENTERPRISE_MEMBERSHIP
         * rows whose ENT_ID equals the deleted row's ENT_ID. The check uses _id, while the cleanup
         * matches ENT_ID.
         */
        public static final String ENTERPRISE_TABLE = "ENTERPRISE";
        /**
         * CREATE_ENTERPRISE_MEMBERSHIP_TABLE keys this table on (ENT_ID, USER_ID) with REPLACE, so
         * adding the same member to the same enterprise twice leaves one row.
         */
        public static final String ENTERPRISE_MEMBERSHIP_TABLE = "ENTERPRISE_MEMBERSHIP";
        /**
         * CREATE_REPLY_TABLE puts REPLACE on both _id (the primary key) and ID (unique). An insert
         * that matches either column replaces the existing row, and it may replace two rows if
         * each column matches a different one.
         */
        public static final String REPLY_TABLE = "reply";
        /**
         * CREATE_GROUPS_TABLE declares _id as INTEGER PRIMARY KEY, which in SQLite makes it the
         * rowid itself. ON CONFLICT REPLACE means saving a group under an existing _id overwrites
         * it. After a delete, AFTER_COLLEAGUE_GROUP_DELETE removes that group's GROUP_MEMBERSHIP
         * rows, but only once no GROUPS row with that _id remains.
         */
        public static final String GROUPS_TABLE = "GROUPS";
        /**
         * Membership rows are keyed on (GROUP_ID, USER_ID) with REPLACE, so adding a member twice
         * is harmless. The colleagueSelect*FromGroup and SELECT_GROUP_MEMBERS* queries join on
         * USER_ID.
         */
        public static final String GROUP_MEMBERSHIP_TABLE = "GROUP_MEMBERSHIP";
        /**
         * Holds one row per (THREAD_ID, USER_ID) with BLOCKED_SHOWN.
         * markBlockedParticipantAlertShown fills it, and selectBlockedParticipantsNeedingAlert
         * skips users already listed for the thread. The AFTER_COLLEAGUE_UPDATE trigger fires on
         * every insert into colleague whose BLOCKED is 0 and deletes that user's rows here for all
         * threads. A user who is unblocked and later blocked again is therefore returned by
         * selectBlockedParticipantsNeedingAlert once more.
         */
        public static final String CHAT_ALERT_TABLE = "MESSAGE_THREAD_USER_ALERT";
        public static final String MED_SCHOOLS_TABLE = "MED_SCHOOL";
        public static final String DRUGS_TABLE = "UL_ITEM";
        public static final String SPECIALTIES_TABLE = "specialties";
        /**
         * CREATE_ENVIRONMENT_VALUE_TABLE gives this table ID as the replacing primary key and KEY
         * and VALUE as TEXT NOT NULL. KEY itself is not unique, so two rows may hold the same key
         * under different IDs.
         */
        public static final String ENVIRONMENT_VALUE_TABLE = "ENVIRONMENT_VALUE";
        /**
         * CREATE_APP_USER_TABLE makes ID the replacing primary key, USER_ID NOT NULL,
         * NEXT_DELTA_BASIS_DATE TEXT, and FONT_SIZE an INTEGER that defaults to 16 when an insert
         * leaves it out.
         */
        public static final String APP_USER_TABLE = "app_user";
        /**
         * Rows are unique on _id with REPLACE. RANK is INTEGER and is the first sort key,
         * ascending, in SELECT_ALL_SUGGESTED_COLLEAGUES.
         */
        public static final String SUGGESTED_COLLEAGUE_TABLE = "suggested_colleague";
    }

    // Message Thread table
    public class STM_MessageThreadTable {
        /**
         * _id is the local thread key. Queries in this class also spell it literally as
         * message_thread._id and write participant columns in lower case, such as
         * message_thread_id and unread. SQLite accepts this because it matches column names
         * case-insensitively.
         */
        public static final String COL_THREAD_ID = "_id";
        public static final String COL_REF_USER_ID = "REF_USER_ID";
        public static final String COL_SUBJECT = "SUBJECT";
        public static final String COL_STATE = "STATE";
        /**
         * No thread table stores IS_DRAFT. The column appears in results only as the literal 0 or
         * 1 that MESSAGE_THREAD_SELECT_COLS and DRAFT_THREAD_SELECT_COLS select under this name.
         */
        public static final String COL_IS_DRAFT = "IS_DRAFT";
        /**
         * UPDATE_DRAFT_THREAD_ID writes this column on draft_message_thread. Its format arguments
         * are the real thread id first, then the draft row's _id.
         */
        public static final String COL_REAL_THREAD_ID = "REAL_THREAD_ID";
        public static final String COL_LAST_MESSAGE_ID = "LAST_MESSAGE_ID";
        public static final String COL_LAST_MESSAGE_DATE = "LAST_MESSAGE_DATE";
        public static final String COL_LAST_MESSAGE_SHORT_BODY = "LAST_MESSAGE_SHORT_BODY";
        /**
         * SELECT_MESSAGE_THREAD_WITH_COLLEAGUEID_USERID sorts on last_normal_message_date,
         * descending. The column is TEXT, so it sorts in string order, which follows time order
         * only when every value uses the same fixed-width format.
         */
        public static final String COL_LAST_NORMAL_MESSAGE_ID = "LAST_NORMAL_MESSAGE_ID";
        public static final String COL_LAST_NORMAL_MESSAGE_DATE = "LAST_NORMAL_MESSAGE_DATE";
        public static final String COL_LAST_NORMAL_MESSAGE_SHORT_BODY = "LAST_NORMAL_MESSAGE_SHORT_BODY";
        public static final String COL_NOTIFICATIONON = "NOTIFICATIONON";
        public static final String COL_CREATED_BY = "CREATED_BY";

        /**
         * The JSON names differ from the column names, for example "userId" for REF_USER_ID and
         * "id" for _id. Each pair must be kept exactly as written, because nothing in this class
         * derives one name from the other.
         */
        public static final String JSON_THREAD_ID = "id";
        public static final String JSON_THREAD_TYPE_ID = "threadTypeId";
        public static final String JSON_SUBJECT = "subject";
        public static final String JSON_CREATED_BY = "createdBy";
        public static final String JSON_SENDER_NAME = "senderName";
        public static final String JSON_REF_USER_ID = "userId";
        public static final String JSON_NORMAL_MESSAGE_COUNT = "normalMessageCount";
        public static final String JSON_MESSAGE_COUNT = "messageCount";
        public static final String JSON_LAST_MESSAGE_ID = "lastMessageId";
        public static final String JSON_LAST_MESSAGE_DATE = "lastMessageDate";
        public static final String JSON_LAST_MESSAGE_SHORT_BODY = "lastMessageShortBody";
        public static final String JSON_LAST_NORMAL_MESSAGE_ID = "lastNormalMessageId";
        public static final String JSON_LAST_NORMAL_MESSAGE_DATE = "lastNormalMessageDate";
        public static final String JSON_LAST_NORMAL_MESSAGE_SENDER_ID = "lastNormalMessageSenderId";
        public static final String JSON_LAST_NORMAL_MESSAGE_SHORT_BODY = "lastNormalMessageShortBody";
        public static final String JSON_PARTICIPANTS = "participants";
        public static final String JSON_PARTICIPANT_SELF = "participantSelf";
    }

    // Message table
    public class STM_MessageTable {
        /**
         * messageSendersName and messageSendersProfilePicUrl spell this column out as message._id,
         * so a rename here must also be made in those strings.
         */
        public static final String COL_MESSAGE_ID = "_id";
        public static final String COL_MESSAGE_THREAD_ID = "MESSAGE_THREAD_ID";
        public static final String COL_STATE = "STATE";
        /**
         * As with threads, no table stores IS_DRAFT. MESSAGE_SELECT_COLS fills it from its %d,
         * which is 0 in SELECT_NON_DRAFT_MESSAGES and 1 in SELECT_DRAFT_MESSAGES.
         */
        public static final String COL_IS_DRAFT = "IS_DRAFT";
        public static final String COL_IS_DRAFT_THREAD = "IS_DRAFT_THREAD";
        public static final String COL_IS_NORMAL = "IS_NORMAL";
        /**
         * UPDATE_REAL_MESSAGE_ID_FOR_MESSAGE_ID sets this column on draft_message rows.
         * SELECT_MESSAGE_IDS_TO_WIPE returns this column from message, not _id.
         */
        public static final String COL_REAL_MESSAGE_ID = "REAL_MESSAGE_ID";
        public static final String COL_SENDER_ID = "SENDER_ID";
        public static final String COL_SENT_DATE = "SENT_DATE";

        public static final String JSON_MESSAGE_ID = "id";
        /**
         * The JSON key is "sender", not "senderId", while the column is SENDER_ID.
         */
        public static final String JSON_SENDER_ID = "sender";
        public static final String JSON_SENT_DATE = "sentDate";
    }

    // thread fragment table
    public class STM_MessageFragmentTable {
        /**
         * MESSAGE_ID together with ORDERED_BY forms the fragment key.
         * UPDATE_MESSAGE_FRAGMENT_STATE_FOR_MESSAGE_ID and SELECT_FACESHEET_SEGMENTS_FOR_THREAD
         * filter fragments on this column.
         */
        public static final String COL_MESSAGE_ID = "MESSAGE_ID";
        public static final String COL_FRAGMENT_TYPE = "FRAGMENT_TYPE";
        public static final String COL_CONTENT_ID = "CONTENT_ID";
        public static final String COL_CONTENT_TYPE = "CONTENT_TYPE";
        public static final String COL_VARIANTS = "VARIANTS";
        public static final String COL_STATE = "STATE";
        public static final String COL_IS_DRAFT = "IS_DRAFT";
        public static final String COL_FRAGMENT_TEXT = "FRAGMENT_TEXT";
        public static final String COL_USER_IDS = "USER_IDS";
        public static final String COL_WIDTH = "WIDTH";
        public static final String COL_HEIGHT = "HEIGHT";
        public static final String COL_EXPIRATION_DATE = "EXPIRATION_DATE";
        public static final String COL_DEFAULT_TEXT = "DEFAULT_TEXT";
        public static final String COL_ORDERED_BY = "ORDERED_BY";

        public static final String JSON_FRAGMENT_TYPE = "type";
        public static final String JSON_CONTENT_ID = "contentId";
        public static final String JSON_CONTENT_TYPE = "contentType";
        public static final String JSON_VARIANTS = "variants";
        public static final String JSON_FRAGMENT_TEXT = "text";
        public static final String JSON_USER_IDS = "userIds";
        public static final String JSON_WIDTH = "width";
        public static final String JSON_HEIGHT = "height";
        public static final String JSON_EXPIRATION_DATE = "expirationDate";
        public static final String JSON_DEFAULT_TEXT = "defaultText";
        /**
         * Unlike the other JSON keys of this class, this key uses the same upper-case spelling as
         * its column.
         */
        public static final String JSON_ORDERED_BY = "ORDERED_BY";
    }

    /**
     * Photos carry two ids: _id is the autoincrement row key, and ID (COL_PHOTO_ID) is a TEXT
     * value that is unique and replaces on conflict. THREAD_ID and MESSAGE_ID tie a photo to a
     * message. The UPDATE_PHOTO_* templates below rewrite either link.
     */
    public class STM_PhotosTable {
        public static final String COL_ID = "_id";
        /**
         * The column is TEXT. UPDATE_PHOTO_ID writes a number into it through a quoted '%d', for
         * example '57', while UPDATE_PHOTO_REAL_ID and SELECT_PHOTO_BY_ID match it as the string
         * '%s'.
         */
        public static final String COL_PHOTO_ID = "ID";
        public static final String COL_THREAD_ID = "THREAD_ID";
        public static final String COL_MESSAGE_ID = "MESSAGE_ID";
        public static final String COL_PREVIEW = "PREVIEW";
        public static final String COL_FULLSIZE = "FULLSIZE";
        public static final String COL_TIMESTAMP = "TIMESTAMP";
        public static final String COL_SIZE = "SIZE";
    }

    /**
     * Integer codes of the kind the INTEGER STATE columns hold. The state UPDATE templates below
     * take the new state as their first %d. The codes are distinct and run from -1 to 4.
     */
    public class MessageStates {
        public static final int STATE_INVALID = -1;
        public static final int STATE_DRAFT = 0;
        public static final int STATE_SENDING = 1;
        public static final int STATE_SENT = 2;
        public static final int STATE_SYNCED = 3;
        public static final int STATE_FAILED = 4;
    }

    /**
     * A bare condition with no WHERE keyword, meant to be appended to a query over colleague. Its
     * only slot, '%s', takes an ENT_ID and is quoted, so "12" gives = '12'. SQLite's column
     * affinity then compares '12' with the INTEGER column as a number.
     */
    public static final String WHERE_COLLEAGUES_IN_ENTERPRISE_CLAUSE = STDataConstants.Tables.COLLEAGUE_TABLE
            + "."
            + STDataConstants.STM_ColleagueTable.COL_USER_ID
            + " "
            + " IN (select "
            + STDataConstants.STM_EnterpriseMembershipTable.COL_USER_ID
            + " from "
            + STDataConstants.Tables.ENTERPRISE_MEMBERSHIP_TABLE
            + " where "
            + STDataConstants.STM_EnterpriseMembershipTable.COL_ENT_ID
            + " = '%s')";

    /**
     * The column order here fixes the result indexes of the three request queries. _id is index 0,
     * REQUEST_USER_ID is 1, STATUS is 6 and LAST_MODIFIED_ON is 10, making eleven columns in all.
     */
    public static final String COLLEAGUE_REQUEST_COLS = STDataConstants.STM_ColleagueRequestTable.COL_ID
            + ", "
            + STDataConstants.STM_ColleagueRequestTable.COL_REQUEST_USER_ID
            + ", "
            + STDataConstants.STM_ColleagueRequestTable.COL_FIRST_NAME
            + ", "
            + STDataConstants.STM_ColleagueRequestTable.COL_LAST_NAME
            + ", "
            + STDataConstants.STM_ColleagueRequestTable.COL_PRIMARY_SPECIALTY
            + ", "
            + STDataConstants.STM_ColleagueRequestTable.COL_SECONDARY_SPECIALTY
            + ", "
            + STDataConstants.STM_ColleagueRequestTable.COL_STATUS
            + ", "
            + STDataConstants.STM_ColleagueRequestTable.COL_MESSAGE
            + ", "
            + STDataConstants.STM_ColleagueRequestTable.COL_PROFILE_PIC_URL
            + ", "
            + STDataConstants.STM_ColleagueRequestTable.COL_PROFILE_MIME
            + ", "
            + STDataConstants.STM_ColleagueRequestTable.COL_LAST_MODIFIED_ON;
    /**
     * Returns every request with no filter and has no format slots.
     */
    public static final String SELECT_ALL_COLLEAGUE_REQUESTS = "select "
            + COLLEAGUE_REQUEST_COLS + " from " + Tables.COLLEAGUE_REQUEST_TABLE;

    /**
     * The %d is the status. For example, String.format(SELECT_COLLEAGUE_REQUESTS_WITH_STATUS, 2)
     * ends in "where STATUS == 2". SQLite accepts == as a synonym for =.
     */
    public static final String SELECT_COLLEAGUE_REQUESTS_WITH_STATUS = "select "
            + COLLEAGUE_REQUEST_COLS
            + " from "
            + Tables.COLLEAGUE_REQUEST_TABLE
            + " where "
            + STDataConstants.STM_ColleagueRequestTable.COL_STATUS
            + " == %d";

    /**
     * Gives the same result as SELECT_COLLEAGUE_REQUESTS_WITH_STATUS formatted with 1, but with
     * the value written in, so this string needs no formatting.
     */
    public static final String SELECT_ACTIVE_COLLEAGUE_REQUESTS = "select "
            + COLLEAGUE_REQUEST_COLS
            + " from "
            + Tables.COLLEAGUE_REQUEST_TABLE
            + " where "
            + STDataConstants.STM_ColleagueRequestTable.COL_STATUS
            + " == 1";

    /**
     * Arguments are the thread _id, then the user id. The result has two columns, UNREAD and
     * LAST_MESSAGE_READ_ID in that order, from that user's participant row in the thread.
     */
    public static final String getThreadUnreadLastRead = "select " + STM_MessageThreadParticipantTable.COL_UNREAD + ", " + STM_MessageThreadParticipantTable.COL_LAST_READ_MESSAGE_ID + " from "
            + STDataConstants.Tables.MESSAGE_THREAD_PARTICIPANT_TABLE + " where " + STM_MessageThreadParticipantTable.COL_MESSAGE_THREAD_ID + " = %d" + " and "
            + STDataConstants.STM_MessageThreadParticipantTable.COL_USER_ID + " = %d";

    /**
     * Returns a single UNREAD column, always 1, for each unread participant row of the user in %s.
     * The count is the number of rows returned, not an aggregate value, so a user with two
     * participant rows in one thread counts twice.
     */
    public static final String getUnreadThreadsCount = "select "
            + STM_MessageThreadParticipantTable.COL_UNREAD
            + " from "
            + Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + " where "
            + STM_MessageThreadParticipantTable.COL_UNREAD
            + "=1 and "
            + STM_MessageThreadParticipantTable.COL_USER_ID
            + "=%s";

    // colleague columns; the %d fills in the AVAILABLESTATE value
    private static final String COLLEAGUE_SELECT_COLS = "select "
            + Tables.COLLEAGUE_TABLE
            + "."
            + STM_ColleagueTable.COL_ID
            + " "
            + STM_ColleagueTable.COL_ID
            + ", "
            + Tables.COLLEAGUE_TABLE
            + "."
            + STM_ColleagueTable.COL_USER_ID
            + " "
            + STM_ColleagueTable.COL_USER_ID
            + ", LOWER("
            + STM_ColleagueTable.COL_FIRST_NAME
            + ") "
            + STM_ColleagueTable.COL_FIRST_NAME_LOWER
            + ", "
            + STM_ColleagueTable.COL_FIRST_NAME
            + ", LOWER("
            + STM_ColleagueTable.COL_LAST_NAME
            + ") "
            + STM_ColleagueTable.COL_LAST_NAME_LOWER
            + ", "
            + STM_ColleagueTable.COL_LAST_NAME
            + ", "
            + STM_ColleagueTable.COL_PRIMARY_SPECIALTY
            + ", "
            + STM_ColleagueTable.COL_SECONDARY_SPECIALTY
            + ", "
            + STM_ColleagueTable.COL_OCCUPATION_ID
            + ", "
            + STM_ColleagueTable.COL_CITY
            + ", "
            + STM_ColleagueTable.COL_STATE
            + ", "
            + STM_ColleagueTable.COL_PENDING
            + ", "
            + STM_ColleagueTable.COL_PROFILE_PIC_URL
            + ", "
            + STM_ColleagueTable.COL_PROFILE_MIME
            + ", "
            + STM_ColleagueTable.COL_HIDDEN
            + ", "
            + STM_ColleagueTable.COL_BLOCKED
            + ", "
            + STM_ColleagueTable.COL_BLOCKED_BY_COLLEAGUE
            + ", "
            + STM_ColleagueTable.COL_IS_COLLEAGUE
            + ", "
            + STM_ColleagueTable.COL_IS_ENTERPRISE
            + ", "
            + STM_ColleagueTable.COL_ESTABLISHED_DATE
            + ", "
            + STM_ColleagueTable.COL_MESSAGE
            + ", "
            + STM_ColleagueTable.COL_INVITATION_CRITERIA
            + ", "
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + ", "
            
            + "%d "
            + STM_ColleagueTable.COL_AVAILABLESTATE
            
            + ", "
            + STM_ColleagueTable.COL_ROLES
            + ", "
            + STM_ColleagueTable.COL_REFIDS
            + ", "
            + STM_ColleagueTable.COL_NOTIFIED
            + ", "
            + STM_ColleagueTable.COL_INITIALIZED
            + ", "
            + STM_ColleagueTable.COL_IS_NEW
            + ","
            + STM_ColleagueTable.COL_IS_WIPE_ENABLED
            + ", "
            + STM_ColleagueTable.COL_RETAIN_DAYS
            + " ";

    /**
     * Writes -1, the value of AVAILABILITY_STATE_MODELCALCULATE, directly as AVAILABLESTATE
     * instead of taking it as a format slot. Its arguments are therefore the thread _id (%d), then
     * a USER_ID to leave out ('%s'). With 7 and "42", it lists every colleague in thread 7 except
     * user 42. It selects fewer columns than COLLEAGUE_SELECT_COLS, so its column indexes differ
     * from the colleagueSelect* queries.
     */
    public static final String colleaguesForMessageThread = "select "
            + Tables.COLLEAGUE_TABLE
            + "."
            + STDataConstants.STM_ColleagueTable.COL_ID
            + " "
            + STDataConstants.STM_ColleagueTable.COL_ID
            + ", "
            + Tables.COLLEAGUE_TABLE
            + "."
            + STDataConstants.STM_ColleagueTable.COL_USER_ID
            + " "
            + STDataConstants.STM_ColleagueTable.COL_USER_ID
            + ", "
            + STDataConstants.STM_ColleagueTable.COL_FIRST_NAME
            + ", "
            + STDataConstants.STM_ColleagueTable.COL_LAST_NAME
            + ", "
            + STDataConstants.STM_ColleagueTable.COL_PRIMARY_SPECIALTY
            + ", "
            + STDataConstants.STM_ColleagueTable.COL_SECONDARY_SPECIALTY
            + ", "
            + STDataConstants.STM_ColleagueTable.COL_CITY
            + ", "
            + STDataConstants.STM_ColleagueTable.COL_STATE
            + ", "
            + STDataConstants.STM_ColleagueTable.COL_PENDING
            + ", "
            + STDataConstants.STM_ColleagueTable.COL_HIDDEN
            + ", "
            + STDataConstants.STM_ColleagueTable.COL_BLOCKED
            + ", "
            + STDataConstants.STM_ColleagueTable.COL_BLOCKED_BY_COLLEAGUE
            + ", "
            + STDataConstants.STM_ColleagueTable.COL_IS_COLLEAGUE
            + ", "
            + STDataConstants.STM_ColleagueTable.COL_IS_ENTERPRISE
            + ", "
            + STDataConstants.STM_ColleagueTable.COL_BUSYUNTILDATE
            + ", "
            + "-1 "
            + STDataConstants.STM_ColleagueTable.COL_AVAILABLESTATE
            + "  from "
            + Tables.MESSAGE_THREAD_TABLE
            + ", "
            + Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + ", "
            + Tables.COLLEAGUE_TABLE
            + " where "
            + Tables.MESSAGE_THREAD_TABLE
            + "."
            + "_id = "
            + Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + "."
            + STDataConstants.STM_MessageThreadParticipantTable.COL_MESSAGE_THREAD_ID
            + " and "
            + Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + "."
            + STDataConstants.STM_MessageThreadParticipantTable.COL_USER_ID
            + " = "
            + Tables.COLLEAGUE_TABLE
            + "."
            + STDataConstants.STM_ColleagueTable.COL_USER_ID
            + " and "
            + Tables.MESSAGE_THREAD_TABLE
            + "."
            + STDataConstants.STM_MessageThreadTable.COL_THREAD_ID
            + " = %d and "
            + Tables.COLLEAGUE_TABLE
            + "."
            + STDataConstants.STM_ColleagueTable.COL_USER_ID
            + " != '%s'";

    /**
     * Reads every draft thread with IS_DRAFT set to 1. DRAFT_THREAD_SELECT_COLS is declared
     * further down, but it is built only from literals, so it is a constant expression and already
     * holds its value when this field is set.
     */
    public static final String SELECT_DRAFT_MESSAGE_THREADS = "SELECT "
            + STDataConstants.DRAFT_THREAD_SELECT_COLS + " from "
            + Tables.DRAFT_THREAD_TABLE;

    /**
     * The names pair with the colleagueSelect*AvailableState templates, whose first %d comes back
     * unchanged as the AVAILABLESTATE column of every row. SQL never checks the value; it only
     * echoes it. -1 is also the value colleaguesForMessageThread writes into that column.
     */
    public static final int AVAILABILITY_STATE_MODELCALCULATE = -1;
    public static final int AVAILABILITY_STATE_AVAILABLE = 0;
    public static final int AVAILABILITY_STATE_BUSY = 1;
    public static final int AVAILABILITY_STATE_PENDING = 2;
    public static final int AVAILABILITY_STATE_BLOCKED = 3;
    public static final int AVAILABILITY_STATE_BLOCKEDBYCOLLEAGUE = 4;

    /**
     * A colleague counts as busy when accepted, unblocked and initialized (PENDING,
     * BLOCKED_BY_COLLEAGUE and BLOCKED all 0, and INITIALIZED 1) and BUSYUNTILDATE is non-empty
     * and greater than '%s'. Arguments are the AVAILABLESTATE number, then the comparison time.
     * The comparison is by text, so the argument must be written in the same format as the stored
     * values for text order to match time order.
     */
    public static final String colleagueSelectBusyAvailableState = COLLEAGUE_SELECT_COLS
            + "from "
            + Tables.COLLEAGUE_TABLE
            + " where (("
            + STM_ColleagueTable.COL_PENDING
            + " = 0 and "
            + STM_ColleagueTable.COL_BLOCKED_BY_COLLEAGUE
            + " = 0 and "
            + STM_ColleagueTable.COL_BLOCKED + " = 0 "
            + " and "
            + STM_ColleagueTable.COL_INITIALIZED
            + " = 1"
            + ") and ("
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " is not null"
            + " and "
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " != ''" 
            + " and "
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " > '%s'"
            + "))";

    /**
     * Runs the busy test only on participants of one thread, joined through message_participant.
     * Arguments come in text order: the AVAILABLESTATE %d, the thread id %d, then the time '%s'.
     * For example, (1, 7, now) lists the busy colleagues in thread 7.
     */
    public static final String colleagueSelectBusyAvailableStateForThread = COLLEAGUE_SELECT_COLS
            + "from "
            + Tables.COLLEAGUE_TABLE
            + ", "
            + Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + " where ("
            + Tables.COLLEAGUE_TABLE
            + "."
            + STM_ColleagueTable.COL_USER_ID
            + " = "
            + Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + "."
            + STM_MessageThreadParticipantTable.COL_USER_ID
            + " and "
            + Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + "."
            + STM_MessageThreadParticipantTable.COL_MESSAGE_THREAD_ID
            + " = %d"
            + ") and (("
            + STM_ColleagueTable.COL_PENDING
            + " = 0"
            + " and "
            + STM_ColleagueTable.COL_BLOCKED_BY_COLLEAGUE
            + " = 0"
            + " and "
            + STM_ColleagueTable.COL_BLOCKED
            + " = 0 "
            + " and "
            + STM_ColleagueTable.COL_INITIALIZED
            + " = 1"
            + ") and ("
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " is not null and "
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " != '' and "
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " > '%s'"
            + "))";

    /**
     * Covers the same accepted, unblocked, initialized set as the busy query, but keeps rows whose
     * BUSYUNTILDATE is null, empty, or non-empty and less than '%s'. A BUSYUNTILDATE exactly equal
     * to the argument fails both < here and > in colleagueSelectBusyAvailableState, so at that
     * moment the colleague appears in neither list. Arguments are the AVAILABLESTATE, then the
     * time.
     */
    public static final String colleagueSelectAvailableAvailableState = COLLEAGUE_SELECT_COLS
            + "from "
            + Tables.COLLEAGUE_TABLE
            + " where (("
            + STM_ColleagueTable.COL_PENDING
            + " = 0 and "
            + STM_ColleagueTable.COL_BLOCKED_BY_COLLEAGUE
            + " = 0 and "
            + STM_ColleagueTable.COL_BLOCKED + " = 0 "
            + " and "
            + STM_ColleagueTable.COL_INITIALIZED
            + " = 1"
            + ") and ("
            
            + "("
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " is null or "
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " = ''" 
            + ") or ("
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " < '%s'"
            + " and "
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " > '')))";

    /**
     * The thread-limited form of the available query. Arguments are the AVAILABLESTATE %d, the
     * thread id %d, then the time '%s', the same order as
     * colleagueSelectBusyAvailableStateForThread.
     */
    public static final String colleagueSelectAvailableAvailableStateForThread = COLLEAGUE_SELECT_COLS
            + "from "
            + Tables.COLLEAGUE_TABLE
            + ",  "
            + Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + " where ("
            + Tables.COLLEAGUE_TABLE
            + "."
            + STM_ColleagueTable.COL_USER_ID
            + " = "
            + Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + "."
            + STM_MessageThreadParticipantTable.COL_USER_ID
            + " and "
            + Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + "."
            + STM_MessageThreadParticipantTable.COL_MESSAGE_THREAD_ID
            + " = %d"
            + ") and (("
            + STM_ColleagueTable.COL_PENDING
            + " = 0"
            + " and "
            + STM_ColleagueTable.COL_BLOCKED_BY_COLLEAGUE
            + " = 0"
            + " and "
            + STM_ColleagueTable.COL_BLOCKED
            + " = 0"
            + " and "
            + STM_ColleagueTable.COL_INITIALIZED
            + " = 1"
            + ") and ("
            
            + "("
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " is null or "
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " = '') or ("
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " < '%s'"
            + " and "
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " > '')))";

    /**
     * A colleague counts as pending when PENDING is 1 or INITIALIZED is 0, as long as neither
     * block flag is set; busy dates are ignored. The only slot is the AVAILABLESTATE %d, so no
     * time is passed. A row with BLOCKED 1 and PENDING 1 is missing here and also from
     * colleagueSelectBlockedAvailableState, which requires PENDING 0.
     */
    public static final String colleagueSelectPendingAvailableState = COLLEAGUE_SELECT_COLS
            + "from "
            + Tables.COLLEAGUE_TABLE
            + " where ("
            + "("
            + STM_ColleagueTable.COL_PENDING
            + " = 1"
            + " or "
            + STM_ColleagueTable.COL_INITIALIZED
            + " = 0 " 
            + ")"
            + "and "
            + STM_ColleagueTable.COL_BLOCKED_BY_COLLEAGUE
            + " = 0 and "
            + STM_ColleagueTable.COL_BLOCKED + " = 0)";

    /**
     * The thread-limited pending query. Arguments are the AVAILABLESTATE %d, then the thread id
     * %d, with no time slot.
     */
    public static final String colleagueSelectPendingAvailableStateForThread = COLLEAGUE_SELECT_COLS
            + "from "
            + Tables.COLLEAGUE_TABLE
            + ", "
            + Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + " where ("
            + Tables.COLLEAGUE_TABLE
            + "."
            + STM_ColleagueTable.COL_USER_ID
            + " = "
            + Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + "."
            + STM_MessageThreadParticipantTable.COL_USER_ID
            + " and "
            + Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + "."
            + STM_MessageThreadParticipantTable.COL_MESSAGE_THREAD_ID
            + " = %d"
            + ") and ("
            + "("
            + STM_ColleagueTable.COL_PENDING
            + " = 1"
            + " or "
            + STM_ColleagueTable.COL_INITIALIZED
            + " = 0" 
            + ")"
            + " and "
            + STM_ColleagueTable.COL_BLOCKED_BY_COLLEAGUE
            + " = 0 and "
            + STM_ColleagueTable.COL_BLOCKED + " = 0)";

    /**
     * Keeps rows with BLOCKED 1, PENDING 0 and INITIALIZED 1. BLOCKED_BY_COLLEAGUE is not tested,
     * so a colleague blocked from both sides appears here and not in
     * colleagueSelectBlockedByColleagueAvailableState, which requires BLOCKED 0. The only slot is
     * the AVAILABLESTATE %d.
     */
    public static final String colleagueSelectBlockedAvailableState = COLLEAGUE_SELECT_COLS
            + "from "
            + Tables.COLLEAGUE_TABLE
            + " where ("
            + STM_ColleagueTable.COL_BLOCKED
            + " = 1 "
            + "and "
            + STM_ColleagueTable.COL_PENDING
            + " = 0 "
            + "and "
            + STM_ColleagueTable.COL_INITIALIZED
            + " = 1"
            + ")";
    /**
     * The thread-limited blocked query. Arguments are the AVAILABLESTATE %d, then the thread id
     * %d.
     */
    public static final String colleagueSelectBlockedAvailableStateForThread = COLLEAGUE_SELECT_COLS
            + "from "
            + Tables.COLLEAGUE_TABLE
            + ", "
            + Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + " where ("
            + Tables.COLLEAGUE_TABLE
            + "."
            + STM_ColleagueTable.COL_USER_ID
            + " = "
            + Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + "."
            + STM_MessageThreadParticipantTable.COL_USER_ID
            + " and "
            + Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + "."
            + STM_MessageThreadParticipantTable.COL_MESSAGE_THREAD_ID
            + " = %d"
            + ") and "
            + "(" 
            + STM_ColleagueTable.COL_BLOCKED
            + " = 1 "
            + "and "
            + STM_ColleagueTable.COL_PENDING
            + " = 0 "
            + "and "
            + STM_ColleagueTable.COL_INITIALIZED
            + " = 1"
            + ")";

    /**
     * Keeps rows with BLOCKED_BY_COLLEAGUE 1, while the user's own BLOCKED is 0, PENDING is 0 and
     * INITIALIZED is 1. Together with the blocked query, this puts each initialized, non-pending
     * row with a block into exactly one of the two lists.
     */
    public static final String colleagueSelectBlockedByColleagueAvailableState = COLLEAGUE_SELECT_COLS
            + "from "
            + Tables.COLLEAGUE_TABLE
            + " where ("
            + STM_ColleagueTable.COL_BLOCKED_BY_COLLEAGUE
            + " = 1 "
            + "and "
            + STM_ColleagueTable.COL_BLOCKED
            + " = 0 "
            + "and "
            + STM_ColleagueTable.COL_PENDING
            + " = 0 "
            + "and "
            + STM_ColleagueTable.COL_INITIALIZED
            + " = 1"
            + ")";
    /**
     * The thread-limited form of the blocked-by-colleague query. Arguments are the AVAILABLESTATE
     * %d, then the thread id %d.
     */
    public static final String colleagueSelectBlockedByColleagueAvailableStateForThread = COLLEAGUE_SELECT_COLS
            + "from "
            + Tables.COLLEAGUE_TABLE
            + ", "
            + Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + " where ("
            + Tables.COLLEAGUE_TABLE
            + "."
            + STM_ColleagueTable.COL_USER_ID
            + " = "
            + Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + "."
            + STM_MessageThreadParticipantTable.COL_USER_ID
            + " and "
            + Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + "."
            + STM_MessageThreadParticipantTable.COL_MESSAGE_THREAD_ID
            + " = %d"
            + ") and ("
            + STM_ColleagueTable.COL_BLOCKED_BY_COLLEAGUE
            + " = 1 "
            + "and "
            + STM_ColleagueTable.COL_BLOCKED
            + " = 0 "
            + "and "
            + STM_ColleagueTable.COL_PENDING
            + " = 0 "
            + "and "
            + STM_ColleagueTable.COL_INITIALIZED
            + " = 1"
            + ")";

    /**
     * Every colleague row, with no WHERE clause. The only slot is the AVAILABLESTATE %d.
     */
    public static final String colleagueSelectUsingUserId = COLLEAGUE_SELECT_COLS
            + "from "
            + Tables.COLLEAGUE_TABLE;

    /**
     * Rows whose IS_NEW is 1. UPDATE_RESET_NEW_COLLEAGUES sets every such row back to 0, so rows
     * that show up here do not show up again after that update.
     */
    public static final String colleagueSelectNew = COLLEAGUE_SELECT_COLS
            + "from "
            + Tables.COLLEAGUE_TABLE + " where "
            + STDataConstants.STM_ColleagueTable.COL_IS_NEW + " == 1";
    /**
     * Rows whose NOTIFIED is 0 and whose USER_ID and _id are both non-negative. That excludes
     * INVALID_ID (-1), and rows with a null NOTIFIED are excluded as well. The only slot is the
     * AVAILABLESTATE %d.
     */
    public static final String colleagueSelectNotNotified = COLLEAGUE_SELECT_COLS
            + "from "
            + Tables.COLLEAGUE_TABLE + " where "
            + STDataConstants.STM_ColleagueTable.COL_NOTIFIED + " == 0 AND "
            + STDataConstants.STM_ColleagueTable.COL_USER_ID + " >= 0 AND "
            + STDataConstants.STM_ColleagueTable.COL_ID + " >= 0";

    /**
     * The group form of colleagueSelectAvailableAvailableState, joining GROUP_MEMBERSHIP on
     * USER_ID with GROUP_ID = '%d'. Arguments are the AVAILABLESTATE, the group id, then the time.
     * The quoted '%d' produces text such as '5', which SQLite turns into a number for comparison
     * because GROUP_ID has INTEGER affinity.
     */
    public static final String colleagueSelectAvailableFromGroup = COLLEAGUE_SELECT_COLS
            + "from "
            + Tables.COLLEAGUE_TABLE
            + ", "
            + Tables.GROUP_MEMBERSHIP_TABLE
            + " where ("
            + Tables.COLLEAGUE_TABLE
            + "."
            + STM_ColleagueTable.COL_USER_ID
            + " = "
            + Tables.GROUP_MEMBERSHIP_TABLE
            + "."
            + STM_GroupMembershipTable.COL_USER_ID
            + " and "
            + Tables.GROUP_MEMBERSHIP_TABLE
            + "."
            + STM_GroupMembershipTable.COL_GROUP_ID
            + " = '%d')"
            + " and (("
            + STM_ColleagueTable.COL_PENDING
            + " = 0 and "
            + STM_ColleagueTable.COL_BLOCKED_BY_COLLEAGUE
            + " = 0 and "
            + STM_ColleagueTable.COL_BLOCKED
            + " = 0 and "
            + STM_ColleagueTable.COL_INITIALIZED
            + " = 1"
            + ") and (("
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " is null or "
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " = '') or ("
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " < '%s' and "
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " > '')))";

    /**
     * The group form of the busy test. Arguments are the AVAILABLESTATE, the group id, then the
     * time. BUSYUNTILDATE must be non-empty and later than the time in text order.
     */
    public static final String colleagueSelectBusyFromGroup = COLLEAGUE_SELECT_COLS
            + "from "
            + Tables.COLLEAGUE_TABLE
            + ", "
            + Tables.GROUP_MEMBERSHIP_TABLE
            + " where ("
            + Tables.COLLEAGUE_TABLE
            + "."
            + STM_ColleagueTable.COL_USER_ID
            + " = "
            + Tables.GROUP_MEMBERSHIP_TABLE
            + "."
            + STM_GroupMembershipTable.COL_USER_ID
            + " and "
            + Tables.GROUP_MEMBERSHIP_TABLE
            + "."
            + STM_GroupMembershipTable.COL_GROUP_ID
            + " = '%d')"
            + " and (("
            + STM_ColleagueTable.COL_PENDING
            + " = 0 and "
            + STM_ColleagueTable.COL_BLOCKED_BY_COLLEAGUE
            + " = 0 and "
            + STM_ColleagueTable.COL_BLOCKED
            + " = 0  and "
            + STM_ColleagueTable.COL_INITIALIZED
            + " = 1"
            + ") and ("
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " is not null and "
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " != '' and "
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " > '%s'))";

    /**
     * Group members who have blocked the user: BLOCKED_BY_COLLEAGUE is 1, and BLOCKED and PENDING
     * are 0. Unlike colleagueSelectBlockedByColleagueAvailableState, this query also applies the
     * not-busy date test, so such a colleague who is currently busy is left out. Arguments are the
     * AVAILABLESTATE, the group id, then the time.
     */
    public static final String colleagueSelectBlockedByFromGroup = COLLEAGUE_SELECT_COLS
            + "from "
            + Tables.COLLEAGUE_TABLE
            + ", "
            + Tables.GROUP_MEMBERSHIP_TABLE
            + " where ("
            + Tables.COLLEAGUE_TABLE
            + "."
            + STM_ColleagueTable.COL_USER_ID
            + " = "
            + Tables.GROUP_MEMBERSHIP_TABLE
            + "."
            + STM_GroupMembershipTable.COL_USER_ID
            + " and "
            + Tables.GROUP_MEMBERSHIP_TABLE
            + "."
            + STM_GroupMembershipTable.COL_GROUP_ID
            + " = '%d')"
            + " and (("
            + STM_ColleagueTable.COL_PENDING
            + " = 0 and "
            + STM_ColleagueTable.COL_BLOCKED_BY_COLLEAGUE
            + " = 1 and "
            + STM_ColleagueTable.COL_BLOCKED
            + " = 0 and "
            + STM_ColleagueTable.COL_INITIALIZED
            + " = 1"
            + ") and (("
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " is null or "
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " = '') or ("
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " < '%s' and "
            + STM_ColleagueTable.COL_BUSYUNTILDATE
            + " > '')))";

    /**
     * Appends to colleagueSelectNew a condition that drops members of enterprise %s. Arguments are
     * the AVAILABLESTATE %d, then the ENT_ID. If that enterprise has no membership rows, NOT IN
     * over an empty set is true, so every new colleague is returned.
     */
    public static final String colleagueSelectNewForEnterpriseUser = colleagueSelectNew
            + " AND "
            + STDataConstants.STM_ColleagueTable.COL_USER_ID
            + " NOT IN (select "
            + STDataConstants.STM_EnterpriseMembershipTable.COL_USER_ID
            + " from "
            + STDataConstants.Tables.ENTERPRISE_MEMBERSHIP_TABLE
            + " where "
            + STDataConstants.STM_EnterpriseMembershipTable.COL_ENT_ID
            + " = %s)";

    /**
     * Rows whose REFIDS is neither null nor the empty string. The only slot is the AVAILABLESTATE
     * %d.
     */
    public static final String colleagueSelectMatchingReferenceId = COLLEAGUE_SELECT_COLS
            + "from "
            + Tables.COLLEAGUE_TABLE + " where "
            + STDataConstants.STM_ColleagueTable.COL_REFIDS
            + " is not null AND "
            + STDataConstants.STM_ColleagueTable.COL_REFIDS + " != ''";

    /**
     * The INSERT ... SELECT has no column list, so values land by position. MESSAGE_THREAD_ID goes
     * into THREAD_ID, USER_ID into USER_ID, and 1 into BLOCKED_SHOWN, which matches the column
     * order in CREATE_CHAT_ALERT_TABLE; reordering that table's columns would put values in the
     * wrong places. %s is the thread id. Every currently blocked participant is marked, and the
     * table's replacing key means a second run still leaves one row per pair.
     */
    public static final String markBlockedParticipantAlertShown = "INSERT INTO "
            + Tables.CHAT_ALERT_TABLE
            + " SELECT "
            + STM_MessageThreadParticipantTable.COL_MESSAGE_THREAD_ID
            + ", "
            + STM_MessageThreadParticipantTable.COL_USER_ID
            + ", 1 as "
            + STM_ChatAlertTable.COL_BLOCKED_SHOWN
            + " from "
            + Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + " where "
            + STM_MessageThreadParticipantTable.COL_MESSAGE_THREAD_ID
            + " = %s and "
            + STM_MessageThreadParticipantTable.COL_USER_ID
            + " in (SELECT "
            + STM_ColleagueTable.COL_USER_ID
            + " from "
            + Tables.COLLEAGUE_TABLE
            + " WHERE "
            + STM_ColleagueTable.COL_BLOCKED
            + " = 1)";

    /**
     * %1$s is a positional slot used twice, so one argument, the thread id, fills both the
     * participant filter and the alert subquery. The query returns the USER_ID, FIRST_NAME and
     * LAST_NAME of blocked participants in that thread who have no row yet in
     * MESSAGE_THREAD_USER_ALERT for it. Running markBlockedParticipantAlertShown for the same
     * thread afterwards makes this query return nothing.
     */
    public static final String selectBlockedParticipantsNeedingAlert = "select "
            + "colleague."
            + STDataConstants.STM_ColleagueTable.COL_USER_ID
            + ", "
            + "colleague."
            + STDataConstants.STM_ColleagueTable.COL_FIRST_NAME
            + ", "
            + "colleague."
            + STDataConstants.STM_ColleagueTable.COL_LAST_NAME
            + " from "
            + STDataConstants.Tables.COLLEAGUE_TABLE
            + ", "
            + STDataConstants.Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + " WHERE "
            + STM_MessageThreadParticipantTable.COL_MESSAGE_THREAD_ID
            + "=%1$s"
            + " and "
            + "colleague."
            + STDataConstants.STM_ColleagueTable.COL_USER_ID
            + " = "
            + STDataConstants.Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + "."
            + STDataConstants.STM_MessageThreadParticipantTable.COL_USER_ID
            + " and "
            + "colleague."
            + STDataConstants.STM_ColleagueTable.COL_BLOCKED
            + "=1 and "
            + "colleague."
            + STDataConstants.STM_ColleagueTable.COL_USER_ID
            + " NOT IN (select USER_ID from "
            + STDataConstants.Tables.CHAT_ALERT_TABLE
            + " WHERE "
            + STM_ChatAlertTable.COL_THREAD_ID
            + " = %1$s)";

    /**
     * %s is inserted as the whole WHERE condition, for example MESSAGE_THREAD_ID IN (3,4).
     * Grouping by MESSAGE_THREAD_ID then yields one row per matching thread with the largest _id
     * among its messages, aliased back to _id. It reads message only, never draft_message.
     */
    public static final String selectLastMessageIDForThread = "select max("
            + STM_MessageTable.COL_MESSAGE_ID
            + ") "
            + STM_MessageTable.COL_MESSAGE_ID
            + ", "
            + STM_MessageTable.COL_MESSAGE_THREAD_ID
            + " from "
            + Tables.MESSAGE_TABLE
            + " where %s group by "
            + STM_MessageTable.COL_MESSAGE_THREAD_ID;

    /**
     * Finds the sender of one message by joining message.SENDER_ID to colleague.USER_ID. Arguments
     * are the thread id, then the message _id. When the sender has no colleague row, the result is
     * empty rather than a row of nulls.
     */
    public static final String messageSendersName = "select colleague.FIRST_NAME FIRST_NAME, colleague.LAST_NAME LAST_NAME, colleague.ROLES ROLES"
            + " from message, colleague"
            + " where colleague.USER_ID = message.SENDER_ID"
            + " and message.MESSAGE_THREAD_ID = %d and message._id = %d";

    /**
     * Uses the same join and the same two arguments as messageSendersName, but returns only
     * PROFILE_PIC_URL.
     */
    public static final String messageSendersProfilePicUrl = "select colleague.PROFILE_PIC_URL PROFILE_PIC_URL"
            + " from message, colleague"
            + " where colleague.USER_ID = message.SENDER_ID"
            + " and message.MESSAGE_THREAD_ID = %d and message._id = %d";

    /**
     * Joins draft_message_thread with message_participant and colleague on the thread _id and
     * USER_ID. %d is the draft thread's _id. Participants without a colleague row do not appear.
     */
    public static final String participantNamesForDraftThread = "select colleague.FIRST_NAME FIRST_NAME, colleague.LAST_NAME LAST_NAME, colleague.USER_ID, colleague.ROLES"
            + " from draft_message_thread, message_participant, colleague"
            + " where draft_message_thread._id = message_participant.MESSAGE_THREAD_ID"
            + " and message_participant.USER_ID = colleague.USER_ID"
            + " and draft_message_thread._id = %d";

    /**
     * The same name lookup for a sent thread. Since the join needs a colleague row, only
     * participants present in colleague are listed.
     */
    public static final String participantNamesForMessageThread = "select colleague.FIRST_NAME FIRST_NAME, colleague.LAST_NAME LAST_NAME, colleague.USER_ID, colleague.ROLES"
            + " from message_thread, message_participant, colleague"
            + " where message_thread._id = message_participant.MESSAGE_THREAD_ID"
            + " and message_participant.USER_ID = colleague.USER_ID"
            + " and message_thread._id = %d";

    /**
     * Bare conditions with no WHERE keyword. whereToThread takes the thread _id;
     * whereToThreadParticipant takes the thread id, then the user id.
     */
    public static final String whereToThread = "message_thread._id = %d";
    public static final String whereToThreadParticipant = "message_participant.MESSAGE_THREAD_ID = %d and message_participant.USER_ID = %d";

    // message thread participant table
    public class STM_MessageThreadParticipantTable {
        /**
         * ID is the only key of the participant table, so a REPLACE happens only when an insert
         * reuses an ID.
         */
        public static final String COL_ID = "ID";
        public static final String COL_MESSAGE_THREAD_ID = "MESSAGE_THREAD_ID";
        public static final String COL_IS_DRAFT_THREAD = "IS_DRAFT_THREAD";
        public static final String COL_USER_ID = "USER_ID";
        public static final String COL_UNREAD = "UNREAD";
        /**
         * The stored column name is LAST_MESSAGE_READ_ID, a different word order from this
         * constant's name. SQL written by hand must use the stored spelling.
         */
        public static final String COL_LAST_READ_MESSAGE_ID = "LAST_MESSAGE_READ_ID";
        /**
         * The stored column is DELETE_OBSOLETE, and the JSON key is "deleted-obsolete" with a
         * hyphen. The two spellings are not interchangeable.
         */
        public static final String COL_DELETED_OBSOLETE = "DELETE_OBSOLETE";
        public static final String COL_UNSUBSCRIBED = "UNSUBSCRIBED";

        public static final String JSON_ID = "id";
        public static final String JSON_USER_ID = "userId";
        public static final String JSON_FIRST_NAME = "firstName";
        public static final String JSON_LAST_NAME = "lastName";
        /**
         * JSON_LAST_MESSAGE_ID_READ and JSON_LAST_READ_MESSAGE_ID hold the same key,
         * "lastMessageIdRead".
         */
        public static final String JSON_LAST_MESSAGE_ID_READ = "lastMessageIdRead";
        public static final String JSON_LAST_READ_MESSAGE_ID = "lastMessageIdRead";
        public static final String JSON_UNREAD = "unread";
        public static final String JSON_DELETED_OBSOLETE = "deleted-obsolete";
        public static final String JSON_FOLDER_ID = "FOLDER_ID";
        public static final String JSON_NOTIFICATION_ON = "notificationOn";
        public static final String JSON_RETAIN_DAYS = "retainDays";
        public static final String JSON_WIPE_ENABLED = "wipeEnabled";
        public static final String JSON_UNSUBSCRIBED = "unsubscribed";

    }

    /**
     * Lists message_thread ids that no message row points at. MESSAGE_THREAD_ID is declared NOT
     * NULL in MESSAGE_COLUMNS_FOR_CREATE, so the subquery never yields null, and NOT IN works as a
     * plain exclusion. Only message is checked; rows in draft_message do not count.
     */
    public static final String SELECT_MESSAGE_THREAD_IDS_WITHOUT_MESSAGE = "select "
            + STDataConstants.STM_MessageThreadTable.COL_THREAD_ID
            + " "
            + STDataConstants.STM_MessageThreadTable.COL_THREAD_ID
            + " from "
            + STDataConstants.Tables.MESSAGE_THREAD_TABLE
            + " where "
            + STDataConstants.STM_MessageThreadTable.COL_THREAD_ID
            + " not in (select "
            + STM_MessageTable.COL_MESSAGE_THREAD_ID
            + " from "
            + STDataConstants.Tables.MESSAGE_TABLE 
            + ")";

    /**
     * Written as one literal rather than from the COL_ constants, so a renamed column must be
     * changed here by hand. The literal 0 IS_DRAFT marks rows from message_thread. Indexes run
     * from _id at 0 and IS_DRAFT at 3 to CREATED_BY at 13, the same as DRAFT_THREAD_SELECT_COLS.
     */
    private static final String MESSAGE_THREAD_SELECT_COLS = "_id, REF_USER_ID, STATE, 0 IS_DRAFT, REAL_THREAD_ID, SUBJECT, LAST_MESSAGE_ID, LAST_MESSAGE_DATE, LAST_MESSAGE_SHORT_BODY, LAST_NORMAL_MESSAGE_ID, LAST_NORMAL_MESSAGE_DATE, LAST_NORMAL_MESSAGE_SHORT_BODY, NOTIFICATIONON, CREATED_BY";

    /**
     * The draft counterpart of MESSAGE_THREAD_SELECT_COLS. The only difference is the literal 1
     * for IS_DRAFT, so code reading by index handles rows from both thread tables the same way.
     */
    private static final String DRAFT_THREAD_SELECT_COLS = "_id, REF_USER_ID, STATE, 1 IS_DRAFT, REAL_THREAD_ID, SUBJECT, LAST_MESSAGE_ID, LAST_MESSAGE_DATE, LAST_MESSAGE_SHORT_BODY, LAST_NORMAL_MESSAGE_ID, LAST_NORMAL_MESSAGE_DATE, LAST_NORMAL_MESSAGE_SHORT_BODY, NOTIFICATIONON, CREATED_BY";

    /**
     * Joins each thread to the participant row of its REF_USER_ID in that thread. %s is appended
     * straight after the closing parenthesis, so the caller's text must begin with its own
     * connective, such as " and ..." or " order by ...". An empty string leaves just the join.
     */
    public static final String SELECT_MESSAGE_THREAD_READ = "select "
            + MESSAGE_THREAD_SELECT_COLS
            + " from "
            + STDataConstants.Tables.MESSAGE_THREAD_TABLE
            + ","
            + STDataConstants.Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + " where "
            + "(" 
            + STDataConstants.Tables.MESSAGE_THREAD_TABLE + "."
            + STDataConstants.STM_MessageThreadTable.COL_REF_USER_ID
            + " = "
            + STDataConstants.Tables.MESSAGE_THREAD_PARTICIPANT_TABLE + "."
            + STDataConstants.STM_MessageThreadParticipantTable.COL_USER_ID
            + " and "
            + STDataConstants.Tables.MESSAGE_THREAD_TABLE + "." + "_id"
            + " = "
            + STDataConstants.Tables.MESSAGE_THREAD_PARTICIPANT_TABLE + "."
            + "message_thread_id"
            + ") %s";

    /**
     * Returns the threads in which user %d has a participant row, sorted by that participant's
     * UNREAD descending so that unread threads come first. No second sort key is given, so threads
     * with equal UNREAD come back in no set order.
     */
    public static final String SELECT_MESSAGE_THREAD_WITH_COLLEAGUEID = "select "
            + MESSAGE_THREAD_SELECT_COLS
            + " from "
            + STDataConstants.Tables.MESSAGE_THREAD_TABLE
            + " join "
            + STDataConstants.Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + " on ( "
            + STDataConstants.Tables.MESSAGE_THREAD_TABLE
            + "."
            + STDataConstants.STM_MessageThreadTable.COL_THREAD_ID
            + " = "
            + STDataConstants.Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + "."
            + "message_thread_id"
            + " and "
            + STDataConstants.Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + "."
            + STDataConstants.STM_MessageThreadParticipantTable.COL_USER_ID
            + " = %d "
            + ") "
            + " order by "
            + STDataConstants.Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + "."
            + "unread"
            + " desc";

    /**
     * Joins message_participant twice: once for the colleague in the first slot (%d), and once as
     * PARTICIPANT_SELF for the user in the second slot (%s). Only threads that contain both are
     * returned. The self row's UNREAD sorts first, then the thread's last_normal_message_date,
     * newest text first. For example, (42, "7") lists the threads shared by users 42 and 7, with
     * user 7's unread threads on top.
     */
    public static final String SELECT_MESSAGE_THREAD_WITH_COLLEAGUEID_USERID = "select "
            + MESSAGE_THREAD_SELECT_COLS
            + " from "
            + STDataConstants.Tables.MESSAGE_THREAD_TABLE
            + " JOIN "
            + STDataConstants.Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + " on ( "
            + STDataConstants.Tables.MESSAGE_THREAD_TABLE
            + "."
            + STDataConstants.STM_MessageThreadTable.COL_THREAD_ID
            + " = "
            + STDataConstants.Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + "."
            + "message_thread_id"
            + " and "
            + STDataConstants.Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + "."
            + STDataConstants.STM_MessageThreadParticipantTable.COL_USER_ID
            + " = %d "
            + ") "
            + " JOIN "
            + STDataConstants.Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + " as PARTICIPANT_SELF on "
            + STDataConstants.Tables.MESSAGE_THREAD_TABLE
            + "."
            + STDataConstants.STM_MessageThreadTable.COL_THREAD_ID
            + " = PARTICIPANT_SELF.message_thread_id"
            + " and PARTICIPANT_SELF.user_id = %s"
            + " ORDER BY PARTICIPANT_SELF.unread DESC, "
            + STDataConstants.Tables.MESSAGE_THREAD_TABLE
            + ".last_normal_message_date DESC";

    /**
     * Besides stored columns, this class names three values that exist only in query results.
     * firstNameLower and lastNameLower come from LOWER() in COLLEAGUE_SELECT_COLS, and
     * AVAILABLESTATE is filled from that fragment's %d. Writing any of these three into the
     * colleague table would fail.
     */
    public class STM_ColleagueTable {
        public static final String COL_ID = "_id";
        public static final String COL_USER_ID = "USER_ID";
        public static final String COL_FIRST_NAME = "FIRST_NAME";
        public static final String COL_FIRST_NAME_LOWER = "firstNameLower";
        public static final String COL_LAST_NAME = "LAST_NAME";
        public static final String COL_LAST_NAME_LOWER = "lastNameLower";
        public static final String COL_PRIMARY_SPECIALTY = "PRIMARY_SPECIALTY";
        public static final String COL_SECONDARY_SPECIALTY = "SECONDARY_SPECIALTY";
        public static final String COL_PRIMARY_SPECIALTY_ID = "PRIMARY_SPECIALTY_ID";
        public static final String COL_SECONDARY_SPECIALTY_ID = "SECONDARY_SPECIALTY_ID";
        public static final String COL_OCCUPATION_ID = "OCCUPATION_ID";
        public static final String COL_CITY = "CITY";
        public static final String COL_STATE = "STATE";
        public static final String COL_PENDING = "PENDING";
        public static final String COL_HIDDEN = "HIDDEN";
        public static final String COL_BLOCKED = "BLOCKED";
        public static final String COL_BLOCKED_BY_COLLEAGUE = "BLOCKED_BY_COLLEAGUE";
        public static final String COL_IS_COLLEAGUE = "IS_COLLEAGUE";
        public static final String COL_IS_ENTERPRISE = "IS_ENTERPRISE";
        public static final String COL_ESTABLISHED_DATE = "ESTABLISHED_DATE";
        public static final String COL_PROFILE_PIC_URL = "PROFILE_PIC_URL";
        public static final String COL_PROFILE_MIME = "PROFILE_PIC_MIME";
        public static final String COL_MESSAGE = "MESSAGE";
        public static final String COL_INVITATION_CRITERIA = "INVITATION_CRITERIA";
        /**
         * Null or empty means not busy. Otherwise the value is compared as text with the time
         * passed to the busy and available queries, so every stored value must share one format.
         */
        public static final String COL_BUSYUNTILDATE = "BUSYUNTILDATE";
        public static final String COL_AVAILABLESTATE = "AVAILABLESTATE";
        public static final String COL_ROLES = "ROLES";
        /**
         * colleagueSelectMatchingReferenceId returns rows only when this column is neither null
         * nor ''.
         */
        public static final String COL_REFIDS = "REFIDS";
        public static final String COL_NOTIFIED = "NOTIFIED";
        /**
         * A value of 0 places a colleague in the pending queries even when PENDING is 0. The busy,
         * available and blocked queries all require 1.
         */
        public static final String COL_INITIALIZED = "INITIALIZED";
        public static final String COL_IS_NEW = "IS_NEW";
        /**
         * UPDATE_WIPE_ENABLED sets this column together with IS_WIPE_ENABLED for one USER_ID.
         * SELECT_MESSAGE_IDS_TO_WIPE compares message age in days against it.
         */
        public static final String COL_RETAIN_DAYS = "RETAIN_DAYS";
        public static final String COL_IS_WIPE_ENABLED = "IS_WIPE_ENABLED";
    

        public static final String JSON_USER_ID = "userId";
        public static final String JSON_FIRST_NAME = "firstName";
        public static final String JSON_LAST_NAME = "lastName";
        public static final String JSON_PRIMARY_SPECIALTY = "primarySpecialty";
        public static final String JSON_PRIMARY_SPECIALTY_ID = "primarySpecialtyId";
        public static final String JSON_SECONDARY_SPECIALTY = "secondarySpecialty";
        public static final String JSON_SECONDARY_SPECIALTY_ID = "secondarySpecialtyId";
        public static final String JSON_OCCUPATION_ID = "occupationId";
        public static final String JSON_CITY = "city";
        public static final String JSON_STATE = "state";
        public static final String JSON_PENDING = "pending";
        public static final String JSON_HIDDEN = "hidden";
        public static final String JSON_BLOCKED = "blocked";
        public static final String JSON_BLOCKED_BY_COLLEAGUE = "blockedByColleague";
        public static final String JSON_IS_COLLEAGUE = "isColleague";
        /**
         * The JSON key "enterpriseUser" does not follow the column name IS_ENTERPRISE, so the two
         * must be mapped explicitly.
         */
        public static final String JSON_IS_ENTERPRISE = "enterpriseUser";
        public static final String JSON_ESTABLISHED_DATE = "establishedDate";
        public static final String JSON_CUSTOM_INVITE_MESSAGE = "customInviteMessage";
        public static final String JSON_PROFILE_PIC_URL = "profilePicUrl";
        public static final String JSON_PROFILE_PIC_MIME = "profilePicMimeType";
        public static final String JSON_BUSYUNTILDATE = "busyUntilDate";
        public static final String JSON_ROLES = "roles";
        public static final String JSON_REFIDS = "externalRefIds";
        public static final String JSON_NOTIFIED = "notified";
        public static final String JSON_INITIALIZED = "initialized";
        public static final String JSON_INVITATION_CRITERIA = "invitationCriteria";
        public static final String JSON_RETAIN_DAYS = "retainDays";
        public static final String JSON_IS_WIPE_ENABLED = "wipeEnabled";
        public static final String JSON_ID = "id";
        public static final String JSON_INVITATION_CRITERIA_TYPE = "type";
        public static final String JSON_INVITATION_CRITERIA_CRITERIA = "criteria";
        
    }

    /**
     * Column names for COLLEAGUE_REQUEST, whose key is REQUEST_USER_ID. The JSON keys below use
     * the server's spelling, for example "requestorUserId" and "lastModDt".
     */
    public class STM_ColleagueRequestTable {
        public static final String COL_ID = "_id";
        public static final String COL_REQUEST_USER_ID = "REQUEST_USER_ID";
        public static final String COL_FIRST_NAME = "FIRST_NAME";
        public static final String COL_LAST_NAME = "LAST_NAME";
        public static final String COL_PRIMARY_SPECIALTY = "PRIMARY_SPECIALTY";
        public static final String COL_SECONDARY_SPECIALTY = "SECONDARY_SPECIALTY";
        public static final String COL_STATUS = "STATUS";
        public static final String COL_MESSAGE = "MESSAGE";
        public static final String COL_PROFILE_PIC_URL = "PROFILE_PIC_URL";
        public static final String COL_PROFILE_MIME = "PROFILE_PIC_MIME";
        public static final String COL_LAST_MODIFIED_ON = "LAST_MODIFIED_ON";

        public static final String JSON_ID = "id";
        public static final String JSON_REQUEST_USER_ID = "requestorUserId";
        public static final String JSON_FIRST_NAME = "firstName";
        public static final String JSON_LAST_NAME = "lastName";
        public static final String JSON_PRIMARY_SPECIALTY = "primarySpecialty";
        public static final String JSON_SECONDARY_SPECIALTY = "secondarySpecialty";
        public static final String JSON_STATUS = "requestStatus";
        public static final String JSON_MESSAGE = "customMessage";
        public static final String JSON_PROFILE_PIC_URL = "profilePicUrl";
        public static final String JSON_PROFILE_PIC_MIME = "profilePicMimeType";
        /**
         * LAST_MODIFIED_ON is stored as TEXT, so the value from this key is kept as it arrives,
         * not as a number.
         */
        public static final String JSON_LAST_MODIFIED_ON = "lastModDt";
        
    }

    /**
     * _id is an autoincrement row key, and ENT_ID is unique with REPLACE, so re-saving an
     * enterprise with a known ENT_ID replaces its row. Membership rows and the enterprise queries
     * refer to ENT_ID, not _id.
     */
    public class STM_EnterpriseTable {
        public static final String COL_ID = "_id";
        public static final String COL_ENT_ID = "ENT_ID";
        public static final String COL_NAME = "NAME";
    }

    /**
     * Pairs of enterprise and user. SELECT_ENTERPRISES_FOR_USER_ID, SELECT_SAME_ENTERPRISE,
     * REMOVE_FROM_ALL_ENTERPRISES and WHERE_COLLEAGUES_IN_ENTERPRISE_CLAUSE all read this table.
     */
    public class STM_EnterpriseMembershipTable {
        public static final String COL_ENT_ID = "ENT_ID";
        public static final String COL_USER_ID = "USER_ID";
    }

    /**
     * A quick reply has two ids: _id is the primary key and ID is a separate unique value. DELETED
     * and MARKED_DELETED are INTEGER flags, and the reply queries filter on DELETED against TRUE.
     */
    public class STM_QuickReplyTable {
        public static final String COL_ID = "_id";
        public static final String COL_REPLY_ID = "ID";
        public static final String COL_REPLY_MARKED_DELETED = "MARKED_DELETED";
        public static final String COL_REPLY_DELETED = "DELETED";
        public static final String COL_REPLY_TEXT = "REPLY_TEXT";

        public static final String JSON_REPLY_ID = "id";
        public static final String JSON_REPLY_TEXT = "text";
    }

    /**
     * Lists the same columns in the same order that the four reply queries below spell out: _id 0,
     * ID 1, REPLY_TEXT 2, DELETED 3 and MARKED_DELETED 4.
     */
    private static final String REPLIES_SELECT_COLS = STM_QuickReplyTable.COL_ID + ", "
            + STM_QuickReplyTable.COL_REPLY_ID + ", "
            + STM_QuickReplyTable.COL_REPLY_TEXT + ", "
            + STM_QuickReplyTable.COL_REPLY_DELETED + ", "
            + STM_QuickReplyTable.COL_REPLY_MARKED_DELETED;

    /**
     * Keeps replies whose DELETED is not 1 and orders them by ID, highest first. A null DELETED
     * makes the condition null rather than true, so such rows are left out too.
     */
    public static final String SELECT_ALL_REPLIES = "select "
            + STM_QuickReplyTable.COL_ID + ", "
            + STM_QuickReplyTable.COL_REPLY_ID + ", "
            + STM_QuickReplyTable.COL_REPLY_TEXT + ", "
            + STM_QuickReplyTable.COL_REPLY_DELETED + ", "
            + STM_QuickReplyTable.COL_REPLY_MARKED_DELETED
            + " from "
            + STDataConstants.Tables.REPLY_TABLE + " where "
            + STDataConstants.STM_QuickReplyTable.COL_REPLY_DELETED + " != "
            + STDataConstants.TRUE + " order by "
            + STM_QuickReplyTable.COL_REPLY_ID + " DESC";

    /**
     * The opposite filter, DELETED == 1, in the same ID-descending order. Together with
     * SELECT_ALL_REPLIES it covers every row except those with a null DELETED.
     */
    public static final String SELECT_DELETED_REPLIES = "select "
            + STM_QuickReplyTable.COL_ID + ", "
            + STM_QuickReplyTable.COL_REPLY_ID + ", "
            + STM_QuickReplyTable.COL_REPLY_TEXT + ", "
            + STM_QuickReplyTable.COL_REPLY_DELETED + ", "
            + STM_QuickReplyTable.COL_REPLY_MARKED_DELETED
            + " from " + STDataConstants.Tables.REPLY_TABLE
            + " where " + STDataConstants.STM_QuickReplyTable.COL_REPLY_DELETED
            + " == " + STDataConstants.TRUE + " order by "
            + STM_QuickReplyTable.COL_REPLY_ID + " DESC";

    /**
     * A prefix search. The argument is lowercased and followed by %, which %% produces after
     * formatting. For example, "ok" gives REPLY_TEXT like LOWER('ok%'). SQLite's LIKE ignores
     * ASCII case, so "Okay" matches as well.
     */
    public static final String SELECT_REPLIES = "select "
            + STM_QuickReplyTable.COL_ID + ", "
            + STM_QuickReplyTable.COL_REPLY_ID + ", "
            + STM_QuickReplyTable.COL_REPLY_TEXT + ", "
            + STM_QuickReplyTable.COL_REPLY_DELETED + ", "
            + STM_QuickReplyTable.COL_REPLY_MARKED_DELETED
            + " from " + STDataConstants.Tables.REPLY_TABLE + " where "
            + STDataConstants.STM_QuickReplyTable.COL_REPLY_TEXT
            + " like "
            + "LOWER('%s%%') AND "
            + STDataConstants.STM_QuickReplyTable.COL_REPLY_DELETED + " != "
            + STDataConstants.TRUE + " order by "
            + STM_QuickReplyTable.COL_REPLY_ID + " DESC";

    /**
     * An exact match on REPLY_TEXT = '%s'. Unlike LIKE in SELECT_REPLIES, = compares
     * case-sensitively under SQLite's default collation, so "Ok" does not find "ok".
     */
    public static final String SELECT_REPLY = "select "
            + STM_QuickReplyTable.COL_ID + ", "
            + STM_QuickReplyTable.COL_REPLY_ID + ", "
            + STM_QuickReplyTable.COL_REPLY_TEXT + ", "
            + STM_QuickReplyTable.COL_REPLY_DELETED + ", "
            + STM_QuickReplyTable.COL_REPLY_MARKED_DELETED
            + " from " + STDataConstants.Tables.REPLY_TABLE + " where "
            + STDataConstants.STM_QuickReplyTable.COL_REPLY_TEXT + " = "
            + "'%s' AND "
            + STDataConstants.STM_QuickReplyTable.COL_REPLY_DELETED + " != "
            + STDataConstants.TRUE + " order by " + STM_QuickReplyTable.COL_REPLY_ID
            + " DESC";

    /**
     * All groups, sorted by NAME with COLLATE NOCASE so that "beta" sorts between "Alpha" and
     * "Gamma" instead of after both.
     */
    public static final String SELECT_GROUPS = "select "
    		+ STM_GroupsTable.COL_ID + ", "
            + STM_GroupsTable.COL_NAME 
            + "  from "
            + STDataConstants.Tables.GROUPS_TABLE + " order by " + STM_GroupsTable.COL_NAME + " COLLATE NOCASE ASC";
    
    /**
     * A single group by _id, where the quoted '%d' is converted by INTEGER affinity as in the
     * other group queries.
     */
    public static final String SELECT_GROUP = "select "
    		+ STM_GroupsTable.COL_ID + ", "
            + STM_GroupsTable.COL_NAME 
            + "  from "
            + STDataConstants.Tables.GROUPS_TABLE + " where " + STM_GroupsTable.COL_ID + " = '%d'";
    
    /**
     * Every member of group %d with the full colleague columns, with no state filter. Arguments
     * are the AVAILABLESTATE %d, then the group id.
     */
    public static final String SELECT_GROUP_MEMBERS = COLLEAGUE_SELECT_COLS
            + "from "
            + Tables.COLLEAGUE_TABLE
            + ", "
            + Tables.GROUP_MEMBERSHIP_TABLE
            + " where "
            + Tables.COLLEAGUE_TABLE
            + "."
            + STM_ColleagueTable.COL_USER_ID
            + " = "
            + Tables.GROUP_MEMBERSHIP_TABLE 
            + "."
            + STM_GroupMembershipTable.COL_USER_ID
            + " and "
            + Tables.GROUP_MEMBERSHIP_TABLE
            + "."
            + STM_GroupMembershipTable.COL_GROUP_ID 
            + " = '%d'";

    /**
     * Columns are the colleague USER_ID, the membership USER_ID (equal by the join), BLOCKED and
     * BLOCKED_BY_COLLEAGUE. Members the user has blocked are excluded, but members who have
     * blocked the user remain, with BLOCKED_BY_COLLEAGUE 1.
     */
    public static final String SELECT_GROUP_MEMBERS_IDS = "select "
            + Tables.COLLEAGUE_TABLE
            + "."
            + STM_ColleagueTable.COL_USER_ID
            + ", "
            + Tables.GROUP_MEMBERSHIP_TABLE
            + "."
            + STM_GroupMembershipTable.COL_USER_ID
            + ", "
            + Tables.COLLEAGUE_TABLE
            + "."
            + STM_ColleagueTable.COL_BLOCKED
            + " "
            + STM_ColleagueTable.COL_BLOCKED
            + ", "
            + Tables.COLLEAGUE_TABLE
            + "."
            + STM_ColleagueTable.COL_BLOCKED_BY_COLLEAGUE
            + " from "
            + Tables.COLLEAGUE_TABLE + ", " 
            + Tables.GROUP_MEMBERSHIP_TABLE
            + " where "
            + Tables.GROUP_MEMBERSHIP_TABLE 
            + "."
            + STM_GroupMembershipTable.COL_GROUP_ID 
            + " = '%d'"
            + " and "
            + Tables.COLLEAGUE_TABLE
            + "."
            + STM_ColleagueTable.COL_BLOCKED
            + " = 0 "
            + "and "
            + Tables.GROUP_MEMBERSHIP_TABLE
            + "."
            + STM_GroupMembershipTable.COL_USER_ID
            + " = "
            + Tables.COLLEAGUE_TABLE
            + "."
            + STM_ColleagueTable.COL_USER_ID;

    /**
     * The same four columns as SELECT_GROUP_MEMBERS_IDS, but a member is dropped if either block
     * flag is set. Both flag columns are therefore always 0 in its rows.
     */
    public static final String SELECT_MESSAGEABLE_GROUP_MEMBERS_IDS = "select "
            + Tables.COLLEAGUE_TABLE
            + "."
            + STM_ColleagueTable.COL_USER_ID
            + ", "
            + Tables.GROUP_MEMBERSHIP_TABLE
            + "."
            + STM_GroupMembershipTable.COL_USER_ID
            + ", "
            + Tables.COLLEAGUE_TABLE
            + "."
            + STM_ColleagueTable.COL_BLOCKED
            + " "
            + STM_ColleagueTable.COL_BLOCKED
            + ", "
            + Tables.COLLEAGUE_TABLE
            + "."
            + STM_ColleagueTable.COL_BLOCKED_BY_COLLEAGUE
            + " from "
            + Tables.COLLEAGUE_TABLE + ", " 
            + Tables.GROUP_MEMBERSHIP_TABLE
            + " where "
            + Tables.GROUP_MEMBERSHIP_TABLE 
            + "."
            + STM_GroupMembershipTable.COL_GROUP_ID 
            + " = '%d'"
            + " and "
            + Tables.COLLEAGUE_TABLE
            + "."
            + STM_ColleagueTable.COL_BLOCKED
            + " = 0 "
            + "and "
            + Tables.COLLEAGUE_TABLE
            + "."
            + STM_ColleagueTable.COL_BLOCKED_BY_COLLEAGUE
            + " = 0 "
            + "and "
            + Tables.GROUP_MEMBERSHIP_TABLE
            + "."
            + STM_GroupMembershipTable.COL_USER_ID
            + " = "
            + Tables.COLLEAGUE_TABLE
            + "."
            + STM_ColleagueTable.COL_USER_ID;

    /**
     * Returns _id and NAME of every group that user %d belongs to, in no set order. The
     * unqualified _id is unambiguous because GROUP_MEMBERSHIP has no column of that name.
     */
    public static final String SELECT_GROUPS_FOR_USER = "select "
    		+ STM_GroupsTable.COL_ID + ", "
    		+ STM_GroupsTable.COL_NAME
            + " from "
            + STDataConstants.Tables.GROUPS_TABLE + ", " 
            + Tables.GROUP_MEMBERSHIP_TABLE
            + " where "
            + Tables.GROUP_MEMBERSHIP_TABLE 
            + "."
            + STM_GroupMembershipTable.COL_USER_ID 
            + " = '%d'"
            + " and "
            + STM_GroupsTable.COL_ID
            + " = "
            + Tables.GROUP_MEMBERSHIP_TABLE
            + "."
            + STM_GroupMembershipTable.COL_GROUP_ID;

    /**
     * %s is the whole condition. For example, GROUP_ID = 3 AND USER_ID = 9 removes one member from
     * group 3.
     */
    public static final String REMOVE_GROUP_MEMBERS = "DELETE from "
            + Tables.GROUP_MEMBERSHIP_TABLE
            + " where %s";

    /**
     * Deletes every membership row of user %d, leaving the enterprises themselves in place.
     */
    public static final String REMOVE_FROM_ALL_ENTERPRISES = "delete from "
            + STDataConstants.Tables.ENTERPRISE_MEMBERSHIP_TABLE + " where "
            + STDataConstants.STM_EnterpriseMembershipTable.COL_USER_ID + " = '%d'";

    /**
     * The column order THREAD_ID, USER_ID, BLOCKED_SHOWN matches CREATE_CHAT_ALERT_TABLE, and
     * markBlockedParticipantAlertShown inserts by that position.
     */
    public class STM_ChatAlertTable {
        public static final String COL_THREAD_ID = "THREAD_ID";
        public static final String COL_USER_ID = "USER_ID";
        public static final String COL_BLOCKED_SHOWN = "BLOCKED_SHOWN";
    }

    /**
     * Column names for UL_ITEM. DRUGS_SELECT_COLS also selects CONTENT_KEY and rowid, which have
     * no constant here.
     */
    public class STM_DrugTable {
        public final static String COL_DRUG_ID = "ID";
        public final static String COL_CONTENT_ID = "CONTENT_ID";
        public final static String COL_TITLE = "TITLE";
        public final static String COL_COMPARABLE_TITLE = "COMPARABLE_TITLE";
        public final static String COL_DISPLAY_ORDER = "DISPLAY_ORDER";
        public final static String COL_ITEM_TYPE = "ITEM_TYPE";
    }
    
    /**
     * Column names for suggested_colleague. JSON_ID is "suggestedColleagueId", not "id", unlike
     * most other JSON_ID constants in this class.
     */
    public class STM_SuggestedColleagueTable {
        public final static String COL_ID = "_id";
        public final static String COL_USER_ID = "USER_ID";
        public final static String COL_FIRST_NAME = "FIRST_NAME";
        public final static String COL_LAST_NAME = "LAST_NAME";
        public final static String COL_PROFILE_PIC_URL = "PROFILE_PIC_URL";
        public final static String COL_PROFILE_MIME = "PROFILE_PIC_MIME";
        public final static String COL_PRIMARY_SPECIALTY = "PRIMARY_SPECIALTY";
        public final static String COL_CITY = "CITY";
        public final static String COL_STATE = "STATE";
        public final static String COL_IS_ATEXT_USER = "IS_ATEXT";
        public final static String COL_ID_VERIFIED = "ID_VERIFIED";
        public final static String COL_DATA_SOURCE_ID = "SOURCE_ID";
        public final static String COL_KEY_ID = "KEY_ID";
        public final static String COL_HAS_LINKED_EMAIL = "HAS_LINKED_EMAIL";
        public final static String COL_RANK = "RANK";
        
        public static final String JSON_ID = "suggestedColleagueId";
        public static final String JSON_FIRST_NAME = "firstName";
        public static final String JSON_LAST_NAME = "lastName";
        public static final String JSON_PRIMARY_SPECIALTY = "primarySpecialty";
        public static final String JSON_CITY = "city";
        public static final String JSON_STATE = "state";
        public static final String JSON_IS_ATEXT_USER = "isATextUser";
        public static final String JSON_ID_VERIFIED = "idVerified";
        public static final String JSON_DATA_SOURCE_ID = "dataSourceId";
        public static final String JSON_KEY_ID = "keyIdentifier";
        public static final String JSON_HAS_LINKED_EMAIL = "hasLinkedEmail";
        public static final String JSON_PROFILE_PIC_URL = "profilePicUrl";
        public static final String JSON_PROFILE_PIC_MIME = "profilePicMimeType";
        public static final String JSON_RANK = "rank";
    }

    /**
     * Fixes the result indexes for both suggested-colleague queries, from _id at 0 to RANK at 14.
     * The trailing space lets FROM follow directly.
     */
    private static final String SUGGESTED_COLLEAGUES_COLUMNS = STM_SuggestedColleagueTable.COL_ID + ", " 
            + STM_SuggestedColleagueTable.COL_USER_ID + ", "
            + STM_SuggestedColleagueTable.COL_FIRST_NAME + ", " 
            + STM_SuggestedColleagueTable.COL_LAST_NAME + ","
            + STM_SuggestedColleagueTable.COL_PRIMARY_SPECIALTY + ", "
            + STM_SuggestedColleagueTable.COL_CITY + ", " 
            + STM_SuggestedColleagueTable.COL_STATE + ", " 
            + STM_SuggestedColleagueTable.COL_IS_ATEXT_USER + ", "
            + STM_SuggestedColleagueTable.COL_ID_VERIFIED + ", " 
            + STM_SuggestedColleagueTable.COL_DATA_SOURCE_ID + ", " 
            + STM_SuggestedColleagueTable.COL_KEY_ID + ", "
            + STM_SuggestedColleagueTable.COL_HAS_LINKED_EMAIL + ", "
            + STM_SuggestedColleagueTable.COL_PROFILE_PIC_URL + ", "
            + STM_SuggestedColleagueTable.COL_PROFILE_MIME + ", "
            + STM_SuggestedColleagueTable.COL_RANK + " ";
    
    /**
     * Sorted by RANK ascending, then LAST_NAME, then FIRST_NAME. For example, two rows with rank 1
     * come out in surname order, ahead of any row with rank 2.
     */
    public static final String SELECT_ALL_SUGGESTED_COLLEAGUES = "SELECT "
            + SUGGESTED_COLLEAGUES_COLUMNS
            + " FROM " 
            + Tables.SUGGESTED_COLLEAGUE_TABLE
            + " ORDER BY " 
            + STM_SuggestedColleagueTable.COL_RANK + " ASC, "
            + STM_SuggestedColleagueTable.COL_LAST_NAME + " ASC, "
            + STM_SuggestedColleagueTable.COL_FIRST_NAME + " ASC";

    /**
     * One suggestion by _id. %s is inserted without quotes, so the caller passes the number's
     * text.
     */
    public static final String SELECT_SUGGESTED_COLLEAGUES = "SELECT "
            + SUGGESTED_COLLEAGUES_COLUMNS
            + " FROM " 
            + Tables.SUGGESTED_COLLEAGUE_TABLE
            + " WHERE " 
            + STM_SuggestedColleagueTable.COL_ID
            + " == %s";

    /**
     * Selects SIZE before TIMESTAMP, the reverse of their order in the CREATE statement, so SIZE
     * is index 6 and TIMESTAMP is index 7. Rows come back in _id order, which is insertion order
     * given AUTOINCREMENT.
     */
    public static final String SELECT_ALL_PHOTOS = "select "
            + STM_PhotosTable.COL_ID + ", "
            + STM_PhotosTable.COL_PHOTO_ID + ", "
            + STM_PhotosTable.COL_THREAD_ID + ", "
            + STM_PhotosTable.COL_MESSAGE_ID + ", "
            + STM_PhotosTable.COL_PREVIEW + ", "
            + STM_PhotosTable.COL_FULLSIZE + ", "
            + STM_PhotosTable.COL_SIZE + ", "
            + STM_PhotosTable.COL_TIMESTAMP + ""
            + " from "
            + STDataConstants.Tables.PHOTOS_TABLE + ""
            + " order by " + STM_PhotosTable.COL_ID + "";

    /**
     * The same column order as SELECT_ALL_PHOTOS, with SIZE at 6 and TIMESTAMP at 7, so rows from
     * SELECT_PHOTO and SELECT_PHOTO_BY_ID read the same way.
     */
    private static final String PHOTOS_SELECT_COLS = STDataConstants.STM_PhotosTable.COL_ID + ", "
            + STDataConstants.STM_PhotosTable.COL_PHOTO_ID + ", "
            + STDataConstants.STM_PhotosTable.COL_THREAD_ID + ", "
            + STDataConstants.STM_PhotosTable.COL_MESSAGE_ID + ", "
            + STDataConstants.STM_PhotosTable.COL_PREVIEW + ", "
            + STDataConstants.STM_PhotosTable.COL_FULLSIZE + ", "
            + STDataConstants.STM_PhotosTable.COL_SIZE + ", "
            + STDataConstants.STM_PhotosTable.COL_TIMESTAMP + "";

    /**
     * Arguments are the message id %d, then the photo's ID text %s. It points an existing photo at
     * a message.
     */
    public static final String UPDATE_PHOTO_REAL_ID = "update "
            + STDataConstants.Tables.PHOTOS_TABLE + " SET "
            + STDataConstants.STM_PhotosTable.COL_MESSAGE_ID + " = '%d'"
            + " WHERE " + STDataConstants.STM_PhotosTable.COL_PHOTO_ID + " =="
            + "  '%s'";
    
    /**
     * Arguments are the new photo ID, written as a number in quotes, then the message id %d. Every
     * photo row attached to that message receives the same ID.
     */
    public static final String UPDATE_PHOTO_ID = "update "
            + STDataConstants.Tables.PHOTOS_TABLE + " SET "
            + STDataConstants.STM_PhotosTable.COL_PHOTO_ID + " = '%d'"
            + " WHERE " + STDataConstants.STM_PhotosTable.COL_MESSAGE_ID + " =="
            + "  '%d'";
    
    /**
     * Arguments are the thread id, then the message id. Grouping by THREAD_ID collapses all
     * matches into one row, so a message with several photos yields just one of them, chosen by
     * SQLite.
     */
    public static final String SELECT_PHOTO = "select " + PHOTOS_SELECT_COLS
            + " from " + STDataConstants.Tables.PHOTOS_TABLE + " where ("
            + STDataConstants.STM_PhotosTable.COL_THREAD_ID + " = %d"
            + " AND " + STDataConstants.STM_PhotosTable.COL_MESSAGE_ID + " = %d"
            + ")" + " group by " + STDataConstants.STM_PhotosTable.COL_THREAD_ID;
    
    /**
     * ID is unique, so at most one row matches, and the grouping changes nothing. %s goes inside
     * quotes.
     */
    public static final String SELECT_PHOTO_BY_ID = "select " + PHOTOS_SELECT_COLS
            + " from " + STDataConstants.Tables.PHOTOS_TABLE 
            + " where "
            + STDataConstants.STM_PhotosTable.COL_PHOTO_ID
            + " = '%s'" + " group by "
            + STDataConstants.STM_PhotosTable.COL_THREAD_ID;

    /**
     * The column names used by CREATE_GROUP_MEMBERSHIP_TABLE and by every group join in this
     * class.
     */
    public class STM_GroupMembershipTable {
        public static final String COL_GROUP_ID = "GROUP_ID";
        public static final String COL_USER_ID = "USER_ID";
    }

    /**
     * _id is the integer group key, which is the rowid, and NAME is what SELECT_GROUPS sorts
     * case-insensitively.
     */
    public class STM_GroupsTable {
    	public static final String COL_ID = "_id";
        public static final String COL_NAME = "NAME";
    }

    /**
     * Each filter has its own bit, 1, 2, 4, 8, 16 and 32, so filters can be combined with |. For
     * example, FILTER_EXCLUDE_BLOCKED | FILTER_EXCLUDE_PENDING is 5, and (flags &
     * FILTER_EXCLUDE_PENDING) != 0 tests one of them.
     */
    public static final int FILTER_EXCLUDE_BLOCKED = 1;
    public static final int FILTER_EXCLUDE_BLOCKED_BY_COLLEAGUE = 1 << 1;
    public static final int FILTER_EXCLUDE_PENDING = 1 << 2;
    public static final int FILTER_PENDING_ONLY = 1 << 3;
    public static final int FILTER_BLOCKED_ONLY = 1 << 4;
    public static final int FILTER_ENTERPRISE_ONLY = 1 << 5;
    /**
     * Keeps rows whose ITEM_TYPE is 1 or 2, ordered by TITLE. SELECT_DRUGS applies the same type
     * filter.
     */
    public static final String SELECT_ALL_DRUGS = "select "
            + STDataConstants.DRUGS_SELECT_COLS + " from " + Tables.DRUGS_TABLE
            + " where " + STDataConstants.STM_DrugTable.COL_ITEM_TYPE + " in (1,2) order by "
            + STDataConstants.STM_DrugTable.COL_TITLE + " ASC";
    
    /**
     * A prefix search on COMPARABLE_TITLE with the lowercased argument. For example, "asp" gives
     * like LOWER('asp%'). It sorts by COMPARABLE_TITLE, while SELECT_ALL_DRUGS sorts by TITLE.
     */
    public static final String SELECT_DRUGS = "select "
            + STDataConstants.DRUGS_SELECT_COLS + " from " + Tables.DRUGS_TABLE
            + " where " + STDataConstants.STM_DrugTable.COL_ITEM_TYPE + " in (1,2) and "
            + STDataConstants.STM_DrugTable.COL_COMPARABLE_TITLE + " like "
            + "LOWER('%s%%') order by "
            + STDataConstants.STM_DrugTable.COL_COMPARABLE_TITLE + " ASC";
    
    /**
     * Exposes SQLite's rowid as _id, so result rows carry an _id column even though UL_ITEM has no
     * column by that name.
     */
    static private final String DRUGS_SELECT_COLS = "rowid _id, "
            + STDataConstants.STM_DrugTable.COL_DRUG_ID + ", "
            + STDataConstants.STM_DrugTable.COL_CONTENT_ID + ", "
            + "CONTENT_KEY" + ", "
            + STDataConstants.STM_DrugTable.COL_TITLE + ", "
            + STDataConstants.STM_DrugTable.COL_COMPARABLE_TITLE + ", "
            + STDataConstants.STM_DrugTable.COL_ITEM_TYPE + ", "
            + STDataConstants.STM_DrugTable.COL_DISPLAY_ORDER;
    
    /**
     * Column names are written as literals here, and ROWID is again exposed as _id.
     */
    static private final String MED_SCHOOLS_SELECT_COLS = "ROWID as _id, "
            + "MED_SCHOOL_ID" + ", "
            + "LOCATION_ID" + ", "
            + "DISPLAY_NAME" + ", "
            + "DISPLAY_ORDER";
    
    /**
     * Every school except those whose lowercased name starts with "other". %% becomes % only after
     * formatting, so this string must go through String.format (with no arguments) before it is
     * run.
     */
    public static final String SELECT_ALL_SCHOOLS = "select " 
            + MED_SCHOOLS_SELECT_COLS + " from " + Tables.MED_SCHOOLS_TABLE
            + " WHERE LOWER(" + "DISPLAY_NAME" + ") NOT LIKE LOWER('Other%%')" + " order by "
            + "DISPLAY_NAME" + " ASC";

    /**
     * Both %s slots are plain, not positional, so the search text must be passed twice. "card"
     * matches names that begin with "card" or that contain " card" after a space, skipping names
     * that start with "other".
     */
    public static final String SELECT_SCHOOLS = "select " + MED_SCHOOLS_SELECT_COLS + " from " + Tables.MED_SCHOOLS_TABLE + " where ("
            + "LOWER(" + "DISPLAY_NAME" + ") like "
            + "LOWER('%s%%') or "
            + "LOWER(" + "DISPLAY_NAME" + ") like "
            + "LOWER('%% %s%%')) and LOWER(" + "DISPLAY_NAME" + ") NOT LIKE LOWER('Other%%')" + " order by "
            + "DISPLAY_NAME" + " ASC";
    
    /**
     * SPECIALTY_ID is selected twice, once aliased as _id and once under its own name.
     */
    private static final String SPECIALTIES_SELECT_COLS = "SPECIALTY_ID" + " as _id, "
            + "SPECIALTY_ID" + ", "
            + "SPECIALTY_NAME";
    
    /**
     * Grouping by SPECIALTY_NAME returns one row per distinct name, so specialties that share a
     * name under different ids show up once.
     */
    public static final String SELECT_ALL_SPECIALTIES = "select " + SPECIALTIES_SELECT_COLS + " from "
            + Tables.SPECIALTIES_TABLE + " group by " + "SPECIALTY_NAME";

    /**
     * Returns the id and name of every row, with no grouping and no _id alias.
     */
    public static final String SELECT_ALL_SPECIALTIES_BY_NAME = "select " + "SPECIALTY_ID" + ", "
            + "SPECIALTY_NAME" + " from " + Tables.SPECIALTIES_TABLE;

    /**
     * Needs the same search text twice, as in SELECT_SCHOOLS. A specialty matches at the start of
     * its name or after a space, and the grouping collapses duplicate names.
     */
    public static final String SELECT_SPECIALTIES = "select " + SPECIALTIES_SELECT_COLS + " from " + Tables.SPECIALTIES_TABLE
            + " where (" + "SPECIALTY_NAME" + " like "
            + "LOWER('%s%%') or "
            + "SPECIALTY_NAME" + " like "
            + "LOWER('%% %s%%')) group by " + "SPECIALTY_NAME";

    /**
     * Returns the MESSAGE_ID of each fragment of type 'facesheet' that belongs to a message of
     * thread %d. A message with two such fragments appears twice. Only message, not draft_message,
     * is searched.
     */
    public static final String SELECT_FACESHEET_SEGMENTS_FOR_THREAD = "select "
            + STDataConstants.STM_MessageFragmentTable.COL_MESSAGE_ID
            + " from "
            + STDataConstants.Tables.MESSAGE_FRAGMENT_TABLE
            + " where "
            + STDataConstants.STM_MessageFragmentTable.COL_MESSAGE_ID
            + " IN (select "
            + STDataConstants.STM_MessageTable.COL_MESSAGE_ID
            + " from "
            + STDataConstants.Tables.MESSAGE_TABLE
            + " where "
            + STDataConstants.STM_MessageTable.COL_MESSAGE_THREAD_ID
            + "==%d)"
            + " AND "
            + STDataConstants.STM_MessageFragmentTable.COL_FRAGMENT_TYPE
            + "=='facesheet'";

    /**
     * Returns the ENT_ID and NAME of each enterprise that user %d belongs to, joining membership
     * to ENTERPRISE by ENT_ID.
     */
    public static final String SELECT_ENTERPRISES_FOR_USER_ID = "select "
            + Tables.ENTERPRISE_TABLE + "." + STM_EnterpriseTable.COL_ENT_ID + ", "
            + Tables.ENTERPRISE_TABLE + "." + STM_EnterpriseTable.COL_NAME 
            + " from " + Tables.ENTERPRISE_TABLE + ", " + Tables.ENTERPRISE_MEMBERSHIP_TABLE 
            + " where "
            + Tables.ENTERPRISE_MEMBERSHIP_TABLE + "." + STM_EnterpriseMembershipTable.COL_USER_ID + " = '%d' AND "
            + Tables.ENTERPRISE_TABLE + "." + STM_EnterpriseTable.COL_ENT_ID + " = " 
            + Tables.ENTERPRISE_MEMBERSHIP_TABLE + "." + STM_EnterpriseMembershipTable.COL_ENT_ID; 

    /**
     * Arguments are an ENT_ID (%s), then a user id (%d). A non-empty result means that user is a
     * member of that enterprise. Each membership row with that ENT_ID yields one row, so the
     * result can hold several identical rows.
     */
    public static final String SELECT_SAME_ENTERPRISE = "select "
            + STDataConstants.STM_EnterpriseMembershipTable.COL_ENT_ID + " from "
            + STDataConstants.Tables.ENTERPRISE_MEMBERSHIP_TABLE + " where "
            + STDataConstants.STM_EnterpriseMembershipTable.COL_ENT_ID
            + " == %s" + " AND "
            + STDataConstants.STM_EnterpriseMembershipTable.COL_ENT_ID + " IN (select "
            + STDataConstants.STM_EnterpriseMembershipTable.COL_ENT_ID
            + " from "
            + STDataConstants.Tables.ENTERPRISE_MEMBERSHIP_TABLE
            + " where " + STDataConstants.STM_EnterpriseMembershipTable.COL_USER_ID + " == %d)";

    // message columns; the %d fills in the IS_DRAFT value
    private static final String MESSAGE_SELECT_COLS = "select "
            + "_id, MESSAGE_THREAD_ID, STATE, %d "
            + STDataConstants.STM_MessageTable.COL_IS_DRAFT + ", "
            + STDataConstants.STM_MessageTable.COL_IS_NORMAL + ", "
            + STDataConstants.STM_MessageTable.COL_IS_DRAFT_THREAD + ", "
            + STDataConstants.STM_MessageTable.COL_SENDER_ID + ", "
            + STDataConstants.STM_MessageTable.COL_SENT_DATE + ", "
            + STDataConstants.STM_MessageTable.COL_REAL_MESSAGE_ID + " ";

    /**
     * Formatted once, when the class is set up, with 0, so the result holds no format slots.
     * Indexes run _id 0, MESSAGE_THREAD_ID 1, STATE 2, IS_DRAFT 3, IS_NORMAL 4, IS_DRAFT_THREAD 5,
     * SENDER_ID 6, SENT_DATE 7, REAL_MESSAGE_ID 8.
     */
    public static final String SELECT_NON_DRAFT_MESSAGES = String.format(MESSAGE_SELECT_COLS, Integer.valueOf(0))
            + " from "
            + STDataConstants.Tables.MESSAGE_TABLE;

    /**
     * The same list formatted with 1 and read from draft_message, so its rows line up index for
     * index with SELECT_NON_DRAFT_MESSAGES.
     */
    public static final String SELECT_DRAFT_MESSAGES = String.format(MESSAGE_SELECT_COLS, Integer.valueOf(1))
            + " from "
            + STDataConstants.Tables.DRAFT_MESSAGE_TABLE;

    /**
     * Acts on draft_message only. Arguments are the new state, then the message _id.
     */
    public static final String UPDATE_MESSAGE_STATE_FOR_MESSAGE_ID = "UPDATE "
            + STDataConstants.Tables.DRAFT_MESSAGE_TABLE + " SET "
            + STDataConstants.STM_MessageTable.COL_STATE + " = %d" + " WHERE "
            + STDataConstants.STM_MessageTable.COL_MESSAGE_ID + " == %d";

    /**
     * Sets the state of every fragment of one message. Arguments are the state, then the
     * MESSAGE_ID.
     */
    public static final String UPDATE_MESSAGE_FRAGMENT_STATE_FOR_MESSAGE_ID = "UPDATE "
            + STDataConstants.Tables.MESSAGE_FRAGMENT_TABLE
            + " SET "
            + STDataConstants.STM_MessageFragmentTable.COL_STATE
            + " = %d"
            + " WHERE "
            + STDataConstants.STM_MessageFragmentTable.COL_MESSAGE_ID
            + " == %d";

    /**
     * Acts on draft_message_thread. Arguments are the state, then the draft thread _id.
     */
    public static final String UPDATE_DRAFT_THREAD_STATE = "UPDATE "
            + STDataConstants.Tables.DRAFT_THREAD_TABLE + " SET "
            + STDataConstants.STM_MessageThreadTable.COL_STATE + " = %d"
            + " WHERE " + STDataConstants.STM_MessageThreadTable.COL_THREAD_ID + " == %d";

    /**
     * Sets the state of every draft message in one thread. Arguments are the state, then
     * MESSAGE_THREAD_ID.
     */
    public static final String UPDATE_DRAFT_MESSAGE_STATE_FOR_THREAD_ID = "UPDATE "
            + STDataConstants.Tables.DRAFT_MESSAGE_TABLE + " SET "
            + STDataConstants.STM_MessageTable.COL_STATE + " = %d"
            + " WHERE "
            + STDataConstants.STM_MessageTable.COL_MESSAGE_THREAD_ID
            + " == %d";

    /**
     * Updates the fragments of every message in thread %d. The subquery reads message, not
     * draft_message, so only fragments of sent messages are touched. Arguments are the state, then
     * the thread id.
     */
    public static final String UPDATE_MESSAGE_FRAGMENT_STATE_FOR_THREAD_ID = "UPDATE "
            + STDataConstants.Tables.MESSAGE_FRAGMENT_TABLE
            + " SET "
            + STDataConstants.STM_MessageFragmentTable.COL_STATE
            + " = %d"
            + " WHERE "
            + STDataConstants.STM_MessageFragmentTable.COL_MESSAGE_ID
            + " IN (SELECT " + STDataConstants.STM_MessageTable.COL_MESSAGE_ID + 
            " FROM " + STDataConstants.Tables.MESSAGE_TABLE +" WHERE "
            + STDataConstants.STM_MessageTable.COL_MESSAGE_THREAD_ID + " == %d)";

    /**
     * Acts on draft_message. Arguments are the real message id, then the draft row's _id.
     */
    public static final String UPDATE_REAL_MESSAGE_ID_FOR_MESSAGE_ID = "UPDATE "
            + STDataConstants.Tables.DRAFT_MESSAGE_TABLE + " SET "
            + STDataConstants.STM_MessageTable.COL_REAL_MESSAGE_ID + " = %d" 
            + " WHERE "
            + STDataConstants.STM_MessageTable.COL_MESSAGE_ID + " == %d";

    /**
     * Arguments are the real thread id, then the draft thread _id.
     */
    public static final String UPDATE_DRAFT_THREAD_ID = "UPDATE "
            + STDataConstants.Tables.DRAFT_THREAD_TABLE + " SET "
            + STDataConstants.STM_MessageThreadTable.COL_REAL_THREAD_ID + " = %d" 
            + " WHERE "
            + STDataConstants.STM_MessageThreadTable.COL_THREAD_ID + " == %d";

    /**
     * Matches on _id, not on the REQUEST_USER_ID key. Arguments are the status, then the _id.
     */
    public static final String UPDATE_COLLEAGUE_REQUEST_STATUS_BY_ID = "UPDATE "
            + STDataConstants.Tables.COLLEAGUE_REQUEST_TABLE + " SET "
            + STDataConstants.STM_ColleagueRequestTable.COL_STATUS + " = %d" 
            + " WHERE "
            + STDataConstants.STM_ColleagueRequestTable.COL_ID + " == %d";

    /**
     * Clears IS_NEW on every row that has it, with no slots. After it runs, colleagueSelectNew
     * returns nothing until rows are marked new again.
     */
    public static final String UPDATE_RESET_NEW_COLLEAGUES = "UPDATE "
            + STDataConstants.Tables.COLLEAGUE_TABLE + " SET "
            + STDataConstants.STM_ColleagueTable.COL_IS_NEW + " = 0" 
            + " WHERE "
            + STDataConstants.STM_ColleagueTable.COL_IS_NEW + " == 1";

    /**
     * Arguments are the wipe flag, then the retain days, then the USER_ID.
     */
    public static final String UPDATE_WIPE_ENABLED = "UPDATE " + STDataConstants.Tables.COLLEAGUE_TABLE 
            + " SET "
            + STDataConstants.STM_ColleagueTable.COL_IS_WIPE_ENABLED + " = %d, "
            + STDataConstants.STM_ColleagueTable.COL_RETAIN_DAYS 
            + " = %d WHERE "
            + STDataConstants.STM_ColleagueTable.COL_USER_ID + " == %d";
    
    /**
     * Returns the REAL_MESSAGE_ID of each message in a thread that includes a colleague with
     * IS_WIPE_ENABLED 1 and an age above that colleague's RETAIN_DAYS. Age is julianday('now')
     * minus the julianday of SENT_DATE's first ten characters, which counts from midnight of that
     * day. A message sent 30 calendar days ago gives about 30.4 at mid-morning UTC, which exceeds
     * 30, so it is selected. A message appears once per matching participant row, so it can be
     * returned more than once.
     */
    public static final String SELECT_MESSAGE_IDS_TO_WIPE = "select " + STDataConstants.Tables.MESSAGE_TABLE
            + "." + STM_MessageTable.COL_REAL_MESSAGE_ID
            + " from " + STDataConstants.Tables.MESSAGE_TABLE
            + "," + STDataConstants.Tables.MESSAGE_THREAD_PARTICIPANT_TABLE
            + "," + STDataConstants.Tables.COLLEAGUE_TABLE
            + " where " + STDataConstants.Tables.MESSAGE_TABLE
            + "." + STM_MessageTable.COL_MESSAGE_THREAD_ID 
            + "=" + STDataConstants.Tables.MESSAGE_THREAD_PARTICIPANT_TABLE 
            + "." + STM_MessageThreadParticipantTable.COL_MESSAGE_THREAD_ID
            + " and " + STDataConstants.Tables.MESSAGE_THREAD_PARTICIPANT_TABLE 
            + "."+ STM_MessageThreadParticipantTable.COL_USER_ID
            + "=" + STDataConstants.Tables.COLLEAGUE_TABLE + "." + STM_ColleagueTable.COL_USER_ID
            + " and " + STDataConstants.Tables.COLLEAGUE_TABLE + "." + STM_ColleagueTable.COL_IS_WIPE_ENABLED
            + " = 1" + " and julianday('now') - julianday(substr(sent_date,1,10)) > " + STDataConstants.Tables.COLLEAGUE_TABLE 
            + "." + STM_ColleagueTable.COL_RETAIN_DAYS;
}
