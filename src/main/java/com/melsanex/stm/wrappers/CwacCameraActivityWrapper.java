/*
 * Base camera activity that hands the camera library an STCameraHost built from itself and
 * getPicturePath(). It turns the host's picture-saved callback into onPictureTaken(0). Here
 * getPicturePath returns null and onPictureTaken does nothing.
 */
package com.melsanex.stm.wrappers;

import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.CameraHostProvider;
import com.melsanex.stm.ui.STBaseFragmentActivity;

public class CwacCameraActivityWrapper
		extends STBaseFragmentActivity
		implements
		ICameraActivity,
		CameraHostProvider,
		STCameraHost.OnPictureSavedListener
{

	@Override
	public CameraHost getCameraHost()
	{
		// A new host is built on each call, so getPicturePath() is read at that moment.
		return new STCameraHost(this, getPicturePath());
	}

	@Override
	public void onPictureSaved()
	{
		onPictureTaken(0);
	}

	@Override
	public String getPicturePath()
	{
		return null;
	}

	@Override
	public void onPictureTaken(int size)
	{
	}
}
