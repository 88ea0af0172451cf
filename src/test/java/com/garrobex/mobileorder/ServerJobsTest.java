/*
 * Drives each server job from the app's own menus and buttons against a local ScanlistServer that
 * serves a temporary folder. Each test then checks the app's side (order status, preferences,
 * database rows, files in DB_PATH) and the files the server received under uploads. Every test
 * starts from SampleData, an accounts file and a signed-in user; failures come from a wrong stored
 * password, a maintenance file or a stopped server. Helpers pump the main looper while the app's
 * threads work and run each screen opened for a result to its end.
 */
package com.garrobex.mobileorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.garrobex.mobileorder.standin.ScanlistServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The server jobs, each started where MobileOrder starts it, against the stand-in ScanlistServer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class ServerJobsTest {
	/**
	 * The server's root; a fresh folder for each test and deleted after it.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private ScanlistServer server;
	private File root;

	@BeforeClass
	public static void bindRealServices() {
		// Set for this class only and cleared in bindNoServices, so other test classes run without
		// it.
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@AfterClass
	public static void bindNoServices() {
		System.clearProperty("robolectric.bindRealServices");
	}

	@Before
	public void setUp() throws Exception {
		SampleData.install();
		root = tmp.getRoot();
		// The server's accounts, one name:password per line; signIn's passwords are checked
		// against these.
		write("accounts.txt", "joe:secret\nLog:logpw\n");
		// The server must be running before any test opens a screen, since MobileOrderTest.start
		// may already reach it.
		server = new ScanlistServer(root).start();
		signIn("secret");
		// MGListContainer fixes its file when the class is first loaded (in the first test's folder, as
		// tests share the JVM); the upload engine opens the one in the present folder, so both are made one.
		Field container = MGListContainer.class.getDeclaredField("GRID_CONTAINER_DB");
		container.setAccessible(true);
		File here = new File(MobileOrderApp.DB_PATH, "gridcontainer.sql");
		// Canonical paths are compared so a link made earlier, or a first test that already owns
		// this folder, is left as it is.
		if (!here.getCanonicalPath().equals(new File((String) container.get(null)).getCanonicalPath())) {
			here.delete();
			// The file made here by SampleData is replaced with a link to the container's fixed
			// file.
			Files.createSymbolicLink(here.toPath(), new File((String) container.get(null)).toPath());
		}
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/**
	 * Writes a server-side file under root, creating its folders.
	 */
	private File write(String path, String text) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(root, path).toPath()), "UTF-8");
	}

	/**
	 * Stores the login and password encrypted, as the app itself keeps them.
	 */
	private static void signIn(String strPassword) {
		Context ctx = RuntimeEnvironment.getApplication();
		MobileOrder.setUserLogin(ctx, AccountCridentEncrypt.encrypt("joe"));
		MobileOrder.setUserPW(ctx, AccountCridentEncrypt.encrypt(strPassword));
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(MobileOrder.MGPREFS, Context.MODE_PRIVATE);
	}

	/** The network work runs on the app's own threads; the main looper delivers their results. */
	private static void waitFor(BooleanSupplier done) throws Exception {
		// Polls every 20 ms for up to 20 seconds. Each pass idles the main looper so results the
		// worker threads posted run, and fails with "timed out" once the deadline passes.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(int iButton) {
		// The looper is idled so the button's handler, and anything it posts, has run before the
		// caller checks.
		dialog().getButton(iButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next screen parent started, of the given class. */
	private static Intent started(Activity parent, Class<?> cls) {
		Intent intent;
		// Skips screens started earlier until one of cls comes up.
		while (!(intent = shadowOf(parent).getNextStartedActivity()).getComponent().getClassName().equals(cls.getName()))
			;
		return intent;
	}

	private static boolean alertSays(String strText) {
		// Holds only for a dialog still showing whose message contains strText, so a dismissed
		// earlier alert does not count.
		return dialog() != null && dialog().isShowing() && String.valueOf(shadowOf(dialog()).getMessage()).contains(strText);
	}

	/** Runs the screen that parent started until it finishes, with the user's part in between, and hands the result back. */
	@SuppressWarnings("unchecked")
	private static Activity run(Activity parent, ThrowingRunnable user) throws Throwable {
		// Takes the screen parent asked a result from and builds that very class with the same
		// intent, through create, start and resume.
		ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		ActivityController<Activity> screen = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(started.intent.getComponent().getClassName()), started.intent).setup();
		if (user != null)
			user.run();
		waitFor(screen.get()::isFinishing);
		// Hands the screen's result code and intent to parent, as a finished screen would, so
		// parent's result handling runs next.
		shadowOf(parent).receiveResult(started.intent, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
		return screen.get();
	}

	private static int status(String strList) {
		MGListContainer container = new MGListContainer();
		container.load();
		// Looks the order up by its list name and returns its upload status; the container is
		// closed so later loads read the saved file.
		int iStatus = container.getListStatus(container.getIndexByListname(0, strList));
		container.close();
		return iStatus;
	}

	private static String order(MobileOrder mo, String strItem) {
		// Scans the item, then sets its quantity to 12. The list name is read before sendOrder so
		// it names the order being sent.
		mo.onScan(strItem);
		MobileOrderTest.editLine(mo, "12");
		String strList = mo.m_Grid.getCurrentListname();
		mo.sendOrder();
		return strList;
	}

	@Test
	public void uploadsSavedOrdersOneAfterAnotherAndBlocksARefusedOne() throws Exception {
		// A wrong password makes the server refuse the first order, which is marked as failed and
		// not retried yet.
		signIn("wrong");
		MobileOrder mo = MobileOrderTest.start();
		String strFirst = order(mo, "A100");
		waitFor(() -> alertSays("Error: Invalid user name or password"));
		assertEquals(MGBasicList.STATUS_FAIL, status(strFirst));

		signIn("secret");
		// With the right password, sending the second order also sends the failed first one, so
		// both end up uploaded.
		String strSecond = order(mo, "B200");
		waitFor(() -> "All orders uploaded".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(MGBasicList.STATUS_UPLOADED, status(strFirst));
		assertEquals(MGBasicList.STATUS_UPLOADED, status(strSecond));
		String strSent = read("uploads/joe/" + strFirst + ".0.txt");
		// 12 × 1.50 gives the total 18.00. The row keeps the stored price as 1.5, while the total
		// is written with two decimals.
		assertTrue(strSent, strSent.contains("OrderTotal: 18.00\n") && strSent.contains("row\tA100\t12\t1.5\n"));
		// The column labels come from the profile's report columns and the footer row from its
		// order footers.
		assertTrue(strSent, strSent.contains("columns\tItem\tQuantity\tPrice\n") && strSent.contains("row\tTotal\t18.00\n"));
		assertTrue(read("uploads/joe/" + strSecond + ".0.txt").contains("row\tB200\t12\t"));
		assertEquals(1, prefs().getInt("upload_seq", 0));
	}

	/**
	 * Returns the profile JSON without its closing brace, so callers can add fields before closing
	 * it.
	 */
	private static String profile(String strName, String strPlatform) {
		return "{\"name\":\"" + strName + "\",\"platform\":\"" + strPlatform + "\",\"apiVersion\":\"1\",\"description\":\"" + strName
				+ " route\",\"application\":\"MobileOrder\",\"active\":\"true\"";
	}

	@Test
	public void downloadsTheChosenProfileAndPassesOnARefusedLogin() throws Throwable {
		write("profiles/shop.json", profile("Shop", "Android") + "}");
		write("profiles/tablet.json", profile("Tablet", "iOS") + "}");
		write("profiles/van.json", profile("Van", "android") + "}");
		MobileOrder mo = MobileOrderTest.start();
		shadowOf(mo).clickMenuItem(R.id.menu_profile);
		run(mo, () -> {
			// Waits past the progress dialog for the chooser that lists the server's profiles.
			waitFor(() -> dialog() != null && dialog().isShowing() && !(dialog() instanceof ProgressDialog));
			// Tablet is left out for its iOS platform, while Van's lower-case "android" is still
			// listed.
			assertArrayEquals(new CharSequence[] {"Shop", "Van"}, shadowOf(dialog()).getItems());
			shadowOf(dialog()).clickOnItem(1);
			click(DialogInterface.BUTTON_POSITIVE);
		});
		assertEquals("Van", MobileOrder.getMospProfile().getName());
		String strSaved = new String(Files.readAllBytes(new File(MobileOrderApp.DB_PATH, "MobileOrder.mosp").toPath()), "UTF-8");
		// The saved file holds only the chosen profile.
		assertTrue(strSaved, strSaved.contains("Van route") && !strSaved.contains("Shop"));

		signIn("wrong");
		shadowOf(mo).clickMenuItem(R.id.menu_profile);
		Activity screen = run(mo, null);
		// With a refused login the screen finishes with result false and the active profile stays
		// Van.
		assertFalse(shadowOf(screen).getResultIntent().getBooleanExtra("result", true));
		assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
		assertEquals("Van", MobileOrder.getMospProfile().getName());

		// a name with an escaped character, which the parser hands over in several chunks
		signIn("secret");
		write("profiles/fish.json", profile("Fish & Chips", "Android") + "}");
		shadowOf(mo).clickMenuItem(R.id.menu_profile);
		run(mo, () -> {
			waitFor(() -> dialog() != null && dialog().isShowing() && !(dialog() instanceof ProgressDialog));
			// The names are listed in sorted order, so the new profile comes first at index 0.
			assertArrayEquals(new CharSequence[] {"Fish & Chips", "Shop", "Van"}, shadowOf(dialog()).getItems());
			shadowOf(dialog()).clickOnItem(0);
			click(DialogInterface.BUTTON_POSITIVE);
		});
		assertEquals("Fish & Chips", MobileOrder.getMospProfile().getName());
	}

	private static void runDatabaseLoop(MobileOrder mo) throws Throwable {
		// The database job opens its screens one after another; each is run to its end until none
		// is waiting.
		while (shadowOf(mo).peekNextStartedActivityForResult() != null)
			run(mo, null);
	}

	/**
	 * Counts rows of items.sql's main table matching strCondition; null counts all rows.
	 */
	private static int items(String strCondition) {
		SQLiteHelper items = new SQLiteHelper(MobileOrderApp.DB_PATH + "/items.sql", false);
		int iRows = items.select("main", "*", strCondition, false).size();
		items.closeDB();
		return iRows;
	}

	@Test
	public void downloadsUnpacksMergesAndAcknowledgesDatabases() throws Throwable {
		File zip = new File(root, "databases/full/extra.zip");
		zip.getParentFile().mkdirs();
		// A full download: the archive's files are unpacked into DB_PATH.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("extra.txt"));
			out.write("extra".getBytes());
		}
		File changes = new File(root, "databases/changes/items.sql");
		changes.getParentFile().mkdirs();
		SQLiteHelper db = new SQLiteHelper(changes.getPath(), true);
		db.execute("CREATE TABLE main (N INTEGER PRIMARY KEY, prodno VARCHAR, upc VARCHAR, description VARCHAR, price VARCHAR, pack VARCHAR, pic VARCHAR)");
		// A change set adding one item with N = 4, to be merged into main.
		db.execute("INSERT INTO main (N, prodno, description, price, pack) VALUES (4, 'D400', 'Ink', '3.00', '1')");
		db.closeDB();
		MobileOrder mo = MobileOrderTest.start();
		shadowOf(mo).clickMenuItem(R.id.menu_databases);
		runDatabaseLoop(mo);
		assertEquals("extra", new String(Files.readAllBytes(new File(MobileOrderApp.DB_PATH, "extra.txt").toPath())));
		assertEquals(1, items("prodno='D400'"));
		// 3 sample rows plus the merged D400 make 4, and no temporary copy is left behind.
		assertEquals(4, items(null));
		assertFalse(new File(MobileOrderApp.DB_PATH, "items.sql.tmp").exists());

		shadowOf(mo).clickMenuItem(R.id.menu_databases);
		runDatabaseLoop(mo);
		// A second run finds nothing more to fetch.
		assertEquals("No files to update.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBrokenDownloadLeavesTheDatabaseAsItWas() throws Throwable {
		File changes = new File(root, "databases/changes/items.sql");
		changes.getParentFile().mkdirs();
		SQLiteHelper db = new SQLiteHelper(changes.getPath(), true);
		db.execute("CREATE TABLE main (N INTEGER PRIMARY KEY, prodno VARCHAR)");
		db.closeDB();
		MobileOrder mo = MobileOrderTest.start();
		shadowOf(mo).clickMenuItem(R.id.menu_databases);
		// The first screen runs while the server is up; the rest run after it is stopped, so the
		// download breaks partway.
		run(mo, null);
		server.stop();
		runDatabaseLoop(mo);
		assertEquals("Can't connect to data server, please check network settings", ShadowToast.getTextOfLatestToast());
		// Still the 3 sample rows, and the temporary copy is removed.
		assertEquals(3, items(null));
		assertFalse(new File(MobileOrderApp.DB_PATH, "items.sql.tmp").exists());
	}

	@Test
	public void fetchesTheAccountSettingsAtTheStart() throws Exception {
		write("settings/joe.json", "{\"Enable database auto-update\":\"1\",\"Database auto-update time\":\"03:30\","
				+ "\"Each upload is one session\":\"1\",\"Only upload new roster scans\":\"0\"}");
		MobileOrderTest.start();
		waitFor(() -> "Account settings updated".equals(ShadowToast.getTextOfLatestToast()));
		// "1" and "0" become true and false, and the time is copied as text.
		assertTrue(prefs().getBoolean("ticket_auto_update", false));
		assertEquals("03:30", prefs().getString("ticket_auto_update_time", ""));
		assertTrue(prefs().getBoolean("ticket_each_upload_one_session", false));
		assertFalse(prefs().getBoolean("upload_new_rows", true));

		// a wrong password: the server's error leaves the settings as they are and is reported
		signIn("wrong");
		StringBuffer log = new StringBuffer();
		// Logged lines are captured to see when the settings task has finished; the hook is
		// removed straight after.
		MobileOrderApp.gLogger.setiLogger(data -> log.append(new String(data)));
		MobileOrderTest.start();
		waitFor(() -> log.indexOf("GetSettingsTask - onPostExecute") >= 0);
		MobileOrderApp.gLogger.setiLogger(null);
		// Still true from the first start: the refused request changed nothing.
		assertTrue(prefs().getBoolean("ticket_auto_update", false));
		assertEquals("Account settings not received", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadsADatabaseFileOnceTheServerIsBack() throws Throwable {
		File customers = new File(MobileOrderApp.DB_PATH, "customers.sql");
		byte[] content = Files.readAllBytes(customers.toPath());
		MobileOrder mo = MobileOrderTest.start();
		// While this file exists the server answers with its maintenance notice, and the local
		// file is kept.
		write("maintenance", "");
		shadowOf(mo).clickMenuItem(R.id.menu_upload_db);
		Activity screen = run(mo, null);
		assertEquals("Notice: Server is in maintenance. Please try later", shadowOf(screen).getResultIntent().getStringExtra("msg"));
		assertTrue(customers.exists());

		new File(root, "maintenance").delete();
		shadowOf(mo).clickMenuItem(R.id.menu_upload_db);
		screen = run(mo, null);
		assertTrue(ShadowToast.showedToast("Database uploaded successfully"));
		assertArrayEquals(content, Files.readAllBytes(new File(root, "uploads/joe/customers.sql").toPath()));
		// After a successful upload the server holds the same bytes and the local file is gone.
		assertFalse(customers.exists());
	}

	@Test
	public void sendsTheLogFromSettingsAndACrashReportWithItsPassword() throws Throwable {
		MobileOrder mo = MobileOrderTest.start();
		shadowOf(mo).clickMenuItem(R.id.menu_settings);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(mo).getNextStartedActivityForResult().intent).setup().get();
		settings.findViewById(R.id.btn_upload_log).performClick();
		((EditText) dialog().findViewById(R.id.editLogPassword)).setText("logpw");
		click(DialogInterface.BUTTON_POSITIVE);
		run(settings, null);
		assertEquals("Log uploaded successfully", ShadowToast.getTextOfLatestToast());
		File[] sent = new File(root, "uploads/Log").listFiles();
		assertEquals(1, sent.length);
		try (ZipFile zip = new ZipFile(sent[0])) {
			// The uploaded archive holds the current log file under its own name.
			assertNotNull(zip.getEntry(new File(MobileOrderApp.gLogger.getFilename()).getName()));
		}

		Intent crash = new Intent(mo, ForceCloseActivity.class).putExtra("deviceid", "D1").putExtra("logname", MobileOrderApp.gLogger.getFilename());
		ForceCloseActivity report = Robolectric.buildActivity(ForceCloseActivity.class, crash).setup().get();
		report.findViewById(R.id.buttonYes).performClick();
		((EditText) shadowOf(dialog()).getView()).setText("guess");
		click(DialogInterface.BUTTON_POSITIVE);
		Activity screen = run(report, null);
		assertEquals("Notice: Invalid log account", shadowOf(screen).getResultIntent().getStringExtra("msg"));
		assertTrue(new File(screen.getIntent().getStringExtra("file_name")).exists());
	}

	@Test
	public void downloadsItemImagesAndUploadsTheMissedOnesAsAList() throws Throwable {
		SQLiteHelper items = new SQLiteHelper(MobileOrderApp.DB_PATH + "/items.sql", false);
		// Only A100's full-text row gets a full address; main keeps the plain file name.
		items.execute("UPDATE mainFTS SET pic='https://images.example/pics/a100.png' WHERE prodno='A100'");
		items.closeDB();
		// a profile whose report takes the missed-files column of the list
		Files.write(new File(MobileOrderApp.DB_PATH, "MobileOrder.mosp").toPath(), new org.json.JSONArray().put(profile("Pictures", "Android")
				+ ",\"report columns\":[{\"value\":\"File\"}],\"grid columns\":[{\"value\":\"File\",\"label\":\"Files not found on server during image download\"}]}").toString().getBytes());
		write("images/pics/a100.png", "A");
		// c300.png is left off the server, so exactly one image is missed.
		write("images/pics/b200.png", "B");
		MobileOrder mo = MobileOrderTest.start();
		shadowOf(mo).clickMenuItem(R.id.menu_images);
		waitFor(() -> alertSays("Not found: 1"));
		assertTrue(HashImageTool.isFilePresent("a100.png") && HashImageTool.isFilePresent("b200.png"));
		assertFalse(HashImageTool.isFilePresent("c300.png"));

		// The neutral button of the result alert opens the list of missed images.
		click(DialogInterface.BUTTON_NEUTRAL);
		MissedImagesActivity missed = Robolectric.buildActivity(MissedImagesActivity.class, started(mo, MissedImagesActivity.class)).setup().get();
		missed.findViewById(R.id.button1).performClick();
		File uploads = new File(root, "uploads/joe");
		// Waits until the list's single file has arrived.
		waitFor(() -> uploads.list() != null && uploads.list().length == 1);
		String strSent = read("uploads/joe/" + uploads.list()[0]);
		// The c300 row carries the same folder as A100's full address, though its own column holds
		// only a file name, and the list has no order total.
		assertTrue(strSent, strSent.contains("\nrow\thttps://images.example/pics/c300.png\n") && !strSent.contains("OrderTotal"));
	}
}
