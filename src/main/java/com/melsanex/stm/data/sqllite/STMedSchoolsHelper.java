/*
 * Binds the helper to profilelookup.db and runs the parent's table setup only when the MED_SCHOOL
 * table is missing.
 */
package com.melsanex.stm.data.sqllite;

public class STMedSchoolsHelper extends STQtSqliteHelper {

	protected static String DB_NAME = "profilelookup.db";
	
	protected STMedSchoolsHelper() {
		super(DB_NAME);
	}
	
	@Override
	protected void createTablesIfNeeded() {
		//Test existence of table
		if(!existTableName("MED_SCHOOL")) {
			createDatabaseTables();
		}		
	}
}
