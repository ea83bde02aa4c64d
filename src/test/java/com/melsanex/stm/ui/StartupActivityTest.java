package com.melsanex.stm.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.AppHost;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

	@Test
	public void newUserStartReachesIntro() throws Exception {
		StandInServer.start().reset();
		assertEquals(IntroActivity.class, AppHost.start().getClass());
	}
}
