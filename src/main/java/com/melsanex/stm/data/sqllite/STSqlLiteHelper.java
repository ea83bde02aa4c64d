/*
 * Defines the schema of the keyed messages database. It covers users, colleagues and colleague
 * requests, messages with their fragments, participants and threads, photos, groups, enterprises,
 * per-thread user alerts, suggested colleagues, and draft copies of three message tables. The
 * constructor hands the key to the secure SqlLiteHelper base class. createTablesIfNeeded builds
 * the whole schema only when the message table is missing. createDatabaseTables issues one CREATE
 * TABLE IF NOT EXISTS per table, seeds ENVIRONMENT_VALUE with a schema version and adds three
 * triggers that delete membership or alert rows; dropDatabaseTables drops every table created
 * here.
 */
package com.melsanex.stm.data.sqllite;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.securedb.SqlLiteHelper;

/**
 * STSqlLiteHelper opens the messages database with the given key.
 */
public class STSqlLiteHelper extends SqlLiteHelper {

	/**
	 * The key goes unchanged to the base class together with the fixed names "st" and "messages";
	 * this class never reads it.
	 */
	protected STSqlLiteHelper(final byte[] key){
		super(STAppControl.getInstance().getContext(), "st", "messages", key);
	}

    /**
     * Creates the tables that are needed for the database.
     */
    @Override
    protected void createTablesIfNeeded() {
        // Only the message table is checked. If it exists nothing is created, so a table added to
        // createDatabaseTables will not appear in a database that already has message.
        if (!this.existTableName("message"))
             this.createDatabaseTables();
    }


    /**
     * Method wih the DROP TABLE statements to remove the tables
     */
    @Override
    public void dropDatabaseTables() {
    	// Dropping a table in SQLite also drops the triggers attached to it, so after this the
    	// three triggers in createDatabaseTables can be created again.
    	EPOCLogger.d("Dropping Database Tables");
    	// No table declares foreign keys, so the drop order has no dependency, and IF EXISTS skips
    	// tables that are absent.
    	this.execSQL("DROP TABLE IF EXISTS app_user");
    	this.execSQL("DROP TABLE IF EXISTS colleague");
    	this.execSQL("DROP TABLE IF EXISTS COLLEAGUE_REQUEST");
    	this.execSQL("DROP TABLE IF EXISTS ENVIRONMENT_VALUE");
    	this.execSQL("DROP TABLE IF EXISTS message_fragment");
    	this.execSQL("DROP TABLE IF EXISTS message");
    	this.execSQL("DROP TABLE IF EXISTS message_participant");
    	this.execSQL("DROP TABLE IF EXISTS message_thread");
    	this.execSQL("DROP TABLE IF EXISTS photos");
    	this.execSQL("DROP TABLE IF EXISTS GROUPS");
    	this.execSQL("DROP TABLE IF EXISTS GROUP_MEMBERSHIP");
    	this.execSQL("DROP TABLE IF EXISTS ENTERPRISE_MEMBERSHIP");
    	this.execSQL("DROP TABLE IF EXISTS ENTERPRISE");
    	this.execSQL("DROP TABLE IF EXISTS MESSAGE_THREAD_USER_ALERT");
    	this.execSQL("DROP TABLE IF EXISTS suggested_colleague");
    	//. Drafts
    	this.execSQL("DROP TABLE IF EXISTS draft_message_thread");
    	// The draft tables have the same columns and keys as their non-draft counterparts.
    	this.execSQL("DROP TABLE IF EXISTS draft_message");
    	this.execSQL("DROP TABLE IF EXISTS draft_message_fragment");
    	this.execSQL("DROP TABLE IF EXISTS draft_photos");
    	this.execSQL("DROP TABLE IF EXISTS draft_message_participant");   	
    }

