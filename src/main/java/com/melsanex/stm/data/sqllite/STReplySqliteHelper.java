package com.melsanex.stm.data.sqllite;

import com.melsanex.epocdataaccess.SqlLiteHelper;
import com.melsanex.stm.application.STAppControl;

/**
 * Opens the "quick_text" database, which holds the single "reply" table.
 */
public class STReplySqliteHelper extends SqlLiteHelper {
    protected static String DB_NAME = "quick_text";

    protected STReplySqliteHelper() {
        super(STAppControl.getInstance().getContext(), "st", DB_NAME);
    }


    /**
     * Creates the tables that are needed for the database.
     */
    @Override
    protected void createTablesIfNeeded() {
        if (!this.existTableName("reply")) this.createDatabaseTables();
    }


    /**
     * Method wih the DROP TABLE statements to remove the tables
     */
    @Override
    public void dropDatabaseTables() {
        execSQL("DROP TABLE IF EXISTS reply");
    }

    /**
     * Method wih the CREATE TABLE statements to create the tables
     */
    @Override
    public void createDatabaseTables() {

        StringBuilder replyTable = new StringBuilder();
        String MyTable = "reply";
        replyTable.append("create table IF NOT EXISTS ");
        replyTable.append(MyTable);
        replyTable.append(" (");
// define database fields
        replyTable.append("_id INTEGER, ");
        replyTable.append( "ID INTEGER not null, " );
        replyTable.append( "REPLY_TEXT TEXT, " );
        replyTable.append( "DELETED INTEGER, " );
        replyTable.append( "MARKED_DELETED INTEGER, " );


        // ID is the server's quick text id. A second row with the same ID replaces the first, so a
        // repeated sync does not duplicate replies. _id is the column name Android cursor adapters
        // require.
        replyTable.append( "PRIMARY KEY (_id) ON CONFLICT REPLACE, ");
        replyTable.append( "UNIQUE (ID) ON CONFLICT REPLACE");

        replyTable.append(")");
        execSQL(replyTable.toString());
    }

}
