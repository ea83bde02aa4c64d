/*
 * Translates error codes reported by the server into the app's own error numbers. Each nested
 * family (Message, Colleague, Auth, RegPro) keeps its own server code values and a static
 * toAppCode that switches or compares on them and returns a value from App. The outer constants
 * are shared by all families and appear as case labels inside their switches. The same server
 * number can mean different things in different families, so a caller must use the toAppCode of
 * the family whose request produced the code. Families differ on unknown codes: Message and
 * Colleague return them unchanged, while Auth and RegPro substitute a fixed App value.
 */
package com.melsanex.stm.ui.error;

public class ErrorCode {

    /**
     * Zero means success; each nested ERROR_CODE_NONE aliases it, and every int-based toAppCode
     * maps it to App.ERROR_CODE_NONE, which is also 0.
     */
    public static final int ERROR_NONE = 0;
    // Fatal errors
    public static final int FATAL_GENERIC = 1;
    /**
     * Shares the value 100 with Message.NO_ACCESS_TO_THREAD and Colleague.NOT_AN_STM_USER. Only
     * Auth and RegPro give it a case, where 100 becomes App.FATAL_NO_ACCESS (75). Message and
     * Colleague read 100 as their own code, and Java forbids a second case label with the same
     * value in one switch.
     */
    public static final int FATAL_NO_ACCESS = 100;
    // Generic errors
    public static final int ERROR_UNAUTH = 3;
    /**
     * No mapper has a case for 4. Message and Colleague therefore return 4 unchanged, Auth turns
     * it into App.INVALID_USER_CREDENTIALS (3), and RegPro's int overload turns it into
     * App.FATAL_GENERIC (74).
     */
    public static final int ERROR_NO_CONNECTION = 4;
    
    /**
     * Server codes for thread and message operations, with a mapper that passes unknown codes
     * through.
     */
    public static class Message {
        public static final int ERROR_CODE_NONE = ERROR_NONE;
        /**
         * Colleague uses 100 under the same name, so this value is only meaningful for results
         * from this family.
         */
        public static final int NOT_AN_STM_USER = 1100;
        public static final int NO_ACCESS_TO_THREAD = 100;
        public static final int MESSAGE_NOT_VALID_FOR_THREAD = 200;
        public static final int OPERATION_ALREADY_PERFORMED = 310;
        public static final int ATTACHMENT_TOO_LARGE = 50;
        public static final int NO_ACCESS_TO_ATTACHMENT = 400;
        public static final int THREAD_IS_OUTDATED = 300;
        public static final int MISSING_THREAD_ID = 301;
        /**
         * Treated by toAppCode as success rather than as an error.
         */
        public static final int ALREADY_A_PARTICIPANT = 520;
        /**
         * Has no case in toAppCode, so 500 comes back unchanged.
         */
        public static final int NO_PARTICIPANTS_SPECIFIED = 500;
        public static final int LEFT_THREAD_CANNOT_MESSAGE = 110;
        public static final int LEFT_THREAD_CANNOT_ADD_PARTICIPANTS = 112;
        public static final int LEFT_THREAD_CANNOT_EDIT = 111;

