/*
 * Wraps a city/state or zip location with a type and a display label. setType derives the label
 * from the type, and equals compares only that label.
 */
package com.melsanex.directory.net.data;

import com.melsanex.directory.R;
import com.melsanex.directory.data.DirectoryLocationType;
import com.melsanex.directory.data.Named;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.sqllite.data.DBCityState;
import com.melsanex.directory.sqllite.data.DBZip;

public class DirectoryLocation extends LocationData implements Named{

	/**
	 * Null until setType assigns it, and not recomputed if the city, state or zip change later.
	 */
	private String mDisplayName;
	private DirectoryLocationType mType;
	
	public DirectoryLocation() {
		super();
	}
	
	/**
	 * Copies only the city/state and zip from ld; type and label stay unset until setType.
	 */
	public DirectoryLocation(LocationData ld) {
		super(ld.getCityState(), ld.getZip());
	}

	public DirectoryLocation(DBCityState cityState, DBZip zip) {
		super(cityState, zip);
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public DirectoryLocationType getType() {
		return mType;
	}

	public void setType(DirectoryLocationType type) {
		this.mType = type;
		if(type == DirectoryLocationType.ANY_LOCATION) {
			mDisplayName = PDBridge.getInstance().getContext().getString(R.string.directory_search_location_lbl);
		}else if(type == DirectoryLocationType.CITY) {
			// For city "Springfield" and state "IL" this gives "Springfield, IL"; getCityState()
			// must be non-null for CITY, and getZip() for ZIPCODE.
			mDisplayName = getCityState().getCity() + ", " + this.getCityState().getState();
		}else if(type == DirectoryLocationType.ZIPCODE) {
			mDisplayName = getZip().getZip();
		}else if(type == DirectoryLocationType.AROUND_ME) {
			mDisplayName = PDBridge.getInstance().getContext().getString(R.string.directory_around_me_lbl);
		}
	}

	@Override
	public boolean equals(Object object) {
		// Locations are equal when their labels match, whatever else differs. Any argument that is
		// not a DirectoryLocation is unequal, and two locations without a label match each other.
		if(!(object instanceof DirectoryLocation)) {
			return false;
		}
		DirectoryLocation loc = (DirectoryLocation)object;
		return getDisplayName() == null ? loc.getDisplayName() == null : getDisplayName().equals(loc.getDisplayName());
	}

	@Override
	public int hashCode() {
		// A constant keeps equal labels on equal hashes, at the cost of every location sharing one
		// hash bucket.
		return 100;
	}
	
	
}
