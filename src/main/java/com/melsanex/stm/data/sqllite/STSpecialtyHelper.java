package com.melsanex.stm.data.sqllite;

/**
 * Opens "profiledata.db" and creates tables only when "specialties" is missing.
 */
public class STSpecialtyHelper extends STQtSqliteHelper {
    protected static String DB_NAME = "profiledata.db";

    protected STSpecialtyHelper() {
        super(DB_NAME);
    }

    /**
     * Creates the tables that are needed for the database.
     */
    @Override
    protected void createTablesIfNeeded() {
        if (!this.existTableName("specialties"))
             this.createDatabaseTables();
    }

}
