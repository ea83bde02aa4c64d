/*
 * Binds the helper to UL.sqlite and runs the parent's table setup only when no UL_ITEM table
 * exists yet.
 */
package com.melsanex.stm.data.sqllite;

public class STDrugsSqliteHelper extends STQtSqliteHelper {

	protected static String DB_NAME = "UL.sqlite";
	
	protected STDrugsSqliteHelper() {
		super(DB_NAME);
	}
	
	@Override
	protected void createTablesIfNeeded() {
		//Test existence of table
		if(!existTableName("UL_ITEM")) {
			createDatabaseTables();
		}		
	}
}
