package com.melsanex.directory.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melsanex.logger.EPOCLogger;

import java.util.List;
import java.util.Locale;

/**
 * Turns an address into coordinates with the platform Geocoder on a worker thread. The result is
 * sent to the handler as a message whose data holds "latitude" and "longitude"; both are absent
 * when the address could not be resolved.
 */
public class GeocodingLocation {

	public static void getAddressFromLocation(final String locationAddress, final Context context, final Handler handler) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				try {
					if (locationAddress != null) {
						Geocoder geocoder = new Geocoder(context, Locale.getDefault());
						List<Address> addressList = geocoder.getFromLocationName(locationAddress, 1);
						if (addressList != null && addressList.size() > 0) {
							Address address = addressList.get(0);
							bundle.putDouble("latitude", address.getLatitude());
							bundle.putDouble("longitude", address.getLongitude());
						}
					}
				} catch (Exception e) {
					EPOCLogger.e("Unable to geocode address " + locationAddress, e);
				} finally {
					Message message = Message.obtain(handler, 1);
					message.setData(bundle);
					message.sendToTarget();
				}
			}
		};
		thread.start();
	}
}