        /**
         * Starts from the input and overwrites it only on a matching case, and there is no
         * default. Any unlisted value, for example 500, is therefore returned as it came in.
         */
        public static int toAppCode(final int errorCode) {
            int result = errorCode;
            switch (errorCode) {
                case ERROR_CODE_NONE:
                // Falls through to the success branch, so 520 yields 0 exactly like
                // ERROR_CODE_NONE.
                case ALREADY_A_PARTICIPANT:
                    result = App.ERROR_CODE_NONE;
                    break;
                case NOT_AN_STM_USER:
                    result = App.NOT_AN_STM_USER;
                    break;
                case NO_ACCESS_TO_THREAD:
                    result = App.NO_ACCESS_TO_THREAD;
                    break;
                case MESSAGE_NOT_VALID_FOR_THREAD:
                    result = App.MESSAGE_NOT_VALID_FOR_THREAD;
                    break;
                case OPERATION_ALREADY_PERFORMED:
                    result = App.OPERATION_ALREADY_PERFORMED;
                    break;
                case ATTACHMENT_TOO_LARGE:
                    result = App.ATTACHMENT_TOO_LARGE;
                    break;
                case NO_ACCESS_TO_ATTACHMENT:
                    result = App.NO_ACCESS_TO_ATTACHMENT;
                    break;
                case THREAD_IS_OUTDATED:
                    result = App.THREAD_IS_OUTDATED;
                    break;
                case MISSING_THREAD_ID:
                    result = App.MISSING_THREAD_ID;
                    break;
                // Codes 110, 111 and 112 all collapse to App.NOT_ALLOWED_UNSUBSCRIBED_FROM_THREAD
                // (42), so the specific refusal cannot be recovered after translation.
                case LEFT_THREAD_CANNOT_MESSAGE:
                case LEFT_THREAD_CANNOT_ADD_PARTICIPANTS:
                case LEFT_THREAD_CANNOT_EDIT:
                    result = App.NOT_ALLOWED_UNSUBSCRIBED_FROM_THREAD;
                    break;
                case ERROR_UNAUTH:
                    result = App.ERROR_UNAUTH;
                    break;
                // Here the shared generic fatal code 1 becomes the general server error 65,
                // whereas Auth and RegPro map it to App.FATAL_GENERIC (74).
                case FATAL_GENERIC:
                    result = App.ERROR_CODE_GENERAL_SERVER;
                    break;
            }
            return result;
        }
    }

    /**
     * Server codes for colleague, contact and group operations.
     */
    public static class Colleague {

        public static final int ERROR_CODE_NONE = ERROR_NONE;
        /**
         * Value 100 is already this family's case label, which is why FATAL_NO_ACCESS (also 100)
         * cannot be added to this switch.
         */
        public final static int NOT_AN_STM_USER = 100;
        public final static int NOT_AN_MDDO = 102;
        public final static int NO_CONTACTS_SPECIFIED = 320;
        public final static int PHONE_NUMBER_TOO_LONG = 310;

        /**
         * Neither this constant nor the next four have a case in toAppCode, so each reaches the
         * default and is returned unchanged; for example, 2010 stays 2010.
         */
        public final static int CANNOT_BLOCK_ENTERPRISE_COLLEAGUE = 2010;
        public final static int OPERATION_NOT_SUPPORTED_FOR_COLLEAGUE = 510;
        public final static int PHONE_NOT_FOUND_FOR_USER = 500;
        public final static int PHONE_PIN_NOT_FOUND_FOR_USER = 501;
        public final static int INVITATION_NOT_FOUND_FOR_USER = 401;

        public final static int GROUP_ALREADY_EXISTS = 600;
        public final static int GROUP_NAME_NOT_SPECIFIED = 610;
        public final static int GROUP_MEMBERS_NOT_SPECIFIED = 620;
        public final static int GROUP_IDS_NOT_SPECIFIED = 630;
        public final static int GROUP_ID_NOT_SPECIFIED = 640;
        public final static int GROUP_HAD_BEEN_DELETED = 660;
        public final static int USER_ALREADY_IN_GROUP = 670;

