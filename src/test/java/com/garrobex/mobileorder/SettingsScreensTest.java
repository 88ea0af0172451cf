/*
 * Drives the settings, account, registration and browser screens under Robolectric, building each
 * child screen from the intent its parent recorded and handing its result back by hand. The
 * helpers open and result let a test walk from MobileOrder to SettingsActivity to an option screen
 * and back in the order the system would. Checks then read what the app kept: shared preferences
 * under MobileOrder.MGPREFS, grid fields reached by reflection, the log file's length, toasts and
 * the URLs loaded. InputSystem's typed buffer is static and shared across tests, so the browser
 * test empties it before scanning.
 */
package com.garrobex.mobileorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.provider.Settings;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Settings, account options, registration and the browser, each opened from MobileOrder's own call. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	@BeforeClass
	public static void bindRealServices() {
		// Robolectric reads this property to bind the services the manifest declares; it is
		// cleared after the class so later test classes start without it.
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@AfterClass
	public static void bindNoServices() {
		System.clearProperty("robolectric.bindRealServices");
	}

	/** The device's input system: it takes the key events an app injects and records the text they type. */
	@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
	public static class InputSystem extends ShadowInputManagerGlobal {
		/**
		 * Appended to by whatever thread injects the keys and read by the test thread while it
		 * sleeps, hence a synchronized StringBuffer.
		 */
		static final StringBuffer typed = new StringBuffer();

		@Implementation
		protected boolean injectInputEvent(InputEvent event, int mode) {
			KeyEvent key = (KeyEvent) event;
			// Only key-down events with a character count, so each key is recorded once; keys
			// without a character, such as shift, give 0 and are skipped.
			if (key.getAction() == KeyEvent.ACTION_DOWN && key.getUnicodeChar() != 0)
				typed.append((char) key.getUnicodeChar());
			// Every injection is reported as handled.
			return true;
		}
	}

	/** Builds the screen that parent started last, checking that it is of the given class. */
	static <T extends Activity> T open(Activity parent, Class<T> cls) {
		// Peeking first lets a wrong class fail the assertion; getNextStartedActivity then
		// consumes the intent so the next open sees the next start.
		Intent intent = shadowOf(parent).peekNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume, so the views exist when the caller looks them up.
		return Robolectric.buildActivity(cls, shadowOf(parent).getNextStartedActivity()).setup().get();
	}

	/** Hands the child's result to the parent that started it, as the system does on finish. */
	static void result(Activity parent, Activity child) {
		// The child must have called finish before its result is delivered.
		assertTrue(child.isFinishing());
		// Delivers the code and data to the parent's onActivityResult, matched through the intent
		// the parent started the child with.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static SettingsActivity openSettings(MobileOrder mo) {
		shadowOf(mo).clickMenuItem(R.id.menu_settings);
		return open(mo, SettingsActivity.class);
	}

	@Test
	public void gridLogAndScanOptionsAreSavedWhereTheirReadersTakeThem() throws Exception {
		SampleData.install();
		MobileOrder mo = MobileOrderTest.start();
		SettingsActivity settings = openSettings(mo);

		settings.findViewById(R.id.btn_gridOptions).performClick();
		GridOptionsActivity grid = open(settings, GridOptionsActivity.class);
		SeekBar seek = grid.findViewById(R.id.SeekBarFontSize);
		// Two right-key presses step the bar twice, so its progress should move off the default
		// font size.
		for (int i = 0; i < 2; i++)
			seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		int iSize = seek.getProgress();
		// Without a changed value, the later check on the grid could not show that anything was
		// saved.
		assertNotEquals(MobileOrder.m_iDefaultFontSize, iSize);
		assertEquals(String.valueOf(iSize), ((TextView) grid.findViewById(R.id.txtFontSize)).getText().toString());
		grid.onBackPressed();
		result(settings, grid);

		settings.findViewById(R.id.btn_MOOptions).performClick();
		MOOptionsActivity options = open(settings, MOOptionsActivity.class);
		((CompoundButton) options.findViewById(R.id.vibrate_on_scan_toggle)).setChecked(false);
		options.onBackPressed();
		result(settings, options);

		((EditText) settings.findViewById(R.id.logging_size)).setText("1");
		settings.onBackPressed();
		result(mo, settings);

		// After settings returns to MobileOrder, the new size must have reached the grid's scroll
		// view, read through its private fields.
		Object scroll = ReflectionHelpers.getField(mo.m_Grid, "m_Scroll");
		assertEquals(iSize, (int) ReflectionHelpers.getField(scroll, "mTextSize"));
		assertFalse(mo.getSharedPreferences(MobileOrder.MGPREFS, 0).getBoolean("vibrate_on_scan", true));
		// the log size takes effect where the logging starts (the app's start)
		MobileOrderApp.instance.initLogging();
		// 40 lines of 71 bytes come to about 2840 bytes, so the file stays within 1024 bytes only
		// if the limit of 1 entered above is applied.
		for (int i = 0; i < 40; i++)
			MobileOrderApp.gLogger.putt("%s\n", "0123456789012345678901234567890123456789012345678901234567890123456789");
		assertTrue(new File(MobileOrderApp.gLogger.getFilename()).length() <= 1024);
	}

	@Test
	public void accountIsStoredEncryptedAndAnEmptyLoginStopsTheUpload() throws Exception {
		SampleData.install();
		MobileOrder mo = MobileOrderTest.start();
		// The account is saved twice, first with user anna, then with an empty user; the second
		// save leaves an empty login while the password stays.
		for (String strUser : new String[]{"anna", ""}) {
			SettingsActivity settings = openSettings(mo);
			settings.findViewById(R.id.btn_iScanListOptions).performClick();
			ISLOptionsActivity account = open(settings, ISLOptionsActivity.class);
			((EditText) account.findViewById(R.id.txtisluser)).setText(strUser);
			((EditText) account.findViewById(R.id.txtislpass)).setText("s3cret");
			account.findViewById(R.id.btnISLOK).performClick();
			assertTrue(account.isFinishing());
		}
		assertEquals("", MobileOrder.getDecryptedUserLogin(mo));
		assertEquals("s3cret", MobileOrder.getDecryptedUserPW(mo));
		// The stored password differs from the plain text, showing it is kept encrypted.
		assertNotEquals("s3cret", mo.getSharedPreferences(MobileOrder.MGPREFS, 0).getString("isl_pass", ""));
		// Message 12 is expected to lead to the toast checked below, which says orders upload only
		// once a profile and the account are set.
		mo.m_handler.sendEmptyMessage(12);
		// The handler and the toast run only when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Orders are uploaded once a profile and the account (Settings) are set", ShadowToast.getTextOfLatestToast());

		SettingsActivity settings = openSettings(mo);
		settings.findViewById(R.id.btn_iScanListOptions).performClick();
		ISLOptionsActivity account = open(settings, ISLOptionsActivity.class);
		((EditText) account.findViewById(R.id.txtisluser)).setText("anna");
		// Leaving with back instead of OK still saves the typed user and keeps the earlier
		// password.
		account.onBackPressed();
		assertEquals("anna", MobileOrder.getDecryptedUserLogin(mo));
		assertEquals("s3cret", MobileOrder.getDecryptedUserPW(mo));
	}

	/** Opens the registration screen from the main menu, types the code and presses Register. */
	static RegisterActivity register(MobileOrder mo, String strCode) {
		shadowOf(mo).clickMenuItem(R.id.menu_register);
		RegisterActivity reg = open(mo, RegisterActivity.class);
		// Each opening expects the app to be unlicensed still.
		assertEquals("Mobile Order is UNLICENSED", ((TextView) reg.findViewById(R.id.txt_count_down)).getText().toString());
		((EditText) reg.findViewById(R.id.reg_key)).setText(strCode);
		reg.findViewById(R.id.button_reg).performClick();
		result(mo, reg);
		return reg;
	}

	/** Where then stands in the log after first, or -1. */
	static int after(StringBuffer log, String first, String then) {
		// Searches for then from where first starts; for example, in "xAyB" with first "A" and
		// then "B" it returns 3, and a then that appears only before first gives -1.
		int i = log.indexOf(first);
		return i < 0 ? -1 : log.indexOf(then, i);
	}

	@Test
	public void aCodeThatDoesNotMatchTheDeviceIsRefused() throws Exception {
		// A fixed ANDROID_ID makes the displayed device id predictable: 16 characters shown as
		// four groups of four.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		SampleData.install();
		MobileOrder mo = MobileOrderTest.start();
		RegisterActivity reg = register(mo, "1234-5678-9ABC-DEF0");
		assertEquals("0123-4567-89ab-cdef", ((TextView) reg.findViewById(R.id.device_id)).getText().toString());
		// The screen answers OK and keeps the key even though isRegistered stays 0.
		assertEquals(RegisterActivity.REG_RESULT_OK, shadowOf(reg).getResultCode());
		assertEquals("1234-5678-9ABC-DEF0", mo.getSharedPreferences(MobileOrder.MGPREFS, 0).getString("reg_key", ""));
		assertEquals(0, MobileOrder.isRegistered());
		// the next start, on a handheld with a built-in reader, checks the saved code again once the reader exists
		ShadowBuild.setModel("XG200");
		StringBuffer log = new StringBuffer();
		MobileOrderApp.gLogger.setiLogger(data -> log.append(new String(data)));
		MobileOrderTest.start();
		// Polls up to 250 times at 20 ms, about 5 seconds, idling the main looper each round until
		// license processing is logged after reader init.
		for (int i = 0; i < 250 && after(log, "Init BuiltInReaderManager Finished", "licenseResultProcessing") < 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The capture is detached before asserting, so later logging does not write into this
		// buffer.
		MobileOrderApp.gLogger.setiLogger(null);
		assertTrue(after(log, "Init BuiltInReaderManager Finished", "licenseResultProcessing") > 0);
		assertFalse(com.garrobex.serialdevicemanager.devicemanager.SdmSingleton.getInstance().getBuildInReaderManager().isBuiltInReady(0));
		assertEquals(0, MobileOrder.isRegistered());
		// An empty code also leaves the app unregistered.
		register(mo, "");
		assertEquals(0, MobileOrder.isRegistered());
	}

	@Test
	public void aPhoneIdShorterThanSixteenIsShownGrouped() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "123456789abcdef");
		SampleData.install();
		MobileOrder mo = MobileOrderTest.start();
		RegisterActivity reg = register(mo, "0000-0000-0000-0000");
		// A 15-character id keeps the four-character grouping, leaving three characters in the
		// last group.
		assertEquals("1234-5678-9abc-def", ((TextView) reg.findViewById(R.id.device_id)).getText().toString());
		assertEquals(0, MobileOrder.isRegistered());
	}

	static ActivityController<BrowserActivity> openBrowser(MobileOrder mo) {
		shadowOf(mo).clickMenuItem(R.id.menu_browser);
		// The intent is taken here and the controller returned, so tests can send new intents and
		// destroy the browser themselves.
		Intent intent = shadowOf(mo).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(BrowserActivity.class, intent).setup();
	}

	static String loaded(BrowserActivity browser) {
		// The URL the WebView was last told to load.
		return shadowOf((WebView) browser.findViewById(R.id.wvBrowser)).getLastLoadedUrl();
	}

	/** Sets the browser's home page through its options; null leaves the field as it is. */
	static void setHomePage(BrowserActivity browser, String strUrl) {
		shadowOf(browser).clickMenuItem(R.id.menu_options);
		BrowserOptionsActivity options = open(browser, BrowserOptionsActivity.class);
		// The click switches the home page option; the up button then finishes the options screen.
		options.findViewById(R.id.homepage_toggle).performClick();
		if (strUrl != null)
			((EditText) options.findViewById(R.id.homepage_edit)).setText(strUrl);
		shadowOf(options).clickMenuItem(android.R.id.home);
		assertTrue(options.isFinishing());
	}

	@Test
	@Config(shadows = InputSystem.class)
	public void browserOpensItsHomePageAndTypesAScanIntoIt() throws Exception {
		SampleData.install();
		MobileOrder mo = MobileOrderTest.start();
		ActivityController<BrowserActivity> controller = openBrowser(mo);
		try {
			assertEquals(BrowserActivity.RESTOCK_LOGIN_PAGE, loaded(controller.get()));
			// Emptied here because the buffer is static and may hold keys from another test.
			InputSystem.typed.setLength(0);
			mo.onScan("A100x");
			Intent scan = shadowOf(mo).getNextStartedActivity();
			assertEquals("com.garrobex.mobileorder.SCAN", scan.getAction());
			// The SCAN intent reaches the running browser through onNewIntent, which injects the
			// scanned text as key events that InputSystem records.
			controller.newIntent(scan);
			// Waits up to 2 seconds for the five characters, since the injection is not driven by
			// the looper.
			for (int i = 0; i < 100 && InputSystem.typed.length() < 5; i++)
				Thread.sleep(20);
			assertEquals("A100x", InputSystem.typed.toString());

			// a home page of the user's is kept only once the app is licensed
			setHomePage(controller.get(), "http://127.0.0.1:8080/orders.html");
			// The browser is destroyed and reopened so it reads the saved home page.
			controller.destroy();
			controller = openBrowser(mo);
			assertEquals("http://127.0.0.1:8080/orders.html", loaded(controller.get()));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Mobile Order Unlicensed"));
			// Confirming the unlicensed dialog makes the browser fall back to the login page.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(BrowserActivity.RESTOCK_LOGIN_PAGE, loaded(controller.get()));
		} finally {
			// Destroyed even when an assertion fails, so isActive is false afterwards.
			controller.destroy();
		}
		assertFalse(BrowserActivity.isActive());
	}

	@Test
	public void homePageSwitchedOnUneditedIsTheLoginPageAndNeedsNoLicence() throws Exception {
		SampleData.install();
		MobileOrder mo = MobileOrderTest.start();
		ActivityController<BrowserActivity> controller = openBrowser(mo);
		setHomePage(controller.get(), null);
		controller.destroy();
		// Clears dialogs from earlier screens, so the null check below sees only this opening.
		ShadowAlertDialog.reset();
		controller = openBrowser(mo);
		assertEquals(BrowserActivity.RESTOCK_LOGIN_PAGE, loaded(controller.get()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		controller.destroy();
	}
}
