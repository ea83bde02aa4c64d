package com.melsanex.stm.bus;

import android.os.Bundle;

/**
 * The bundle is stored by reference. The type defaults to 0.
 */
public class STBusFormData {

	int mType;
	Bundle mData;

	public STBusFormData() {

	}

	public STBusFormData(Bundle data) {

		mData = data;

	}

	public STBusFormData(int type, Bundle data) {

		mType = type;
		mData = data;

	}

	public Bundle getData() {

		return mData;

	}

}