        /**
         * Every listed branch assigns result, and the default copies the input. An unlisted code
         * therefore passes through exactly as it came in, the same outcome Message reaches without
         * a default.
         */
        public static int toAppCode(int errorCode) {
            int result;
            switch (errorCode) {
                case ERROR_CODE_NONE:
                    result = App.ERROR_CODE_NONE;
                    break;
                case ERROR_UNAUTH:
                    result = App.ERROR_UNAUTH;
                    break;
                // Same translation as Message: 1 becomes App.ERROR_CODE_GENERAL_SERVER (65).
                case FATAL_GENERIC:
                    result = App.ERROR_CODE_GENERAL_SERVER;
                    break;
                case NOT_AN_STM_USER:
                    result = App.NOT_AN_STM_USER;
                    break;
                case NOT_AN_MDDO:
                    result = App.USER_IS_NOT_AN_MDDO;
                    break;
                case NO_CONTACTS_SPECIFIED:
                    result = App.NO_CONTACTS_SPECIFIED;
                    break;

                case GROUP_ALREADY_EXISTS:
                    result = App.GROUP_ALREADY_EXISTS;
                    break;
                case GROUP_NAME_NOT_SPECIFIED:
                    result = App.GROUP_NAME_NOT_SPECIFIED;
                    break;
                case GROUP_MEMBERS_NOT_SPECIFIED:
                    result = App.GROUP_MEMBERS_NOT_SPECIFIED;
                    break;
                // The plural and singular codes, 630 and 640, both map to
                // App.GROUP_IDS_NOT_SPECIFIED (22).
                case GROUP_IDS_NOT_SPECIFIED:
                case GROUP_ID_NOT_SPECIFIED:
                    result = App.GROUP_IDS_NOT_SPECIFIED;
                    break;
                case GROUP_HAD_BEEN_DELETED:
                    result = App.GROUP_HAD_BEEN_DELETED;
                    break;
                case USER_ALREADY_IN_GROUP:
                    result = App.USER_ALREADY_IN_GROUP;
                    break;
                case PHONE_NUMBER_TOO_LONG:
                    result = App.PHONE_NUMBER_TOO_LONG;
                    break;

                default:
                    result = errorCode;

            }
            return result;
        }
    }

    /**
     * Login codes: only success, unauthorized and the two shared fatal codes are told apart, and
     * everything else counts as bad credentials.
     */
    public static class Auth {
        public static final int ERROR_CODE_NONE = ERROR_NONE;
        /**
         * Has no case of its own, so 6 reaches the default and becomes
         * App.INVALID_USER_CREDENTIALS (3), like any other unknown value.
         */
        public static final int LOGIN_ERROR = 6;

        /**
         * The result is always one of five App values: 0, 73, 74, 75, or 3 for any unlisted input,
         * including LOGIN_ERROR and ERROR_NO_CONNECTION.
         */
        public static int toAppCode(int error) {
            int result;
            switch (error) {
                case ERROR_CODE_NONE:
                    result = App.ERROR_CODE_NONE;
                    break;
                case ERROR_UNAUTH:
                    result = App.ERROR_UNAUTH;
                    break;
                case FATAL_GENERIC:
                    result = App.FATAL_GENERIC;
                    break;
                case FATAL_NO_ACCESS:
                    result = App.FATAL_NO_ACCESS;
                    break;
                default:
                    result = App.INVALID_USER_CREDENTIALS;
            }
            return result;
        }
    }

    /**
     * Registration and profile codes, with an int overload shaped like Auth and a String overload
     * for the ASE-prefixed codes.
     */
    public static class RegPro {
        public static final int ERROR_CODE_NONE = ERROR_NONE;
        /**
         * In this family 6 maps to the general server error 65, whereas Auth reads the same 6 as
         * LOGIN_ERROR and returns invalid credentials.
         */
        public static final int ERROR_ECOMM_MORE_INFO = 6;
        /**
         * Several constants share a value: ASE020001 is also ECOMM_INVALID_EMAIL, ASE030002 is
         * also ECOMM_EMAIL_ID_ALREADY_EXISTS, and ASE030010 is also NO_SPECIALTIES_AVAILABLE.
         * Because matching uses String.equals, either name of a pair lands in the same branch.
         */
        public static final String ECOMM_INVALID_EMAIL_FORMAT = "ASE020001";
        public static final String ECOMM_EMAIL_ALREADY_REGISTERED = "ASE030002";
        public static final String ECOMM_NO_SPECIALTIES = "ASE030010";
        /**
         * This code and ECOMM_LN_SERVER_ERROR have no branch in the String overload, so each
         * yields App.ERROR_CODE_GENERAL (1).
         */
        public static final String ECOMM_LN_BAD_DATA = "ASE030045";
        public static final String ECOMM_LN_SERVER_ERROR = "ASE030034";
        public static final String ECOMM_NPI_ALREADY_CLAIMED = "ASE030064";
        public static final String ECOMM_NPI_NO_INFORMATION_FOUND = "ASE030065";
        public static final String ECOMM_TEMP_PASSWORD_EOROR = "ASE010043";
        public static final String ECOMM_PASSWORD_FORMAT_EORROR = "ASE020040";
        public static final String NO_SPECIALTIES_AVAILABLE = "ASE030010";
        public static final String ECOMM_INVALID_EMAIL = "ASE020001";
        public static final String ECOMM_EMAIL_ID_ALREADY_EXISTS = "ASE030002";
        public static final String ECOMM_EMAIL_USED_BY_ANOTHER_USER = "ASE030076";
        public static final String ECOMM_EMAIL_USED_BY_ANOTHER_ENTERPRISE_USER = "ASE030077";
        public static final String ECOMM_ANSWER_NOT_SECURE = "ASE030090";
        public static final String ECOMM_NOT_ATHENANET_USER = "ASE030087";
        public static final String ECOMM_PHYS_VERIFICATION_ERROR = "ASE030019";
        public static final String ECOMM_CANNOT_USE_SAME_ANS_TO_MULTYPLE_QUES_ERROR = "ASE030089";
        public static final String ECOMM_ENTERED_SECURITY_QUES_TOO_MANY_ERROR = "ASE030019";
        public static final String ECOMM_MAX_SECURITY_QUESTION_ATTEMPT_REACHED_ERROR = "ASE030066";
        public static final String ECOMM_INCORRECT_SECURITY_CODE_ERROR = "ASE030080";

