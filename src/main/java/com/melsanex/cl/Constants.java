/*
 * Groups string constants into nested static classes so callers can name preference files and keys
 * symbolically instead of repeating literals. Settings holds the two preference file names and the
 * keys that com.melsanex.cl.Settings reads and writes. ChatListLoading and NavigatedFromPinScreen
 * hold keys whose values are the same text as their constant names. CLKey holds a long flat list
 * of key names. None of the classes hold state or methods, so the one rule is that each value must
 * match exactly what the writing and reading sides use, because string keys compare
 * case-sensitively.
 */
package com.melsanex.cl;

/**
 * Serves only as a namespace for the nested classes; it declares no fields or methods of its own.
 */
public class Constants {
	

	/**
	 * Keys for the SharedPreferences used by com.melsanex.cl.Settings. SETTINGS and CL_SETTINGS
	 * are the names of the two preference files, and the other constants are keys inside them.
	 */
	public static final class Settings {
		public static final String SETTINGS = "Settings";
		public static final String CL_SETTINGS = "CLSettings";
		/**
		 * Settings.java stores last-active time, sequence number and session id in the file named
		 * SETTINGS, and it uses that file for the two session counters and Version below.
		 */
		public static final String CL_LAST_ACTIVE_TIME = "LastActiveTime";
		public static final String CL_SEQ_NUM = "SeqNum";
		public static final String CL_SESSION_ID = "SessionID";
		/**
		 * These two keys are the only ones Settings.java writes to the CL_SETTINGS file, and it
		 * writes them with apply rather than commit.
		 */
		public static final String SESSION_START_TIME = "Session_Start_Time";
		public static final String SESSION_END_TIME = "Session_End_Time";
		public static final String SERVER_GENERATED_ID = "ServerGenId";
		/**
		 * "firstLaunch" differs only in case from CLKey.DAfirstLaunchOfDay ("FirstLaunch"), so the
		 * two address different entries.
		 */
		public static final String FIRST_LAUNCH = "firstLaunch";
		/**
		 * Both counters are stored as longs; AppSessionCount goes back to 1 whenever the stored
		 * Version differs from the installed package's versionName.
		 */
		public static final String AllSessionCount = "allsessioncount";
		public static final String AppSessionCount = "appsessioncount";
		public static final String Version = "appversion";
		/**
		 * Has the same text, "count", as CLKey.Count; the two are separate constants, so editing
		 * one leaves the other unchanged.
		 */
		public static final String Count = "count";
	}
	
	/**
	 * Each value here is the same text as its constant's name, so renaming a constant without
	 * editing its literal keeps the stored key unchanged.
	 */
	public static final class ChatListLoading{
		public static final String START_TIME = "START_TIME";
		public static final String NAVIGATED_FROM = "NAVIGATED_FROM";
		public static final String CHAT_LIST_SCREEN_LOAD = "CHAT_LIST_SCREEN_LOAD";
	}
	public static final class NavigatedFromPinScreen{
		public static final String NAVIGATED_FROM_PIN_SCREEN = "NAVIGATED_FROM_PIN_SCREEN";
	}
	
	/**
	 * For several of these keys the value differs from the field name (CreatorId is "_pId",
	 * numUnread is "unread", VideoAction is "Action"), so always search by value when tracing
	 * where a key is read.
	 */
	public static class CLKey {

		public static final String CreatorId= "_pId" ;
		public static final String colleagues= "Colleagues" ;
		public static final String conversations= "Conversations" ;
		public static final String CreativeKey= "CreativeKey" ;
		/**
		 * Has the same text as Constants.Settings.SETTINGS, the name of a preference file, but is
		 * a separate constant.
		 */
		public static final String settings= "Settings" ;
		public static final String connectType= "connectType" ;
		public static final String selection= "selection" ;
		public static final String added= "Added" ;
		public static final String questionPage= "Question page" ;
		public static final String status= "status" ;
		public static final String clientKey= "clientKey" ;
		public static final String syncschedule= "syncSchedule" ;
		public static final String deviceMachine= "deviceMachine" ;
		public static final String deviceManufacturer= "deviceManufacturer" ;
		public static final String deviceModel= "deviceModel" ;
		public static final String deviceSystemName= "deviceSystemName" ;
		public static final String deviceSystemVersion= "deviceSystemVersion" ;
		public static final String type= "type" ;
		public static final String errorEnd= "errorEnd" ;
		public static final String errorStart= "errorStart" ;
		public static final String flag= "flag" ;
		public static final String from= "from" ;
		public static final String linkedFrom= "linkedFrom" ;
		public static final String Location= "Location" ;
		public static final String contact= "contact" ;
		public static final String vibrate= "vibrate" ;
		public static final String value= "value" ;
		public static final String timeSetting= "timeSetting" ;
		public static final String view= "view" ;
		public static final String DrugId= "DrugId" ;
		public static final String RXMonograph= "RXMonograph" ;
		public static final String MDProductMonograph= "MDProductMonograph" ;
		public static final String numUnread= "unread" ;
		public static final String numRead= "read" ;
		public static final String control= "control" ;
		public static final String passcode= "passcode" ;
		public static final String switchVal= "switch" ;
		public static final String syncStart= "syncStart" ;
		public static final String syncType= "syncType" ;
		public static final String syncError= "syncError" ;
		public static final String syncStatus= "syncStatus" ;
		public static final String sound= "sound" ;
		public static final String user= "user" ;
		public static final String service= "service" ;
		public static final String MDClassList= "MDClassList" ;
		public static final String MDProductList= "MDProductList" ;
		public static final String GroupId= "GroupId" ;
		public static final String SMScheduleIds= "SMScheduleIds" ;
		public static final String DAScheduleIds= "DAScheduleIds" ;
		public static final String SMScheduleId= "SMScheduleId" ;
		public static final String DAScheduleId= "DAScheduleId" ;
		public static final String DAType= "DAType" ;
		public static final String ItemId= "ItemId" ;
		/**
		 * These two keys use the opposite casing to their field names: phone is "Phone" and
		 * Physician is "physician".
		 */
		public static final String phone= "Phone";
		public static final String Physician= "physician";
		/**
		 * "position" here and Position ("Position") below are different keys that differ only in
		 * case; the same holds for status and Status.
		 */
		public static final String position= "position";

