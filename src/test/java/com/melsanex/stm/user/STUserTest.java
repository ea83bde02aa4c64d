package com.melsanex.stm.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.melsanex.epocfilemanager.EPOCFileManager;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.io.net.auth.NetReqLogin;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class STUserTest {

	/** The user and the folder it loads from are statics that outlive this test's application: forget both, as a new process would. */
	@After
	public void forgetUser() {
		STUser.setCurrentUser(null);
		EPOCFileManager.setContext(null);
	}

	private static String loginReply(String token) {
		return "{\"data\":{\"errcode\":0,\"auth_data\":{\"token\":\"" + token + "\",\"extUserId\":\"1f\",\"email\":\"doc@app.example\","
				+ "\"username\":\"doc@app.example\",\"fname\":\"Dana\",\"lname\":\"Reyes\",\"eulaAccept\":\"1\"}}}";
	}

	/** What login and the steps after it store comes back on the next start, and a relogin keeps it but takes the new token. */
	@Test
	public void savedStateSurvivesRestartAndRelogin() throws Exception {
		STAppControl.getInstance().getPreferenceManager().setDeviceId("device-1");
		new NetReqLogin("doc@app.example", "Passw0rd!").processResponse(loginReply("t1"));
		STUser user = STUser.initSingeltonUserFromLoad();
		user.setKey(new byte[] {1, 2, 3});
		user.setSalt(new byte[] {4, 5});
		user.setIV(new byte[] {6, 7});
		user.setPinhash("abc123");
		user.setPinPref(STUser.PIN_PREF_STM);
		user.setIsMdDo(true);
		user.setIdentityVerifiedState(2);
		user.setIsPhysicianVerified(true);
		user.setEnterpriseInfo(new JSONArray("[{\"id\":4,\"name\":\"Back Bay Health\"}]"));
		user.setContextIdList("[3,5]");
		user.setPermissions(new JSONArray("[{\"type\":\"initiateConnection\",\"authorized\":true}]"));

		// Token expired: log in again, as LoginFragment does for a relogin.
		new NetReqLogin("doc@app.example", "Passw0rd!").processResponse(loginReply("t2"));
		STUser.getCurrentUser().updateAuthorizationFromLogin();

		STUser back = STUser.initSingeltonUserFromLoad();
		assertNotSame(user, back);
		assertEquals("31", back.userID());
		assertEquals("t2", back.gettoken());
		assertEquals("Dana", back.getFirstName());
		assertArrayEquals(new byte[] {1, 2, 3}, back.getKey());
		assertArrayEquals(new byte[] {4, 5}, back.getSalt());
		assertArrayEquals(new byte[] {6, 7}, back.getIV());
		assertEquals("abc123", back.getPinhash());
		assertEquals(STUser.PIN_PREF_STM, back.getPinPref());
		assertTrue(back.isMdDo());
		assertTrue(back.isIdentityVerified());
		assertTrue(back.isFullyVerified());
		assertEquals("Back Bay Health", back.getEnterpriseInfo().get(4));
		assertEquals("[3, 5]", back.getContextIdList().toString());
		assertTrue(back.getPermissions().isPermissionGranted("initiateConnection"));
	}

	/** Terms accepted but the disclaimer not: the agreements are not all accepted. */
	@Test
	public void disclaimerNotAcceptedLeavesAgreementsOpen() throws Exception {
		STAppControl.getInstance().getPreferenceManager().setDeviceId("device-1");
		new NetReqLogin("doc@app.example", "Passw0rd!").processResponse(loginReply("t1").replace("}}}", ",\"disclaimerAccept\":\"0\"}}}"));
		assertFalse(STUser.initSingeltonUserFromLoad().areAgreementsAccepted());
	}
}