        public static final String ECOMM_PASSWORD_RESET_ATTEMPT_HAS_TIME_OUT_ERROR = "ASE030082";
        public static final String ECOMM_SECURITY_CODE_HAS_EXPIRED = "ASE030086";
        public static final String ECOMM_USER_HAS_NO_SECURITY_QUES_SET = "ASE030067";
        public static final String ECOMM_PASSWORD_RESET_NOT_SUPPORT_FOR_ENTERPRISE_USERS = "ASE030094";
        public static final String ECOMM_USER_ENTERED_SECURITY_QES_INCURRECT_TO_MANY_TIME_ = "ASE030085";
        public static final String ECOMM_USER_PASSWORD_RESET_DISABLED = "ASE030083";
        public static final String ECOMM_INVALID_CODE_FORMAT = "ASE020044";
        public static final String ECOMM_CODE_HAS_EXPIRED = "ASE030097";
        public static final String ECOMM_INVALID_CODE = "ASE030098";
        public static final String ECOMM_UNEXPECTED_VALIDATION = "ASE030099";
        public static final String ECOMM_MAX_ATTEMPTS_EXCEEDED = "ASE030100";
        public static final String ANET_SSO_SESSION_EXPIRED_ERROR = "ASE030107";
        public static final String ANET_NOT_AN_ENTERPRISE_USER_ERROR = "ASE030108";

        /**
         * None of the codes from here to ECOMM_ZIP_FORMAT_ERROR is tested in the String overload,
         * so each of them yields App.ERROR_CODE_GENERAL (1).
         */
        public static final String ECOMM_DOB_FORMAT_ERROR = "ASE020010";
        public static final String ECOMM_FIRST_NAME_FORMAT_ERROR = "ASE020022";
        public static final String ECOMM_FIRST_NAME_LENGTH_ERROR = "ASE020002";
        public static final String ECOMM_LAST_NAME_FORMAT_ERROR = "ASE020023";
        public static final String ECOMM_LAST_NAME_LENGTH_ERROR = "ASE020003";
        public static final String ECOMM_GRAD_YEAR_FORMAT_ERROR = "ASE020016";
        public static final String ECOMM_GRAD_YEAR_TOO_HIGH_ERROR = "ASE030029";
        public static final String ECOMM_GRAD_YEAR_TOO_LOW_ERROR = "ASE030028";
        public static final String ECOMM_PASSWORD_FORMAT_ERROR = "ASE020004";
        public static final String ECOMM_PASSWORD_LENGTH_ERROR = "ASE020011";
        public static final String ECOMM_PASSWORD_STRENGTH_ERROR = "ASE030004";
        public static final String ECOMM_SPECIALTY_ERROR = "ASE030024";
        public static final String ECOMM_TOO_OLD_ERROR = "ASE030027";
        public static final String ECOMM_TOO_YOUNG_ERROR = "ASE030026";
        public static final String ECOMM_ZIP_FORMAT_ERROR = "ASE030006";