    /**
     * Method wih the CREATE TABLE statements to create the tables
     */
    @Override
    public void createDatabaseTables() {

    	EPOCLogger.d("Creating Database Tables");
    	
    	// One StringBuilder variable is reassigned for each statement. Each block appends the
    	// table name, column list and table constraints, then executes the result.
    	StringBuilder Table = new StringBuilder();
    	String MyTable = "ENVIRONMENT_VALUE";
        Table.append("create table IF NOT EXISTS ");
        Table.append(MyTable);
        Table.append(" (");
        // define database fields
        Table.append("ID INTEGER, ");
        // KEY and VALUE both reject NULL, so every insert must supply both.
        Table.append( "KEY TEXT not null, ");
        Table.append( "VALUE TEXT not null, ");
        // ID is declared INTEGER and is the only primary key column, so SQLite treats it as the
        // rowid and assigns it when an insert leaves it out, as the insert below does.
        Table.append( "PRIMARY KEY (ID) ON CONFLICT REPLACE");
        
        Table.append(")");
        execSQL(Table.toString());
    	// Seeds the schema version row, stored as text.
    	execSQL("INSERT INTO ENVIRONMENT_VALUE (KEY, VALUE) VALUES ('SCHEMA_VERSION', '1.0')");

    	
    	//. User Table
    	Table = new StringBuilder();
    	MyTable = "app_user";
        Table.append("create table IF NOT EXISTS ");
        Table.append(MyTable);
        Table.append(" (");
        // define database fields
        Table.append("ID INTEGER, ");
        Table.append( "USER_ID INTEGER not null, ");
        Table.append( "NEXT_DELTA_BASIS_DATE TEXT, ");
        // Inserts that omit FONT_SIZE store 16.
        Table.append( "FONT_SIZE INTEGER DEFAULT 16, ");
        
        // With ON CONFLICT REPLACE, an insert with an existing ID deletes the old row and stores
        // the new one instead of failing; most keys in this schema use the same resolution.
        Table.append( "PRIMARY KEY (ID) ON CONFLICT REPLACE");
        Table.append(")");
        execSQL(Table.toString());       
        
        Table = new StringBuilder();
    	MyTable = "colleague";
        Table.append("create table IF NOT EXISTS ");
        Table.append(MyTable);
        Table.append(" (");
        // define database fields
        Table.append("_id INTEGER, ");
        Table.append( "USER_ID INTEGER, ");
        Table.append( "FIRST_NAME TEXT, ");
        Table.append( "LAST_NAME TEXT,");
        Table.append( "PRIMARY_SPECIALTY TEXT, ");
        Table.append( "SECONDARY_SPECIALTY TEXT, ");
        Table.append( "OCCUPATION_ID INTEGER, ");
        Table.append( "CITY TEXT, ");
        Table.append( "STATE TEXT, ");
        Table.append( "PENDING INTEGER, ");
        Table.append( "HIDDEN INTEGER, ");
        Table.append( "BLOCKED INTEGER, ");
        Table.append( "BLOCKED_BY_COLLEAGUE INTEGER, ");
        Table.append( "PROFILE_PIC_URL TEXT, ");
        Table.append( "PROFILE_PIC_MIME TEXT, ");   
        Table.append( "IS_COLLEAGUE INTEGER, " );
        Table.append( "IS_ENTERPRISE INTEGER, " );
        Table.append( "ESTABLISHED_DATE TEXT, " );
        Table.append( "MESSAGE TEXT, " );
        Table.append( "INVITATION_CRITERIA TEXT, " );
        Table.append( "BUSYUNTILDATE TEXT,");
        Table.append( "ROLES TEXT, ");
        Table.append( "REFIDS TEXT, ");
        Table.append( "NOTIFIED INTEGER, ");
        Table.append( "INITIALIZED INTEGER, ");
        Table.append( "IS_NEW INTEGER, ");
        Table.append( " IS_WIPE_ENABLED INTEGER, ");
        Table.append( "RETAIN_DAYS INTEGER, ");
        
        // Two unique keys, both with REPLACE. Given rows (_id 1, USER_ID 10) and (_id 2, USER_ID
        // 20), inserting (_id 2, USER_ID 10) deletes both and leaves one row, so each USER_ID and
        // each _id appears at most once.
        Table.append( "UNIQUE (USER_ID) ON CONFLICT REPLACE, ");
        Table.append( "UNIQUE (_id) ON CONFLICT REPLACE");
        Table.append(")");
        execSQL(Table.toString()); 
        
        Table = new StringBuilder();
    	MyTable = "COLLEAGUE_REQUEST";
        Table.append("create table IF NOT EXISTS ");
        Table.append(MyTable);
        Table.append(" (");
        // define database fields
        Table.append("_id INTEGER, ");
        Table.append( "REQUEST_USER_ID INTEGER, ");
        Table.append( "FIRST_NAME TEXT, ");
        Table.append( "LAST_NAME TEXT,");
        Table.append( "PRIMARY_SPECIALTY TEXT, ");
        Table.append( "SECONDARY_SPECIALTY TEXT, ");
        Table.append( "STATUS INTEGER, ");
        Table.append( "MESSAGE TEXT, ");
        Table.append( "PROFILE_PIC_URL TEXT, ");
        Table.append( "PROFILE_PIC_MIME TEXT, "); 
        Table.append( "LAST_MODIFIED_ON TEXT, " );
        // Keyed by the requesting user, so a newer request from the same user overwrites the
        // stored one.
        Table.append( "PRIMARY KEY (REQUEST_USER_ID) ON CONFLICT REPLACE");
        Table.append(")");
        execSQL(Table.toString());    
        
        Table = new StringBuilder();        
    	MyTable = "message_fragment";    	
        Table.append("create table IF NOT EXISTS ");
        Table.append(MyTable);
        Table.append(" (");
        // define database fields
        Table.append( "MESSAGE_ID INTEGER not null, ");
        Table.append( "FRAGMENT_TYPE TEXT not null, ");
        Table.append( "CONTENT_ID TEXT, ");
        Table.append( "CONTENT_TYPE TEXT, ");
        Table.append( "VARIANTS TEXT, ");
        Table.append( "STATE INTEGER, ");
        Table.append( "FRAGMENT_TEXT TEXT, ");
        Table.append( "USER_IDS TEXT, ");
        Table.append( "WIDTH INTEGER, ");
        Table.append( "HEIGHT INTEGER, ");
        Table.append( "EXPIRATION_DATE TEXT, ");
        Table.append( "DEFAULT_TEXT TEXT, ");
        Table.append( "ORDERED_BY INTEGER, ");
        // A message's fragments are told apart by ORDERED_BY; inserting the same (MESSAGE_ID,
        // ORDERED_BY) pair again replaces that fragment.
        Table.append( "PRIMARY KEY (MESSAGE_ID, ORDERED_BY) ON CONFLICT REPLACE");
        Table.append(")");
        execSQL(Table.toString());   
        
        Table = new StringBuilder();    
    	MyTable = "message";    	
        Table.append("create table IF NOT EXISTS ");
        Table.append(MyTable);
        Table.append(" ");
        Table.append(" (");
        // define database fields
        Table.append("_id INTEGER not null, ");
        // MESSAGE_THREAD_ID, IS_NORMAL, SENDER_ID and SENT_DATE are NOT NULL, so inserts into
        // message must supply them.
        Table.append( "MESSAGE_THREAD_ID INTEGER not null, ");
        Table.append( "STATE INTEGER, ");
        Table.append( "IS_DRAFT_THREAD INTEGER, ");
        Table.append( "IS_NORMAL INTEGER not null, ");
        Table.append( "REAL_MESSAGE_ID INTEGER, ");
        Table.append( "SENDER_ID INTEGER not null, ");
        Table.append( "SENT_DATE TEXT not null, ");
        // The key pairs _id with IS_DRAFT_THREAD, so _id 5 can exist once with IS_DRAFT_THREAD 0
        // and once with 1 without either replacing the other.
        Table.append( "PRIMARY KEY (_id, IS_DRAFT_THREAD) ON CONFLICT REPLACE");
        Table.append(")");
        execSQL(Table.toString());   

        Table = new StringBuilder();	
    	MyTable = "message_participant";    	
        Table.append("create table IF NOT EXISTS ");
        Table.append(MyTable);
        Table.append(" (");
        // define database fields
        Table.append("ID INTEGER, ");
        Table.append( "MESSAGE_THREAD_ID INTEGER not null, ");
        Table.append( "IS_DRAFT_THREAD INTEGER, ");
        Table.append( "USER_ID INTEGER not null, ");
        Table.append( "LAST_MESSAGE_READ_ID INTEGER,");
        Table.append( "UNREAD INTEGER, ");
        Table.append( "DELETE_OBSOLETE INTEGER, ");
        Table.append( "UNSUBSCRIBED INTEGER, ");
        // Keyed by ID alone, so nothing in the key stops one user from having participant rows in
        // several threads.
        Table.append( "PRIMARY KEY (ID) ON CONFLICT REPLACE");
        Table.append(")");
        execSQL(Table.toString());   

        Table = new StringBuilder();
    	MyTable = "message_thread";    	
        Table.append("create table IF NOT EXISTS ");
        Table.append(MyTable);
        Table.append(" (");
        // define database fields
        Table.append("_id INTEGER, ");
        // REF_USER_ID and CREATED_BY are required for every thread row.
        Table.append( "REF_USER_ID INTEGER not null, ");
        Table.append( "SUBJECT TEXT, ");
        Table.append( "STATE INTEGER, ");
        Table.append( "REAL_THREAD_ID INTEGER, ");
        Table.append( "LAST_MESSAGE_ID INTEGER, ");
        Table.append( "LAST_MESSAGE_DATE TEXT, ");
        Table.append( "LAST_MESSAGE_SHORT_BODY TEXT, ");
        Table.append( "LAST_NORMAL_MESSAGE_ID INTEGER, ");
        Table.append( "LAST_NORMAL_MESSAGE_DATE TEXT, ");
        Table.append( "LAST_NORMAL_MESSAGE_SHORT_BODY TEXT, ");
        Table.append( "NOTIFICATIONON INTEGER, ");
        Table.append( "CREATED_BY INTEGER not null, ");
        // Threads are keyed by _id; re-inserting a thread replaces the whole stored row, including
        // its last-message summary columns.
        Table.append( "PRIMARY KEY (_id) ON CONFLICT REPLACE");
        Table.append(")");
        execSQL(Table.toString());        
        
        Table = new StringBuilder();
    	MyTable = "photos";
        Table.append("create table IF NOT EXISTS ");
        Table.append(MyTable);
        Table.append(" (");
        // define database fields
        Table.append("_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ");
        Table.append( "ID TEXT, ");
        Table.append( "THREAD_ID INTEGER, ");
        Table.append( "MESSAGE_ID INTEGER, ");
        Table.append( "PREVIEW TEXT, " );
        Table.append( "FULLSIZE TEXT, " );
        Table.append( "TIMESTAMP TEXT, " );
        Table.append( "SIZE INTEGER, ");
        // A photo saved again with the same ID replaces the old row and receives a new _id.
        Table.append( "UNIQUE (ID) ON CONFLICT REPLACE");
        Table.append(")");
        execSQL(Table.toString());
                
        Table = new StringBuilder();
    	MyTable = "GROUPS";
        Table.append("create table IF NOT EXISTS ");
        Table.append(MyTable);
        Table.append(" (");
        // define database fields
        Table.append("_id INTEGER PRIMARY KEY ON CONFLICT REPLACE NOT NULL, ");
        Table.append( "NAME TEXT");
        Table.append(")");
        execSQL(Table.toString());

        
        Table = new StringBuilder();
    	MyTable = "GROUP_MEMBERSHIP";
        Table.append("create table IF NOT EXISTS ");
        Table.append(MyTable);
        Table.append(" (");
        // define database fields
        Table.append("GROUP_ID INTEGER, ");
        Table.append("USER_ID INTEGER, ");
        // Each group and user pair is stored once; inserting the pair again replaces the row.
        Table.append( "PRIMARY KEY (GROUP_ID, USER_ID) ON CONFLICT REPLACE");
        Table.append(")");
        execSQL(Table.toString());  
        
        
        Table = new StringBuilder();    	
        // Deletes a group's memberships after the group is deleted.
        Table.append("CREATE TRIGGER AFTER_COLLEAGUE_GROUP_DELETE ");
        Table.append("after delete ON GROUPS WHEN ");
        // The WHEN clause runs the body only when no GROUPS row with the deleted _id remains.
        Table.append("((select count() from GROUPS where _id = OLD._id) = 0) ");
        Table.append("BEGIN ");
        Table.append("DELETE FROM GROUP_MEMBERSHIP WHERE GROUP_ID = OLD._id; ");
        Table.append("END;");        
        execSQL(Table.toString());
        
        Table = new StringBuilder();
    	MyTable = "MESSAGE_THREAD_USER_ALERT";
        Table.append("create table IF NOT EXISTS ");
        Table.append(MyTable);
        Table.append(" (");
        // define database fields
        Table.append("THREAD_ID INTEGER, ");
        Table.append("USER_ID INTEGER, ");
        Table.append("BLOCKED_SHOWN INTEGER, ");
        // BLOCKED_SHOWN is kept once per thread and user pair.
        Table.append( "PRIMARY KEY (THREAD_ID, USER_ID) ON CONFLICT REPLACE");
        Table.append(")");
        execSQL(Table.toString());
        
        Table = new StringBuilder();    	
        // Runs after each INSERT into colleague whose new BLOCKED is 0 and deletes that user's
        // rows from MESSAGE_THREAD_USER_ALERT. Because colleague keys use REPLACE, re-saving an
        // existing colleague is also an insert, so saving an unblocked colleague clears the
        // alerts. Rows whose BLOCKED is NULL do not match, since NULL = 0 is not true.
        Table.append("CREATE TRIGGER AFTER_COLLEAGUE_UPDATE ");
        Table.append("after INSERT ON colleague when NEW.BLOCKED = 0 ");
        Table.append("BEGIN ");
        Table.append("DELETE FROM MESSAGE_THREAD_USER_ALERT WHERE MESSAGE_THREAD_USER_ALERT.USER_ID = NEW.USER_ID; ");
        Table.append("END;");        
        execSQL(Table.toString());

        
        Table = new StringBuilder();
    	MyTable = "ENTERPRISE";
        Table.append("create table IF NOT EXISTS ");
        Table.append(MyTable);
        Table.append(" (");
        // define database fields
        Table.append("_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ");
        Table.append( "ENT_ID INTEGER, ");
        Table.append( "NAME TEXT, ");
        Table.append( "UNIQUE (ENT_ID) ON CONFLICT REPLACE");
        Table.append(")");
        execSQL(Table.toString());
        
        Table = new StringBuilder();
    	MyTable = "ENTERPRISE_MEMBERSHIP";
        Table.append("create table IF NOT EXISTS ");
        Table.append(MyTable);
        Table.append(" (");
        // define database fields
        Table.append("ENT_ID INTEGER, ");
        Table.append("USER_ID INTEGER, ");
        // One membership row per enterprise and user pair.
        Table.append( "PRIMARY KEY (ENT_ID, USER_ID) ON CONFLICT REPLACE");
        Table.append(")");
        execSQL(Table.toString());
        
        Table = new StringBuilder();    	
        // Same guard as the group trigger: it checks that no ENTERPRISE row keeps the deleted _id,
        // then deletes memberships by ENT_ID, the column that ENTERPRISE_MEMBERSHIP stores.
        Table.append("CREATE TRIGGER AFTER_ENTERPRISE_DELETE ");
        Table.append("after delete ON ENTERPRISE WHEN ");
        Table.append("((select count() from ENTERPRISE where _id = OLD._id) = 0) ");
        Table.append("BEGIN ");
        Table.append("DELETE FROM ENTERPRISE_MEMBERSHIP WHERE ENT_ID = OLD.ENT_ID; ");
        Table.append("END;");        
        execSQL(Table.toString()); 
      
        Table = new StringBuilder();    	
        // The three draft tables repeat the columns and keys of message_fragment, message and
        // message_thread exactly.
        MyTable = "draft_message_fragment";    	
        Table.append("create table IF NOT EXISTS ");
        Table.append(MyTable);
        Table.append(" (");
        // define database fields
        Table.append( "MESSAGE_ID INTEGER not null, ");
        Table.append( "FRAGMENT_TYPE TEXT not null, ");
        Table.append( "CONTENT_ID TEXT, ");
        Table.append( "CONTENT_TYPE TEXT, ");
        Table.append( "VARIANTS TEXT, ");
        Table.append( "STATE INTEGER, ");
        Table.append( "FRAGMENT_TEXT TEXT, ");
        Table.append( "USER_IDS TEXT, ");
        Table.append( "WIDTH INTEGER, ");
        Table.append( "HEIGHT INTEGER, ");
        Table.append( "EXPIRATION_DATE TEXT, ");
        Table.append( "DEFAULT_TEXT TEXT, ");
        Table.append( "ORDERED_BY INTEGER, ");
        Table.append( "PRIMARY KEY (MESSAGE_ID, ORDERED_BY) ON CONFLICT REPLACE");
        Table.append(")");
        execSQL(Table.toString());  
        
        Table = new StringBuilder();    
    	MyTable = "draft_message";    	
        Table.append("create table IF NOT EXISTS ");
        Table.append(MyTable);
        Table.append(" ");
        Table.append(" (");
        // define database fields
        Table.append("_id INTEGER not null, ");
        Table.append( "MESSAGE_THREAD_ID INTEGER not null, ");
        Table.append( "STATE INTEGER, ");
        Table.append( "IS_DRAFT_THREAD INTEGER, ");
        Table.append( "IS_NORMAL INTEGER not null, ");
        Table.append( "REAL_MESSAGE_ID INTEGER, ");
        Table.append( "SENDER_ID INTEGER not null, ");
        Table.append( "SENT_DATE TEXT not null, ");
        // IS_DRAFT_THREAD is part of the key here, as in message.
        Table.append( "PRIMARY KEY (_id, IS_DRAFT_THREAD) ON CONFLICT REPLACE");
        Table.append(")");
        execSQL(Table.toString());         
     
        Table = new StringBuilder();
    	MyTable = "draft_message_thread";    	
        Table.append("create table IF NOT EXISTS ");
        Table.append(MyTable);
        Table.append(" (");
        // define database fields
        Table.append("_id INTEGER, ");
        Table.append( "REF_USER_ID INTEGER not null, ");
        Table.append( "SUBJECT TEXT, ");
        Table.append( "STATE INTEGER, ");
        Table.append( "REAL_THREAD_ID INTEGER, ");
        Table.append( "LAST_MESSAGE_ID INTEGER, ");
        Table.append( "LAST_MESSAGE_DATE TEXT, ");
        Table.append( "LAST_MESSAGE_SHORT_BODY TEXT, ");
        Table.append( "LAST_NORMAL_MESSAGE_ID INTEGER, ");
        Table.append( "LAST_NORMAL_MESSAGE_DATE TEXT, ");
        Table.append( "LAST_NORMAL_MESSAGE_SHORT_BODY TEXT, ");
        Table.append( "NOTIFICATIONON INTEGER, ");
        Table.append( "CREATED_BY INTEGER not null, ");
        Table.append( "PRIMARY KEY (_id) ON CONFLICT REPLACE");
        Table.append(")");
        execSQL(Table.toString());        
        
        Table = new StringBuilder();
    	MyTable = "suggested_colleague";    	
        Table.append("create table IF NOT EXISTS ");
        Table.append(MyTable);
        Table.append(" (");
        // define database fields
        Table.append("_id INTEGER, ");
        Table.append( "USER_ID INTEGER, ");
        Table.append( "FIRST_NAME TEXT, ");
        Table.append( "LAST_NAME TEXT,");
        Table.append( "PRIMARY_SPECIALTY TEXT, ");
        Table.append( "CITY TEXT, ");
        Table.append( "STATE TEXT, ");
        Table.append( "IS_ATEXT INTEGER, ");
        Table.append( "ID_VERIFIED INTEGER, ");
        Table.append( "SOURCE_ID INTEGER, ");
        Table.append( "KEY_ID TEXT, ");
        Table.append( "HAS_LINKED_EMAIL INTEGER, ");
        Table.append( "PROFILE_PIC_URL TEXT, ");
        Table.append( "PROFILE_PIC_MIME TEXT, ");   
        Table.append( "RANK INTEGER, " );
      
        // Only _id is unique, so the same USER_ID can appear in several suggestion rows.
        Table.append( "UNIQUE (_id) ON CONFLICT REPLACE");
        Table.append(")");
        execSQL(Table.toString());   
    }
}
