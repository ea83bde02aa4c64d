package com.melsanex.epocutil.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.melsanex.stm.R;
import com.melsanex.stm.ui.InvitePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

	private static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS};

	/** The contacts picker asks for READ_CONTACTS; the answer reaches the screen that asked, whoever registered last. */
	@Test
	public void answerReachesTheAskingScreen() {
		InvitePickerActivity granted = Robolectric.buildActivity(InvitePickerActivity.class).setup().get();
		ShadowActivity.PermissionsRequest asked = shadowOf(granted).getLastRequestedPermission();
		assertEquals(102, asked.requestCode);
		assertNull(granted.getSupportFragmentManager().findFragmentById(R.id.frag_container));

		InvitePickerActivity denied = Robolectric.buildActivity(InvitePickerActivity.class).setup().get();
		// The first screen's answer arrives after the second registered itself: it still goes to the first.
		shadowOf(granted.getApplication()).grantPermissions(CONTACTS);
		granted.onRequestPermissionsResult(102, CONTACTS, new int[] {PackageManager.PERMISSION_GRANTED});
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(granted.getSupportFragmentManager().findFragmentById(R.id.frag_container));
		assertFalse(denied.isFinishing());

		// Partly granted counts as denied: the picker closes.
		denied.onRequestPermissionsResult(102, new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		assertTrue(denied.isFinishing());
		assertFalse(granted.isFinishing());
	}
}
