/*
 * Exercises the secondary screens that the main ordering screen opens, each built from the intent
 * the main screen queued. Each screen's result is handed back through receiveResult. The screens
 * covered are the order manager (filter, bulk removal, delete, upload, reopen), removal of old
 * uploaded orders at start, the extras menu, customer picking and editing with distance filters,
 * the line editor tabs, adding an unknown item, item search and catalog browsing, and scripted
 * header steps. Every test installs sample data first. Saved order state is checked by reading a
 * fresh MGListContainer from storage.
 */
package com.garrobex.mobileorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest {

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
	 * Context menu handlers read the row from the item's menu info. The override supplies an
	 * AdapterContextMenuInfo for row iPos (no target view, id equal to the position), as a long
	 * press on that row would.
	 */
	static RoboMenuItem contextItem(int iId, final int iPos) {
		return new RoboMenuItem(iId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, iPos, iPos);
			}
		};
	}

	/**
	 * Confirms the newest alert dialog, then idles so the work its positive button posts runs
	 * before the test goes on.
	 */
	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens, loads and closes its own container, so it sees what is saved now rather than a copy
	 * loaded earlier. Returns -1 when no order has that name.
	 */
	static int indexOf(String strName) {
		MGListContainer container = new MGListContainer();
		container.load();
		int iPos = container.getIndexByListname(0, strName);
		container.close();
		return iPos;
	}

	/**
	 * Adapter position of the order with that name, or -1 if the list (possibly filtered) does not
	 * show it.
	 */
	static int positionOf(ListView list, String strName) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((MGBasicList) list.getAdapter().getItem(i)).getListName().contentEquals(strName))
				return i;
		return -1;
	}

	@Test
	public void orderManagerListsFiltersDeletesUploadsAndEditsSavedOrders() throws Exception {
		SampleData.install();
		MobileOrder mo = MobileOrderTest.start();
		mo.onScan("A100");
		MobileOrderTest.editLine(mo, null);
		String strOrder = mo.m_Grid.getCurrentListname();
		MGListContainer container = new MGListContainer();
		container.load();
		// Adds three saved orders besides the current one: two uploaded for one customer, and one
		// not uploaded for another customer.
		container.addGrid("SENT_1", "Corner Shop", "10", MGBasicList.STATUS_UPLOADED, 1);
		container.addGrid("SENT_2", "Corner Shop", "20", MGBasicList.STATUS_UPLOADED, 2);
		container.addGrid("OTHER", "Main Street Store", "5", MGBasicList.STATUS_NOTUPLOADED, 1);
		container.close();

		shadowOf(mo).clickMenuItem(R.id.menu_orders);
		Intent intent = shadowOf(mo).getNextStartedActivity();
		GridManagerActivity manager = Robolectric.buildActivity(GridManagerActivity.class, intent).setup().get();
		ListView list = manager.findViewById(R.id.list_view);
		// Four rows: the current order plus the three added above.
		assertEquals(4, list.getAdapter().getCount());
		// The filter matches "SENT_2" regardless of case and leaves one row.
		list.setFilterText("sent_2");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		// Removing uploaded orders from that one row removes every uploaded order, SENT_1
		// included, but keeps OTHER.
		manager.onContextItemSelected(contextItem(R.id.remove_uploaded, 0));
		yes();
		assertEquals(-1, indexOf("SENT_2"));
		assertEquals(-1, indexOf("SENT_1"));
		assertTrue(indexOf("OTHER") >= 0);
		list.clearTextFilter();
		shadowOf(Looper.getMainLooper()).idle();
		// With the filter cleared, the current order and OTHER remain.
		assertEquals(2, list.getAdapter().getCount());

		android.view.View row = list.getAdapter().getView(positionOf(list, "OTHER"), null, list);
		assertEquals("Company unknown", ((android.widget.TextView) row.findViewById(R.id.company)).getText().toString());
		// Deleting an order drops its entry and removes its .ser file from the database folder.
		manager.onContextItemSelected(contextItem(R.id.delete, positionOf(list, "OTHER")));
		yes();
		assertEquals(-1, indexOf("OTHER"));
		assertFalse(new File(MobileOrderApp.DB_PATH, "OTHER.ser").exists());
		int iOrder = positionOf(list, strOrder);
		// Upload now puts the order into STATUS_WAITING, which the container reloaded from storage
		// shows.
		manager.onContextItemSelected(contextItem(R.id.upload_now, iOrder));
		shadowOf(Looper.getMainLooper()).idle();
		container.load();
		assertEquals(MGBasicList.STATUS_WAITING, container.getListStatus(container.getIndexByListname(0, strOrder)));
		container.close();

		// Switches the main screen to a new order, so the edit below has to bring the old one
		// back.
		mo.startNewOrder();
		assertNotEquals(strOrder, mo.m_Grid.getCurrentListname());
		manager.onContextItemSelected(contextItem(R.id.edit, iOrder));
		// Hands the manager's result to the main screen as the reply to its order-list request.
		// The main screen then reopens the chosen order with its lines.
		shadowOf(mo).receiveResult(intent, Activity.RESULT_OK, shadowOf(manager).getResultIntent());
		assertEquals(strOrder, mo.m_Grid.getCurrentListname());
		assertEquals("A100", mo.m_Grid.getText(0, 1));
	}

	@Test
	public void uploadedOrdersOlderThanTheChosenPeriodAreRemovedAtStart() throws Exception {
		SampleData.install();
		MobileOrderTest.start();
		MGListContainer container = new MGListContainer();
		container.load();
		for (String strName : new String[]{"OLD", "RECENT"}) {
			// Creates an empty database file for each order, so there is a file whose age can be
			// set and whose removal can be checked.
			new SQLiteHelper(MobileOrderApp.DB_PATH + "/" + strName + ".sql", true).closeDB();
			container.addGrid(strName, "", "", MGBasicList.STATUS_UPLOADED, 1);
		}
		container.close();
		// Backdates OLD by 2 × 24 × 3600 × 1000 = 172,800,000 ms, two days; RECENT keeps its
		// current time.
		new File(MobileOrderApp.DB_PATH, "OLD.sql").setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		// Turns on removal with the first listed period. The assertions expect a two-day-old order
		// to fall outside it and a new one to stay within it.
		MobileOrderApp.instance.getSharedPreferences(MobileOrder.MGPREFS, 0).edit()
			.putBoolean("remove_old_grids", true).putString("remove_old_grids_period", MobileOrder.REMOVE_PERIOD_LIST[0]).commit();

		// The cleanup runs when the main screen starts, so a second start is needed after the
		// settings change.
		MobileOrderTest.start();
		container.load();
		assertEquals(-1, container.getIndexByListname(0, "OLD"));
		assertTrue(container.getIndexByListname(0, "RECENT") >= 0);
		assertFalse(new File(MobileOrderApp.DB_PATH, "OLD.sql").exists());
		container.close();
	}

	@Test
	public void eachExtrasChoiceDoesItsJobInTheMainScreen() throws Exception {
		SampleData.install();
		MobileOrder mo = MobileOrderTest.start();
		String strFirst = mo.m_Grid.getCurrentListname();
		// The two arrays are read in parallel: the screen each extras button should lead to, and
		// null where the main screen starts nothing. New order only switches the current order,
		// and exit finishes the main screen.
		int[] buttons = {R.id.btnRegister, R.id.btnGridManager, R.id.btnShowCustomers, R.id.btnViewWebsite, R.id.btnNewGrid, R.id.btnExit};
		Class<?>[] started = {RegisterActivity.class, GridManagerActivity.class, SelectCustomerActivity.class, BrowserActivity.class, null, null};
		for (int i = 0; i < buttons.length; i++) {
			shadowOf(mo).clickMenuItem(R.id.menu_extras);
			Intent intent = shadowOf(mo).getNextStartedActivity();
			ExtrasActivity extras = Robolectric.buildActivity(ExtrasActivity.class, intent).setup().get();
			extras.findViewById(buttons[i]).performClick();
			// Passes the extras screen's result code and data back to the main screen, which
			// decides what to open.
			shadowOf(mo).receiveResult(intent, shadowOf(extras).getResultCode(), shadowOf(extras).getResultIntent());
			Intent next = shadowOf(mo).getNextStartedActivity();
			assertEquals(started[i] == null ? null : started[i].getName(), next == null ? null : next.getComponent().getClassName());
		}
		assertNotEquals(strFirst, mo.m_Grid.getCurrentListname());
		assertTrue(mo.isFinishing());
	}

	/**
	 * A customer-pick header step that stores the choice in "cust". It lists the customer id, city
	 * and state under each name, reading them from the named database fields.
	 */
	static final String PICK_CUSTOMER = "{\"UI\":\"PICK-CUSTOMER\",\"params\":[{\"name\":\"variable\",\"value\":\"cust\"},"
			+ "{\"name\":\"show_below_customer\",\"value\":\"CID, City, State\"},{\"name\":\"db_cid_field\",\"value\":\"custno\"},"
			+ "{\"name\":\"db_city_field\",\"value\":\"City\"},{\"name\":\"db_state_field\",\"value\":\"State\"}]}";

	@Test
	public void aCustomerPickedNearbyFillsTheOrderHeader() throws Exception {
		SampleData.install(false, "", PICK_CUSTOMER);
		// Fine location permission, an enabled GPS provider and a last-known fix let the nearby
		// filter measure distances.
		shadowOf(MobileOrderApp.instance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) MobileOrderApp.instance.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(34.05);
		here.setLongitude(-118.25);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		MobileOrder mo = MobileOrderTest.start();
		// The order stays unnamed until the header step has a customer.
		assertEquals("", mo.m_Grid.getCurrentListname());
		Intent intent = shadowOf(mo).getNextStartedActivity();
		SelectCustomerActivity select = Robolectric.buildActivity(SelectCustomerActivity.class, intent).setup().get();
		ListView list = select.findViewById(R.id.list_view);
		assertEquals(2, list.getAdapter().getCount());
		select.findViewById(R.id.radioShowNearby).performClick();
		// Nearby narrows the two customers to one.
		assertEquals(1, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		// The line under the name joins the id, city and state fields, as show_below_customer
		// lists them.
		assertEquals("C-002,Los Angeles,CA", ((android.widget.TextView) row.findViewById(R.id.distance)).getText().toString());
		list.performItemClick(row, 0, 0);
		// The picked customer goes back to the main screen. It names the order and fills the
		// customer name, the customer id and the step's own variable.
		shadowOf(mo).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertNotEquals("", mo.m_Grid.getCurrentListname());
		MGListContainer container = new MGListContainer();
		container.load();
		int iPos = container.getIndexByListname(0, mo.m_Grid.getCurrentListname());
		assertEquals("Main Street Store", container.getVarString(iPos, MGListContainer.VAR_CUSTOMER_NAME));
		assertEquals("C-002", container.getVarString(iPos, MGListContainer.VAR_CUSTOMER_ID));
		assertEquals("Main Street Store", container.getVarString(iPos, "cust"));
		container.close();
	}

	@Test
	public void customersAreViewedAddedAndFilteredByRadius() throws Exception {
		SampleData.install();
		MobileOrder mo = MobileOrderTest.start();
		LocationManager lm = (LocationManager) MobileOrderApp.instance.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(34.05);
		here.setLongitude(-118.25);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// Delivering EXTRAS_SHOW_CUSTOMERS as the result of an extras request has the main screen
		// open the customer list.
		mo.startActivityForResult(new Intent(mo, ExtrasActivity.class), 110);
		shadowOf(mo).receiveResult(shadowOf(mo).getNextStartedActivity(), ExtrasActivity.EXTRAS_SHOW_CUSTOMERS, null);
		org.robolectric.android.controller.ActivityController<SelectCustomerActivity> controller =
				Robolectric.buildActivity(SelectCustomerActivity.class, shadowOf(mo).getNextStartedActivity()).setup();
		SelectCustomerActivity select = controller.get();
		ListView list = select.findViewById(R.id.list_view);
		// A click on a customer opens its info screen with the customer name in the intent.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent info = shadowOf(select).getNextStartedActivity();
		assertEquals("Corner Shop", info.getStringExtra("com.garrobex.mobileorder.customer_name"));
		CustomerInfoActivity view = Robolectric.buildActivity(CustomerInfoActivity.class, info).setup().get();
		// Field 2 of the info screen holds the customer id.
		assertEquals("C-001", fieldValue(view, 2).getText().toString());

		select.findViewById(R.id.btnAdd).performClick();
		Intent add = shadowOf(select).getNextStartedActivity();
		CustomerInfoActivity added = Robolectric.buildActivity(CustomerInfoActivity.class, add).setup().get();
		// Field 0 is skipped (the null); fields 1 to 4 receive the name, id, latitude and
		// longitude of the new customer.
		String[] values = {null, "Beach Kiosk", "C-003", "34.051", "-118.251"};
		for (int i = 1; i < values.length; i++)
			fieldValue(added, i).setText(values[i]);
		added.findViewById(R.id.btnDone).performClick();
		// Android delivers the result while the list is paused, before onResume
		controller.pause();
		shadowOf(select).receiveResult(add, Activity.RESULT_OK, null);
		assertEquals(3, list.getAdapter().getCount());
		controller.resume();
		((android.widget.EditText) select.findViewById(R.id.editFind)).setText("kiosk");
		assertEquals(1, list.getAdapter().getCount());
		((android.widget.EditText) select.findViewById(R.id.editFind)).setText("");

		// Nearby shows two customers, the new kiosk included, which lies about 140 m from the fix.
		select.findViewById(R.id.radioShowNearby).performClick();
		assertEquals(2, list.getAdapter().getCount());
		// The first press opens the radius settings and the second applies them. With the new
		// radius only Beach Kiosk remains, and its row item is its name.
		select.findViewById(R.id.btnPref).performClick();
		((android.widget.EditText) select.findViewById(R.id.editRadious)).setText("500");
		((android.widget.Spinner) select.findViewById(R.id.spnRadius)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		select.findViewById(R.id.btnPref).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Beach Kiosk", list.getAdapter().getItem(0));
	}

	/**
	 * Builds the adapter's view for row iField of the screen's field list and returns the EditText
	 * that holds the value.
	 */
	static android.widget.EditText fieldValue(Activity activity, int iField) {
		ListView fields = activity.findViewById(R.id.list_view);
		return fields.getAdapter().getView(iField, null, fields).findViewById(R.id.value);
	}

	/**
	 * View of the editor tab whose fragment is of the given class, or null if none is attached.
	 */
	static android.view.View tab(ItemControllerActivity editor, Class<?> tab) {
		for (androidx.fragment.app.Fragment f : editor.getSupportFragmentManager().getFragments())
			if (tab.isInstance(f))
				return f.getView();
		return null;
	}

	@Test
	public void lineEditorTabsSetPriceDiscountAndCommentsAndShowTheItemWithItsPicture() throws Exception {
		SampleData.install();
		MobileOrder mo = MobileOrderTest.start();
		// An empty file at the path the image tool gives for "b200.png" is enough for the editor
		// to find and report a picture for B200.
		String strPicture = HashImageTool.getOutputFolderForFile("b200.png") + "b200.png";
		new File(strPicture).createNewFile();
		mo.onScan("B200");
		ItemControllerActivity editor = Robolectric.buildActivity(ItemControllerActivity.class, shadowOf(mo).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(strPicture, editor.getStrImageFilePath());
		ListView info = tab(editor, com.garrobex.mobileorder.fragments.ItemInfoFragment.class).findViewById(R.id.listView);
		assertEquals("6 columns and the picture", 7, info.getAdapter().getCount());
		// The last info row shows the value 1.
		assertEquals("1", ((android.widget.EditText) info.getAdapter().getView(6, null, info).findViewById(R.id.value)).getText().toString());

		assertEquals("Total:12.0", ((android.widget.TextView) tab(editor, com.garrobex.mobileorder.fragments.QuantityFragment.class).findViewById(R.id.txtTotal)).getText().toString());
		android.view.View price = tab(editor, com.garrobex.mobileorder.fragments.PriceFragment.class);
		// The long press comes before the price keys 1 and 0, which set a price of 10.
		price.findViewById(R.id.txtEnterQuantity).performLongClick();
		price.findViewById(R.id.button_1).performClick();
		price.findViewById(R.id.button_0).performClick();
		android.view.View discount = tab(editor, com.garrobex.mobileorder.fragments.DiscountFragment.class);
		discount.findViewById(R.id.button_1).performClick();
		discount.findViewById(R.id.button_0).performClick();
		// Keys 1 and 0 give a 10 % discount, and the 5 is dropped. 10 less 10 % is 9.0, the price
		// the row then holds.
		discount.findViewById(R.id.button_5).performClick(); // 105 %: a key that passes 100 is ignored
		((android.widget.EditText) tab(editor, com.garrobex.mobileorder.fragments.CommentsFragment.class).findViewById(R.id.editText1)).setText("gift wrap");
		editor.findViewById(R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("B200", mo.m_Grid.getText(0, 1));
		assertEquals("9.0", mo.m_Grid.getText(0, 4));
		assertEquals("gift wrap", mo.m_Grid.getText(0, 5));
		mo.onScan("B200");
		// Rescanning B200 hands the stored 9.0 back to the editor as its price.
		assertEquals("9.0", shadowOf(mo).getNextStartedActivity().getStringExtra("com.garrobex.mobileorder.price"));
	}

	@Test
	public void anUnknownItemIsAddedWithItsRequiredFieldsThenOrdered() throws Exception {
		SampleData.install();
		MobileOrder mo = MobileOrderTest.start();
		mo.onScan("0077777777777");
		// Confirms the offer to add the code that is not in the database, which opens the item
		// form.
		yes();
		ItemInfoActivity add = Robolectric.buildActivity(ItemInfoActivity.class, shadowOf(mo).getNextStartedActivity()).setup().get();
		fieldValue(add, 1).setText("D400");
		add.findViewById(R.id.btnDone).performClick();
		// Done refuses the form while a required field is blank and names the field.
		assertEquals("Required field is empty: pack", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Fills fields 3 to 6 in order; the 10 in field 6 is the pack the editor later receives.
		String[] values = {"Green folder", "", "3.20", "10"};
		for (int i = 0; i < values.length; i++)
			fieldValue(add, 3 + i).setText(values[i]);
		add.findViewById(R.id.btnDone).performClick();
		assertTrue(add.isFinishing());
		// The form's result reaches the main screen, which opens the line editor for the new item
		// with its code, description and pack.
		shadowOf(mo).receiveResult(new Intent(mo, ItemInfoActivity.class), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		Intent editor = shadowOf(mo).getNextStartedActivity();
		assertEquals("D400", editor.getStringExtra("com.garrobex.mobileorder.prodno"));
		assertEquals("Green folder", editor.getStringExtra("com.garrobex.mobileorder.description"));
		assertEquals("10", editor.getStringExtra("com.garrobex.mobileorder.pack"));
	}

	/** Started by MobileOrder's own call: the next activity it started, run to its result, which goes back to MobileOrder. */
	static Activity runToResult(MobileOrder mo, Intent intent, Activity activity) {
		// The activity's result code and data are handed back as the reply to the intent the main
		// screen started. Idling lets the main screen act on it, usually by starting the next
		// screen.
		shadowOf(mo).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void aTypedWordSuggestsItemsAndThePickedOneIsOrdered() throws Exception {
		SampleData.install();
		MobileOrder mo = MobileOrderTest.start();
		shadowOf(mo).clickMenuItem(R.id.menu_find);
		Intent intent = shadowOf(mo).getNextStartedActivity();
		SelectCatalogModeActivity mode = Robolectric.buildActivity(SelectCatalogModeActivity.class, intent).setup().get();
		mode.findViewById(R.id.btnBasic).performClick();
		runToResult(mo, intent, mode);
		intent = shadowOf(mo).getNextStartedActivity();
		org.robolectric.android.controller.ActivityController<FindItemActivity> find = Robolectric.buildActivity(FindItemActivity.class, intent).setup();

		android.net.Uri suggest = android.net.Uri.parse("content://" + DataProvider.AUTHORITY + "/" + android.app.SearchManager.SUGGEST_URI_PATH_QUERY);
		// Queries suggestions the way the search box does: the selection " ?" with the typed word
		// as its argument. The first row is the match and carries the item id used below.
		android.database.Cursor crs = mo.getContentResolver().query(suggest, null, " ?", new String[]{"stap"}, null);
		assertEquals("Red stapler", crs.getString(crs.getColumnIndex(android.app.SearchManager.SUGGEST_COLUMN_TEXT_1)));
		String strId = crs.getString(crs.getColumnIndex(android.app.SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
		crs.close();
		// A word that matches nothing gives a null cursor rather than an empty one.
		assertNull(mo.getContentResolver().query(suggest, null, " ?", new String[]{"zzz"}, null));

		// A suggestion pick arrives as a view intent for the item's content URI, and the result
		// opens the line editor for B200.
		find.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.withAppendedPath(DataProvider.CONTENT_URI, strId)));
		runToResult(mo, intent, find.get());
		assertEquals("B200", shadowOf(mo).getNextStartedActivity().getStringExtra("com.garrobex.mobileorder.prodno"));

		// a typed description submitted without picking a suggestion
		find = Robolectric.buildActivity(FindItemActivity.class, intent).setup();
		// A submitted search without a pick takes the item whose description matches "paper",
		// C300.
		find.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "paper"));
		runToResult(mo, intent, find.get());
		assertEquals("C300", shadowOf(mo).getNextStartedActivity().getStringExtra("com.garrobex.mobileorder.prodno"));
	}

	@Test
	public void theCatalogNarrowsByPrefixAndQuickFilterAndThePickedItemIsOrdered() throws Exception {
		SampleData.install();
		MobileOrder mo = MobileOrderTest.start();
		((android.widget.EditText) mo.findViewById(R.id.editItem)).setText("C");
		shadowOf(mo).clickMenuItem(R.id.menu_find);
		Intent intent = shadowOf(mo).getNextStartedActivity();
		SelectCatalogModeActivity mode = Robolectric.buildActivity(SelectCatalogModeActivity.class, intent).setup().get();
		mode.findViewById(R.id.btnBrowse).performClick();
		runToResult(mo, intent, mode);
		intent = shadowOf(mo).getNextStartedActivity();
		CatalogBrowseActivity catalog = Robolectric.buildActivity(CatalogBrowseActivity.class, intent).setup().get();
		ListView list = catalog.findViewById(R.id.list_view);
		assertEquals(1, list.getAdapter().getCount());
		((android.widget.EditText) catalog.findViewById(R.id.editFilter)).setText("paper box");
		assertEquals(1, list.getAdapter().getCount());
		((android.widget.EditText) catalog.findViewById(R.id.editFilter)).setText("paper pen");
		assertEquals(0, list.getAdapter().getCount());
		// Clearing the quick filter brings the item back, so the click on row 0 picks C300.
		catalog.findViewById(R.id.imageButtonClear).performClick();
		list.performItemClick(null, 0, 0);
		runToResult(mo, intent, catalog);
		assertEquals("C300", shadowOf(mo).getNextStartedActivity().getStringExtra("com.garrobex.mobileorder.prodno"));
	}

	/**
	 * Builds the start of one step in JSON from name/value pairs, without the closing brace, so
	 * callers can append "}" or a ",\"controls\":[...]}" part. For example, ui("EDIT", "variable",
	 * "po") gives {"UI":"EDIT","params":[{"name":"variable","value":"po"}]. An odd count of params
	 * throws ArrayIndexOutOfBoundsException.
	 */
	static String ui(String strName, String... params) {
		StringBuilder sb = new StringBuilder("{\"UI\":\"" + strName + "\",\"params\":[");
		for (int i = 0; i < params.length; i += 2)
			sb.append(i > 0 ? "," : "").append("{\"name\":\"").append(params[i]).append("\",\"value\":\"").append(params[i + 1]).append("\"}");
		return sb.append("]").toString();
	}

	@Test
	public void formShippingAndHeaderScreensFillTheOrderVariablesStepByStep() throws Exception {
		// A form step whose three controls each store into their own variable: an edit box, a pick
		// list of cities from the customer database, and a date with a default value.
		String strForm = ui("FORM") + ",\"controls\":[" + ui("EDIT", "message", "PO number", "variable", "po") + "},"
				+ ui("PICK-LIST", "title", "City", "db_name", "customers.sql", "db_table", "main", "db_desc_field", "City", "variable", "city") + "},"
				+ ui("PICK-DATE", "title", "Deliver on", "default_value", "2024-1-2", "variable", "deliver") + "}]}";
		// Looks up the chosen customer by custno and offers its name, city and state as shipping
		// fields stored in "shipto".
		String strShipping = ui("ENTER-SHIPPING-INFO", "title", "Ship to", "db_name", "customers.sql", "db_table", "main",
				"db_lookup_field", "custno", "db_get_fields", "customer_name,City,State", "variable", "shipto") + "}";
		// Three header steps run in order: combined customer pick, form, then shipping.
		SampleData.install(false, "", ui("PICK-COMBINED", "variable", "cust") + "}," + strForm + "," + strShipping);
		MobileOrder mo = MobileOrderTest.start();
		Intent intent = shadowOf(mo).getNextStartedActivity();
		assertEquals(SelectCustomerActivity.class.getName(), intent.getComponent().getClassName());
		SelectCustomerActivity select = Robolectric.buildActivity(SelectCustomerActivity.class, intent).setup().get();
		ListView customers = select.findViewById(R.id.list_view);
		customers.performItemClick(null, 0, 0);
		runToResult(mo, intent, select);

		intent = shadowOf(mo).getNextStartedActivity();
		FormUiActivity form = Robolectric.buildActivity(FormUiActivity.class, intent).setup().get();
		((android.widget.EditText) form.findViewById(R.id.linear_layout).findViewWithTag("po")).setText("PO-77");
		form.findViewById(R.id.done).performClick();
		runToResult(mo, intent, form);
		// The order stays unnamed while a header step is still open.
		assertEquals("", mo.m_Grid.getCurrentListname());

		intent = shadowOf(mo).getNextStartedActivity();
		// The shipping screen receives the looked-up fields of the customer picked first.
		assertEquals("Corner Shop", intent.getStringArrayExtra("shipping_info")[0]);
		org.robolectric.android.controller.ActivityController<ShippingInfoActivity> shipping = Robolectric.buildActivity(ShippingInfoActivity.class, intent).setup().visible();
		// Lets the list lay out its rows so getChildAt can reach the city field below.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		ListView fields = shipping.get().findViewById(R.id.list_view);
		((android.widget.EditText) fields.getChildAt(1).findViewById(R.id.value)).setText("Brooklyn");
		shipping.get().findViewById(R.id.btnDone).performClick();
		runToResult(mo, intent, shipping.get());

		String strOrder = mo.m_Grid.getCurrentListname();
		MGListContainer container = new MGListContainer();
		container.load();
		int iPos = container.getIndexByListname(0, strOrder);
		assertEquals("Corner Shop", container.getVarString(iPos, "cust"));
		assertEquals("PO-77", container.getVarString(iPos, "po"));
		assertEquals("New York", container.getVarString(iPos, "city"));
		assertEquals("2024-1-2", container.getVarString(iPos, "deliver"));
		// The shipping variable joins the fields with commas, showing the city as edited.
		assertEquals("Corner Shop,Brooklyn,NY", container.getVarString(iPos, "shipto"));
		container.close();

		shadowOf(mo).clickMenuItem(R.id.menu_header);
		intent = shadowOf(mo).getNextStartedActivity();
		// The header screen lists the order's variable names in this extra, so the row for "po" is
		// found by its index there.
		String[] straNames = intent.getStringArrayExtra("com.garrobex.mobileorder.header");
		HeaderInfoActivity header = Robolectric.buildActivity(HeaderInfoActivity.class, intent).setup().get();
		fieldValue(header, java.util.Arrays.asList(straNames).indexOf("po")).setText("PO-78");
		header.findViewById(R.id.btnDone).performClick();
		runToResult(mo, intent, header);
		container.load();
		// The edit is saved to the same order rather than starting a new one.
		assertEquals("PO-78", container.getVarString(container.getIndexByListname(0, strOrder), "po"));
		container.close();
	}
}
