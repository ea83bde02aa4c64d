/*
 * Contract for camera activities: where to save a picture, and a callback after one is taken.
 */
package com.melsanex.stm.wrappers;

public interface ICameraActivity
{
	public void onPictureTaken(int size);
	public String getPicturePath();
}