        /**
         * Same switch as Auth.toAppCode apart from ERROR_ECOMM_MORE_INFO, but with a different
         * fallback: an unknown int becomes App.FATAL_GENERIC (74) rather than invalid credentials.
         * For example, 4 reaches the default and returns 74.
         */
        public static int toAppCode(int errorCode) {
            int result;
            switch (errorCode) {
                case ERROR_CODE_NONE:
                    result = App.ERROR_CODE_NONE;
                    break;
                case ERROR_UNAUTH:
                    result = App.ERROR_UNAUTH;
                    break;
                case FATAL_GENERIC:
                    result = App.FATAL_GENERIC;
                    break;
                case FATAL_NO_ACCESS:
                    result = App.FATAL_NO_ACCESS;
                    break;
                case ERROR_ECOMM_MORE_INFO:
                    result = App.ERROR_CODE_GENERAL_SERVER;
                    break;
                default:
                    result = App.FATAL_GENERIC;
            }
            return result;
        }

        /**
         * Compares errorCode against each constant in turn and takes the first matching branch; if
         * none matches, the result is App.ERROR_CODE_GENERAL (1). errorCode must not be null,
         * because the very first test calls errorCode.equals and so throws NullPointerException.
         * Branch order only matters where two names share a value, since the remaining branches
         * test distinct strings.
         */
        public static int toAppCode(final String errorCode) {
            int result;
            if (errorCode.equals(NO_SPECIALTIES_AVAILABLE)) {
                result = App.NO_SPECIALTIES_AVAILABLE;
            } else if (errorCode.equals(ECOMM_NPI_NO_INFORMATION_FOUND)) {
                result = App.NPI_NO_INFORMATION_FOUND;
            } else if (errorCode.equals(ECOMM_NPI_ALREADY_CLAIMED)) {
                result = App.NPI_ALREADY_CLAIMED;
            } else if (errorCode.equals(ECOMM_TEMP_PASSWORD_EOROR)) {
                result = App.ERROR_TEMP_PASSWORD;
            } else if (errorCode.equals(ECOMM_PASSWORD_FORMAT_EORROR)) {
                result = App.EORROR_PASSWORD_FORMAT;
            } else if (errorCode.equals(ECOMM_INVALID_EMAIL)) {
                result = App.INVALID_EMAIL;
            } else if (errorCode.equals(ECOMM_EMAIL_ID_ALREADY_EXISTS)
                    || ECOMM_EMAIL_USED_BY_ANOTHER_USER.equals(errorCode)
                    || ECOMM_EMAIL_USED_BY_ANOTHER_ENTERPRISE_USER.equals(errorCode)) {
                // ASE030002, ASE030076 and ASE030077 all become 87, not
                // App.EMAIL_ALREADY_REGISTERED (9).
                result = App.EMAIL_ID_ALREADY_REGISTERED;
            } else if (errorCode.equals(ECOMM_ANSWER_NOT_SECURE)) {
                result = App.ERROR_ANSWER_NOT_SECURE;
            } else if (errorCode.equals(ECOMM_NOT_ATHENANET_USER)) {
                result = App.ERROR_NO_ATHENANET_USER;
            } else if (ECOMM_CANNOT_USE_SAME_ANS_TO_MULTYPLE_QUES_ERROR.equals(errorCode)) {
                result = App.SAME_ANSWER_FOR_MULTIPLE_QUESTIONS_ERROR;
            } else if (ECOMM_PHYS_VERIFICATION_ERROR.equals(errorCode)
                    || ECOMM_MAX_SECURITY_QUESTION_ATTEMPT_REACHED_ERROR.equals(errorCode)) {
                // ASE030019 and ASE030066 both land here, and ASE030085 further down
                // maps to the same value. ASE030019 is also
                // ECOMM_ENTERED_SECURITY_QUES_TOO_MANY_ERROR, so that name matches this branch
                // too.
                result = App.MAX_SECURITY_QUESTION_ATTEMPT_REACHED;
            } else if (ECOMM_INCORRECT_SECURITY_CODE_ERROR.equals(errorCode)) {
                result = App.INCORRECT_SECURITY_CODE_ERROR;
            } else if (ECOMM_PASSWORD_RESET_ATTEMPT_HAS_TIME_OUT_ERROR.equals(errorCode)) {
                result = App.PASSWORD_RESET_ATTEMPT_HAS_TIME_OUT_ERROR;
            } else if (ECOMM_SECURITY_CODE_HAS_EXPIRED.equals(errorCode)) {
                result = App.SECURITY_CODE_EXPIRED_ERROR;
            } else if (errorCode.equals(ECOMM_USER_HAS_NO_SECURITY_QUES_SET)) {
                result = App.USER_HAS_NO_SECURITY_QUES_SET;
            } else if (ECOMM_PASSWORD_RESET_NOT_SUPPORT_FOR_ENTERPRISE_USERS
                    .equals(errorCode)) {
                result = App.PASSWORD_RESET_NOT_SUPPORT_FOR_ENTERPRISE_USERS;
            } else if (ECOMM_USER_ENTERED_SECURITY_QES_INCURRECT_TO_MANY_TIME_
                    .equals(errorCode)) {
                // A third route to 91, so after translation a caller cannot tell ASE030085 apart
                // from ASE030019 or ASE030066.
                result = App.MAX_SECURITY_QUESTION_ATTEMPT_REACHED;
            } else if (ECOMM_USER_PASSWORD_RESET_DISABLED.equals(errorCode)) {
                result = App.RESET_PASSWORD_DISABLED_ERROR;
            } else if (ECOMM_INVALID_CODE_FORMAT.equals(errorCode)) {
                // The five verification codes, ASE020044 and ASE030097 to ASE030100, each map to a
                // distinct App value in the range 99 to 103.
                result = App.EMAIL_VERIFICATION_INVALID_CODE_FORMAT;
            } else if (ECOMM_CODE_HAS_EXPIRED.equals(errorCode)) {
                result = App.EMAIL_VERIFICATION_CODE_EXPIRED;
            } else if (ECOMM_INVALID_CODE.equals(errorCode)) {
                result = App.EMAIL_VERIFICATION_INVALID_CODE;
            } else if (ECOMM_UNEXPECTED_VALIDATION.equals(errorCode)) {
                result = App.EMAIL_VERIFICATION_UNEXPECTED_ATTEMPT;
            } else if (ECOMM_MAX_ATTEMPTS_EXCEEDED.equals(errorCode)) {
                result = App.EMAIL_VERIFICATION_MAX_ATTEMPTS;
            } else if (ANET_SSO_SESSION_EXPIRED_ERROR.equals(errorCode)) {
                result = App.ANET_SSO_SESSION_EXPIRED;
            } else if (ANET_NOT_AN_ENTERPRISE_USER_ERROR.equals(errorCode)) {
                result = App.ANET_NOT_AN_ENTERPRISE_USER;
            } else {
                // Reached by any string without a branch, such as the field-validation codes
                // listed above.
                result = App.ERROR_CODE_GENERAL;
            }
            return result;
        }
    }

