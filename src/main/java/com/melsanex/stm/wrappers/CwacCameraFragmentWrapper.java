/*
 * Camera fragment that inflates a layout holding a CameraView and a shutter view, and passes the
 * CameraView to the base CameraFragment. A shutter click takes a picture when the view is ready. A
 * tap anywhere on the root layout triggers autofocus where it is available.
 */
package com.melsanex.stm.wrappers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.camera.CameraFragment;
import com.commonsware.cwac.camera.CameraView;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;

public class CwacCameraFragmentWrapper extends CameraFragment
{
	private CameraView view;

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{ 
		View result = inflater.inflate(R.layout.frag_cwac_camera, container, false); 

		view=(CameraView)result.findViewById(R.id.camera);

		// Registers the view with the base CameraFragment; the shutter and autofocus handlers
		// below call base methods that rely on it.
		setCameraView(view); 

		View shutter = result.findViewById(R.id.shutter); 

		shutter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				STAppControl.getInstance().logHeap("Before takePicture");
				// Clicks before the view is ready are ignored, but the heap is still logged before
				// and after.
				if(isReady())
				{
					takePicture();
				}
				STAppControl.getInstance().logHeap("After takePicture");
			}
		}); 

		result.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(isAutoFocusAvailable())
				{
					autoFocus();
				}
			}
		});

		return(result); 
	} 
	
	/**
	 * Reads readiness from the view set in onCreateView, so it needs onCreateView to have run
	 * first.
	 */
	public boolean isReady()
	{
		return view.isReady();
	}
}
