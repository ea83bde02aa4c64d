/*
 * Holds a search location as a city and state, a zip code, and a latitude and longitude kept as
 * strings, and carries it between components as a Parcelable. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.melsanex.directory.net.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.melsanex.directory.sqllite.data.DBCityState;
import com.melsanex.directory.sqllite.data.DBZip;

public class LocationData implements Parcelable{
	private DBCityState mCitystate;
	private DBZip mZip;
	private String mLatitude;
	private String mLongitude;

    /**
     * Every field stays null until a setter is called.
     */
    public LocationData() {

    }
    /**
     * Latitude and longitude stay null with this constructor.
     */
    public LocationData(final DBCityState cityState, final DBZip zipCode) {
		this.mCitystate = cityState;
		this.mZip = zipCode;
	}

    public LocationData(final Parcel parcel){
        // The read order matches writeToParcel: latitude, longitude, city-state, zip. Changing one
        // side without the other misreads the parcel.
        mLatitude = parcel.readString();
        mLongitude = parcel.readString();
        mCitystate = parcel.readParcelable(DBCityState.class.getClassLoader());
        mZip = parcel.readParcelable(DBZip.class.getClassLoader());
    }

    @Override
	public int describeContents() {
		return 0;
	}

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mLatitude);
        dest.writeString(mLongitude);
        dest.writeParcelable(mCitystate,flags);
        dest.writeParcelable(mZip,flags);
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<LocationData> CREATOR = new Parcelable.Creator<LocationData>() {

        @Override
        public LocationData createFromParcel(final Parcel source) {
            return new LocationData(source);
        }

        @Override
        public LocationData[] newArray(final int size) {
            return new LocationData[size];
        }
    };

	public DBCityState getCityState() {
		return mCitystate;
	}

	public void setCityState(DBCityState citystate) {
		this.mCitystate = citystate;
	}

	public DBZip getZip() {
		return mZip;
	}

	public void setZip(DBZip zip) {
		this.mZip = zip;
	}

	public void setLatitude(final String latitude) {
		mLatitude = latitude;
	}

	public String getLatitude() {
		return mLatitude;
	}

	public void setLongitude(final String longitude) {
		mLongitude = longitude;
	}

	public String getLongitude() {
		return mLongitude;
	}

}
