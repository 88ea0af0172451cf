/*
 * Drives the main ordering screen under Robolectric against installed sample data. Lines are added
 * by typing or scanning, then confirmed in the line editor. The saved order is sent, and its saved
 * record and the order list are checked. Helpers chain the screens: start() creates the main
 * activity, scan() feeds data in through the device manager's callbacks, and editLine() runs the
 * line editor that the main screen started. The tests cover pack rounding, quantity lock, unknown
 * codes, header steps that name the order, and restarting the device manager.
 */
package com.garrobex.mobileorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.garrobex.mobileorder.fragments.QuantityFragment;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MobileOrderTest {

	// The host binds the services the manifest declares, as Android does, so the SDM that
	// MobileOrder starts gets its services.
	@BeforeClass
	public static void bindRealServices() {
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@AfterClass
	public static void bindNoServices() {
		System.clearProperty("robolectric.bindRealServices");
	}

	/**
	 * setup() runs the activity through create, start and resume. Idling the main looper then runs
	 * the work the activity posted, so its first screen and dialogs exist before the test acts.
	 */
	static MobileOrder start() {
		MobileOrder mo = Robolectric.buildActivity(MobileOrder.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return mo;
	}

	/** Opens the line editor MobileOrder started, keys in the quantity (null: keep it; "lock": lock or unlock it) and confirms with OK. */
	static ItemControllerActivity editLine(MobileOrder mo, String strKeys) {
		// Takes the intent the main screen queued most recently. The assertion fails if anything
		// other than the line editor was started.
		Intent intent = shadowOf(mo).getNextStartedActivity();
		assertEquals(ItemControllerActivity.class.getName(), intent.getComponent().getClassName());
		ItemControllerActivity editor = Robolectric.buildActivity(ItemControllerActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View quantity = null;
		// The editor's tabs are fragments, and the keypad buttons live in the QuantityFragment's
		// view.
		for (Fragment f : editor.getSupportFragmentManager().getFragments())
			if (f instanceof QuantityFragment)
				quantity = f.getView();
		if ("lock".equals(strKeys))
			quantity.findViewById(R.id.btnLock).performClick();
		// Each character maps to a view id named "button_" plus that character, with '.' mapped to
		// "button_dot". For example, "12" clicks button_1, then button_2.
		for (int i = 0; strKeys != null && !strKeys.equals("lock") && i < strKeys.length(); i++)
			quantity.findViewById(editor.getResources().getIdentifier("button_" + (strKeys.charAt(i) == '.' ? "dot" : strKeys.charAt(i)), "id", editor.getPackageName())).performClick();
		// button1 is the editor's OK. Idling afterwards delivers the result back to the main
		// screen, which adds or refuses the line.
		editor.findViewById(R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return editor;
	}

	/** A scan as the SDM hands it to the app's callbacks (text data from a connected scanner). */
	static void scan(MobileOrder mo, String strCode) throws Exception {
		// About 200 ms of sleeps and looper runs lets the device manager that the main screen
		// started finish binding, before any data is pushed through its callbacks.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Data goes in the way the device manager would deliver it, so the main screen's own scan
		// handling is what gets tested.
		CallbacksSender.getInstance().onReceiveData("00:11:22:33:44:55", 1, -1, 0, 0, strCode);
		// Waits up to 100 rounds of 20 ms (2 s) for the scan to start the line editor. It stops
		// early as soon as an activity start is queued.
		for (int i = 0; i < 100 && shadowOf(mo).peekNextStartedActivity() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void typedAndScannedItemsGoIntoTheOrderWhichIsSavedAndListed() throws Exception {
		SampleData.install();
		MobileOrder mo = start();
		((EditText) mo.findViewById(R.id.editItem)).setText("A100");
		mo.findViewById(R.id.btnAddItem).performClick();
		// Keys in quantity 12 for the typed code A100.
		editLine(mo, "12");
		// The scanned barcode resolves to B200 in the sample data, as the assertions below show.
		scan(mo, "0098765432109");
		// Keeping the offered quantity leaves the scanned line at 1.
		editLine(mo, null);
		assertEquals(2, mo.m_Grid.getRowCount());
		assertEquals("A100", mo.m_Grid.getText(0, 1));
		assertEquals("12", mo.m_Grid.getText(0, 3));
		assertEquals("B200", mo.m_Grid.getText(1, 1));
		assertEquals("1", mo.m_Grid.getText(1, 3));
		String strOrder = mo.m_Grid.getCurrentListname();

		// Sending marks the saved order STATUS_WAITING with two rows. A fresh container read from
		// storage confirms what was persisted.
		shadowOf(mo).clickMenuItem(R.id.menu_send);
		MGListContainer container = new MGListContainer();
		container.load();
		int iPos = container.getIndexByListname(0, strOrder);
		assertEquals(MGBasicList.STATUS_WAITING, container.getListStatus(iPos));
		assertEquals(2, container.getListRowNumber(iPos));
		assertEquals("30.00", container.getVarString(iPos, MGListContainer.VAR_ORDER_TOTAL));
		container.close();

		// The order manager lists the current order in its first row.
		shadowOf(mo).clickMenuItem(R.id.menu_orders);
		GridManagerActivity manager = Robolectric.buildActivity(GridManagerActivity.class, shadowOf(mo).getNextStartedActivity()).setup().get();
		ListView list = manager.findViewById(R.id.list_view);
		assertEquals(strOrder, ((MGBasicList) list.getAdapter().getItem(0)).getListName());
	}

	@Test
	public void quantityIsRoundedUpToThePackARescanAddsAPackAndALockedQuantityStays() throws Exception {
		SampleData.install();
		MobileOrder mo = start();
		// a quantity that is not a number is refused
		mo.onScan("C300");
		// "." alone is not a number, so OK adds no line.
		editLine(mo, ".");
		assertEquals(0, mo.m_Grid.getRowCount());
		mo.onScan("A100");
		// After 5 the first OK still adds no row. The second OK (button1 below) commits the
		// quantity rounded up to the pack: 5 becomes 6.
		ItemControllerActivity editor = editLine(mo, "5");
		assertEquals(0, mo.m_Grid.getRowCount());
		editor.findViewById(R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("6", mo.m_Grid.getText(0, 3));
		// A rescan of an item already in the order keeps one row and adds one pack: 6 + 6 = 12.
		mo.onScan("A100");
		editor = editLine(mo, null);
		assertEquals(1, mo.m_Grid.getRowCount());
		assertEquals("12", mo.m_Grid.getText(0, 3));

		// a locked quantity is the next item's quantity
		mo.onScan("C300");
		// Locks the quantity offered for C300, which goes in as 5. The next line (B200) then opens
		// with 5 as well.
		editor = editLine(mo, "lock");
		assertEquals("5", mo.m_Grid.getText(1, 3));
		mo.onScan("B200");
		editor = editLine(mo, null);
		assertEquals("5", mo.m_Grid.getText(2, 3));
		mo.onScan("B200");
		// Unlocks the quantity so the lock is not left on.
		editLine(mo, "lock");
	}

	@Test
	public void unknownItemCodeIsRefusedOrTakenNakedAsTheProfileSays() throws Exception {
		// The first argument decides whether codes missing from the database are accepted. With
		// false, the scan only shows an alert and starts no editor.
		SampleData.install(false, "", "");
		MobileOrder mo = start();
		mo.onScan("Z999");
		assertNull(shadowOf(mo).getNextStartedActivity());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("'Z999' is not in the database"));

		// With true, the same code is taken as given and ordered like a known item.
		SampleData.install(true, "", "");
		mo = start();
		mo.onScan("Z999");
		editLine(mo, "3");
		assertEquals("Z999", mo.m_Grid.getText(0, 1));
		assertEquals("3", mo.m_Grid.getText(0, 3));
	}

	@Test
	public void headerStepsRunInOrderAndNameTheOrder() throws Exception {
		// The header runs three steps in order: a text entry, a yes/no question, and a date pick.
		// The order name pattern "PO-ref" becomes "PO-R7" once the ref variable holds R7.
		SampleData.install(false, "PO-ref", "{\"UI\":\"EDIT\",\"params\":[{\"name\":\"message\",\"value\":\"Your reference\"},{\"name\":\"variable\",\"value\":\"ref\"}]},"
				+ "{\"UI\":\"DIALOG-YES-NO\",\"params\":[{\"name\":\"message\",\"value\":\"Urgent?\"},{\"name\":\"variable\",\"value\":\"urgent\"}]},"
				+ "{\"UI\":\"PICK-DATE\",\"params\":[{\"name\":\"title\",\"value\":\"Delivery\"},{\"name\":\"variable\",\"value\":\"delivery\"}]}");
		MobileOrder mo = start();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your reference", shadowOf(edit).getMessage().toString());
		mo.onScan("A100");
		// A scan before the header steps finish creates no order; the current list stays unnamed.
		assertEquals("", mo.m_Grid.getCurrentListname());
		((EditText) shadowOf(edit).getView()).setText("R7");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog yesNo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Urgent?", shadowOf(yesNo).getMessage().toString());
		yesNo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling the date step ends the header without a delivery date. The order is still
		// created and saved with the other two answers.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // no date
		shadowOf(Looper.getMainLooper()).idle();

		MGListContainer container = new MGListContainer();
		container.load();
		int iPos = container.getIndexByListname(0, mo.m_Grid.getCurrentListname());
		assertEquals("PO-R7", container.getVarString(iPos, MGListContainer.VAR_ORDER_NUM));
		assertEquals("yes", container.getVarString(iPos, "urgent"));
		container.close();
	}

	@Test
	public void aRecreatedMainScreenStartsTheDeviceManagerTheScannersUse() throws Exception {
		SampleData.install();
		// A full create-to-destroy cycle followed by a new start checks that the second main
		// screen still gets a device handler.
		Robolectric.buildActivity(MobileOrder.class).setup().pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		start();
		assertNotNull(SdmSingleton.getInstance().getDeviceHandler());
	}
}
