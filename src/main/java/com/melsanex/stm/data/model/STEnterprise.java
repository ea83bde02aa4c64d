/*
 * Models a row of the ENTERPRISE table, with a name, an enterprise id and a local _id. An id of -1
 * marks an instance with no row id yet. objectFromCursor builds an instance from the current row
 * of a cursor, and getContentData turns an instance back into column values.
 */
package com.melsanex.stm.data.model;

import android.content.ContentValues;

import net.sqlcipher.Cursor;

public class STEnterprise extends STSecureModel{

	
	//Instance variables
	private int id;
	private int entId;
	private String name;
	
	public STEnterprise(String name, int entId){
		id =-1;
		this.name = name;
		this.entId = entId;
	}
	public STEnterprise(String name, int entId, int id){
		this.id =id;
		this.name = name;
		this.entId = entId;
	}
	
	/**
	 * Returns null for a null or empty cursor. Otherwise the cursor must already be positioned on
	 * the row to read.
	 */
	public static STEnterprise objectFromCursor(Cursor cursor){
		STEnterprise enterprise = null;
		if(cursor!=null && cursor.getCount()>0){
			enterprise = new STEnterprise(cursor.getString(cursor.getColumnIndex("NAME")),cursor.getInt(cursor.getColumnIndex("ENT_ID")),cursor.getInt(cursor.getColumnIndex("_id")));
		}
		return enterprise;
	}
	
	
	@Override
	public ContentValues getContentData(boolean isUpdate) {
		ContentValues val = new ContentValues();
		// With id -1, for example from the two-argument constructor, _id is left out, so the
		// values carry only NAME and ENT_ID.
		if(id!=-1){
			val.put("_id", id);
		}
		val.put("NAME", name);
		val.put("ENT_ID", entId);
		return val;
	}

	@Override
	public String getTableName() {
		return "ENTERPRISE";
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * @return the entId
	 */
	public int getEntId() {
		return entId;
	}

	/**
	 * @param entId the entId to set
	 */
	public void setEntId(int entId) {
		this.entId = entId;
	}
}