    /**
     * The app-side numbering that every toAppCode returns into. The class is inner rather than
     * static, but its members are compile-time constants, so the static mappers can refer to them
     * as App.X without an instance. Many of these values overlap server codes numerically; for
     * example, App.ERROR_CODE_GENERAL and FATAL_GENERIC are both 1. A number must therefore be
     * known to be translated before it is compared with these constants.
     */
    public class App {
        public static final int ANET_NOT_AN_ENTERPRISE_USER = 106;
        public static final int ANET_SSO_SESSION_EXPIRED = 105;
        public static final int ATTACHMENT_TOO_LARGE = 40;
        public static final int EMAIL_ALREADY_REGISTERED = 9;
        public static final int EMAIL_ID_ALREADY_REGISTERED = 87;
        public static final int EMAIL_VERIFICATION_CODE_EXPIRED = 101;
        public static final int EMAIL_VERIFICATION_INVALID_CODE = 100;
        public static final int EMAIL_VERIFICATION_INVALID_CODE_FORMAT = 99;
        public static final int EMAIL_VERIFICATION_MAX_ATTEMPTS = 103;
        public static final int EMAIL_VERIFICATION_UNEXPECTED_ATTEMPT = 102;
        public static final int EORROR_PASSWORD_FORMAT = 86;
        public static final int ERROR_ANSWER_NOT_SECURE = 88;
        public static final int ERROR_CODE_CANNOT_OPEN_DB = 81;
        public static final int ERROR_CODE_DATABASE_CORRUPT = 80;
        /**
         * The fallback result of RegPro's String overload.
         */
        public static final int ERROR_CODE_GENERAL = 1;
        /**
         * Message and Colleague return this for FATAL_GENERIC (1), and RegPro returns it for
         * ERROR_ECOMM_MORE_INFO (6).
         */
        public static final int ERROR_CODE_GENERAL_SERVER = 65;
        public static final int ERROR_CODE_JSON_FORMAT = 63;
        public static final int ERROR_CODE_NETWORK = 64;
        public static final int ERROR_CODE_NONE = 0;
        public static final int ERROR_CONNECTION_REQUEST_FAILED = 82;
        public static final int ERROR_INVITE_FAILED = 71;
        public static final int ERROR_MISSING_ATHENATEXT_PERMISSION = 90;
        public static final int ERROR_NO_ATHENANET_USER = 89;
        public static final int ERROR_RESOLVE_CONNECTION_FAILED = 83;
        public static final int ERROR_STORAGE_FULL = 84;
        public static final int ERROR_TEMP_PASSWORD = 85;
        public static final int ERROR_UNAUTH = 73;
        public static final int FAILED_TO_GET_SPECIALTIES = 76;
        /**
         * Auth and RegPro return this for the shared FATAL_GENERIC code, and RegPro's int overload
         * also returns it for any unknown value.
         */
        public static final int FATAL_GENERIC = 74;
        public static final int FATAL_NO_ACCESS = 75;
        public static final int GCM_REGISTRATION_FAILED = 104;
        public static final int GROUP_ALREADY_EXISTS = 19;
        public static final int GROUP_HAD_BEEN_DELETED = 68;
        public static final int GROUP_IDS_NOT_SPECIFIED = 22;
        public static final int GROUP_MEMBERS_NOT_SPECIFIED = 21;
        public static final int GROUP_NAME_NOT_SPECIFIED = 20;
        public static final int INCORRECT_SECURITY_CODE_ERROR = 92;
        public static final int INVALID_EMAIL = 8;
        public static final int INVALID_FIRST_NAME = 11;
        public static final int INVALID_LAST_NAME = 12;
        /**
         * The fallback result of Auth.toAppCode for every unlisted code.
         */
        public static final int INVALID_USER_CREDENTIALS = 3;
        public static final int MAX_SECURITY_QUESTION_ATTEMPT_REACHED = 91;
        public static final int MESSAGE_NOT_VALID_FOR_THREAD = 43;
        public static final int MISSING_THREAD_ID = 44;
        public static final int NOT_ALLOWED_UNSUBSCRIBED_FROM_THREAD = 42;
        public static final int NOT_AN_STM_USER = 15;
        public static final int NO_ACCESS_TO_ATTACHMENT = 70;
        public static final int NO_ACCESS_TO_THREAD = 41;
        public static final int NO_CONTACTS_SPECIFIED = 25;
        public static final int NO_SPECIALTIES_AVAILABLE = 77;
        public static final int NPI_ALREADY_CLAIMED = 79;
        public static final int NPI_NO_INFORMATION_FOUND = 78;
        public static final int OPERATION_ALREADY_PERFORMED = 45;
        public static final int PASSWORD_RESET_ATTEMPT_HAS_TIME_OUT_ERROR = 93;
        public static final int PASSWORD_RESET_NOT_SUPPORT_FOR_ENTERPRISE_USERS = 97;
        public static final int PHONE_NUMBER_TOO_LONG = 67;
        public static final int RESET_PASSWORD_DISABLED_ERROR = 98;
        public static final int SAME_ANSWER_FOR_MULTIPLE_QUESTIONS_ERROR = 95;
        public static final int SECURITY_CODE_EXPIRED_ERROR = 94;
        public static final int STErrorCodeCantGetQuizIDErrorCode = 58;
        public static final int STErrorCodeCantLoadQuizErrorCode = 57;
        public static final int STErrorCodeCantLoadQuizWithKnownInfoErrorCode = 59;
        public static final int STErrorCodeColleagueRecordContainsAnUnresolvableColleagueUser = 36;
        public static final int STErrorCodeDuplicateParticipant = 48;
        public static final int STErrorCodeGroupDoesNotBelongToUser = 61;
        public static final int STErrorCodeInvalidBodyFormat = 53;
        public static final int STErrorCodeInvalidColleagueId = 31;
        public static final int STErrorCodeInvalidGraduationAge = 6;
        public static final int STErrorCodeInvalidGraduationDate = 7;
        public static final int STErrorCodeInvalidInvitationCriteriaId = 30;
        public static final int STErrorCodeInvalidInvitationId = 29;
        public static final int STErrorCodeInvalidPassword = 10;
        public static final int STErrorCodeInvalidTargetId = 28;
        public static final int STErrorCodeInvalidTelephone = 14;
        public static final int STErrorCodeInvalidUserAge = 5;
        public static final int STErrorCodeInvalidUserID = 23;
        public static final int STErrorCodeInvalidWorkZipCode = 13;
        public static final int STErrorCodeInvitationNotFoundForTheSpecifiedUser = 37;
        public static final int STErrorCodeMaximumMessageBodySizeExceeded = 52;
        public static final int STErrorCodeMessageBodyAndAttachmentListWereBothNullOrEmpty = 50;
        public static final int STErrorCodeMultipleErrors = 2;
        public static final int STErrorCodeNeitherEmailAddressesNorPhoneNumbersSpecified = 26;
        public static final int STErrorCodeNoColleaguesSpecified = 32;
        public static final int STErrorCodeNoDeviceIdSpecified = 24;
        public static final int STErrorCodeNoInvitationCriteriaWasFoundForAPendingColleague = 34;
        public static final int STErrorCodeNoParticipantsSpecified = 47;
        public static final int STErrorCodeNoSTMPhoneVerificationPINWasFoundForTheSpecifiedUser = 38;
        public static final int STErrorCodeNoTargetUserIdsSpecified = 27;
        public static final int STErrorCodeNonColleagueOrBlockedColleagueParticipantSpecified = 49;
        public static final int STErrorCodeNotAnMelsanexUser = 17;
        public static final int STErrorCodeOperationNotSupportedForTheGivenColleague = 39;
        public static final int STErrorCodePendingColleagueContainsInvalidInvitationCriteriaData = 35;
        public static final int STErrorCodePhysicianValidationFailure = 4;
        public static final int STErrorCodeQuickTextNotSpecified = 56;
        public static final int STErrorCodeRequestedAttachmentVariantDoesNotExist = 46;
        public static final int STErrorCodeTheGivenColleagueIdIsNotValidForTheUser = 33;
        public static final int STErrorCodeUserDoesNotHaveAccessToTheSpecifiedQuickText = 55;
        public static final int STErrorCodeUserDoesNotHavePermissionToPerformTheRequestedOperation = 51;
        public static final int STErrorCodeUserIsNotLinkedToTheSpecifiedColleague = 18;
        public static final int STErrorCodeUserMustRelogin = 60;
        public static final int STErrorCodeUserisAlreadyAnActiveParticipantOfTheThread = 54;
        public static final int THREAD_IS_OUTDATED = 69;
        public static final int UNABLE_TO_VALIDATE_EMAIL = 72;
        public static final int UNABLE_TO_VALIDATE_NAME = 66;
        public static final int USER_ALREADY_IN_GROUP = 62;
        public static final int USER_HAS_NO_SECURITY_QUES_SET = 96;
        public static final int USER_IS_NOT_AN_MDDO = 16;
    }
}
