package com.midevan.kidfolio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.midevan.community.activity.signin.WelcomeActivity;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void firstStartOpensWelcome() {
		Activity vScreen = startApp();
		assertEquals(WelcomeActivity.class, vScreen.getClass());
		settle();
	}
}
