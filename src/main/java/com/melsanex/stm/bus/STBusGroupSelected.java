/*
 * Bus event carrying an int id, which is 0 when built without arguments.
 */
package com.melsanex.stm.bus;

public class STBusGroupSelected {

	private int id;
	
	public STBusGroupSelected() {
		
		
		
	}
	
	public STBusGroupSelected(int id) {
		
		this.id = id;
		
	}
	
	public int getId() {
		
		return id;
		
	}
	
}