		public static final String ServiceID="ServiceID";
		public static final String PatientID ="PatientID";
		public static final String RightTabName = "RightTabName";
		public static final String TableId = "TableId";

		public static final String SlideId = "SlideId";
		public static final String PreviousSessionID = "PreviousSessionID";
		
		public static final String PreviousSessionDuration = "PreviousSessionDuration";
		
		public static final String PreviousSessionStartTime = "PreviousSessionStartTime";
		public static final String Id = "Id";
		public static final String Text = "Text";
		public static final String VideoAction = "Action";
		public static final String VideoUrl = "VideoUrl";
		public static final String CursorPosition = "CursorPosition";
		public static final String user_status = "user_status";
		public static final String BAA = "BAA";
		public static final String Agreement = "Agreement";
		public static final String Reason = "Reason";
		public static final String SortedBy = "SortedBy";
		public static final String ActualLength = "ActualLength";
		public static final String Status = "Status";
		public static final String GuidelineId ="GuidelineId";
		public static final String RXFormulary ="RXFormulary";
		public static final String RXFormulation ="RXFormulation";
		public static final String MDClassListId="MDClassListId";
		public static final String RXClassId ="RXClassId";
		public static final String RXSubClassId ="RXSubClassId";
		public static final String MDProductListId="MDProductListId";
		public static final String MDProductMonographId="MDProductMonographId";
		public static final String CampaignId = "CampaignId";
		public static final String QuestionId = "QuestionId";
		public static final String CorrectAnswer = "CorrectAnswer";
		public static final String Position = "Position";
		public static final String AnswerId = "AnswerId";
		public static final String Retry = "Retry";
		public static final String Correct = "Correct";
		public static final String Incorrect = "Incorrect";
		public static final String Unattempted = "Unattempted";
		public static final String Category = "Category";
		public static final String DestURL = "destURL";
		public static final String ContentLinkSourceURL ="ContentLinkSourceURL";
		public static final String ContentLinkDestinationURL ="ContentLinkDestinationURL";
		public static final String MessageId = "MessageId";
		public static final String DXMonographId ="DXMonographId";
		public static final String DXTopicId = "DXTopicId";
		public static final String EPItemScheduleId = "EPItemScheduleId";
		public static final String IDId = "IDId";
		public static final String ThreadId = "ThreadId";
		public static final String photoFlag = "photoFlag";
		public static final String Time = "time";
		public static final String email = "email";
		public static final String Selected = "Selected";
		public static final String Mode = "Mode";
		/**
		 * RxDrugId and RXDrugId below both hold "RXDrugId", so either constant produces the same
		 * key.
		 */
		public static final String RxDrugId = "RXDrugId";
		public static final String FailureFlag = "failureFlag";
		public static final String RXDrugId = "RXDrugId";
		/**
		 * Note the underscore in the value: DAVer is stored as "DA_Ver".
		 */
		public static final String DAVer = "DA_Ver";

		
		

		public static final String ContactMfrDrugId="ContactMfrDrugId";
		public static final String DAThirdPartyURLHitTime = "DAThirdPartyURLHitTime";
		public static final String Count= "count";
		
		/**
		 * "FirstLaunch" differs only in case from Settings.FIRST_LAUNCH ("firstLaunch").
		 */
		public static final String DAfirstLaunchOfDay = "FirstLaunch";
		
		public static final String DACMCDeletionTriggerId = "DACMCDeletionTriggerId";
	}
	

}
