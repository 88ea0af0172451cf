/*
 * Lists the customers in a SQLite customer database and returns the chosen customer's row to the
 * calling activity, or opens a customer-info screen when selection is turned off. onCreate reads
 * intent extras and saved preferences, starts location updates, builds the list through
 * updateCustomerList, and wires the search box, radius panel and show-all/nearby radios to call it
 * again. updateCustomerList fills parallel per-customer arrays (name, Lat, Lon and optionally CID,
 * city, state) that FieldCustomerAdapter reads by row position, so all of them must keep the same
 * order and length. Location callbacks refresh m_lastLocation, which both the nearby filter and
 * the distance text use; onPause releases the database and location updates and onResume reopens
 * them.
 */
package com.garrobex.mobileorder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Registers itself both as the list's item-click listener and as the location listener for every
 * requestLocationUpdates call below.
 */
public class SelectCustomerActivity  extends AppCompatActivity implements OnItemClickListener,LocationListener
{
	ListView listView;
	SQLiteHelper sqlHelper = null;
	private Spinner	m_spnRadius = null;
	private	TextView	m_txtLat = null;
	private	TextView	m_txtLon = null;
	private EditText m_editFind = null;
	RadioButton	radioShowNearby = null;
	RadioButton	radioShowAll = null;
	private LocationManager m_locationManager = null;
	public Location	m_lastLocation = null;
	private String[] arraylistvalues = null;	// list of cusotomer names to show
	private String[] arrayLatvalues = null;		// list of lat per customer
	private String[] arrayLonvalues = null;		// list of lon per customer
	/**
	 * The CID, city and state arrays are only queried when the second row line is "CID, City,
	 * State"; the adapter tests each for null before reading it.
	 */
	private String[] arrayCidValues = null;
	private String[] arrayCityValues = null;
	private String[] arrayStateValues = null;
	
	/**
	 * Spinner entries, whose order gives the spinner positions; each name must match a branch of
	 * setDistanceKoeff.
	 */
	private String[] m_lstRadius = {"km","mi","m","yds"};
	private String m_strBestProvider = "";
    int iLatFieldPos = -1;
    int iLonFieldPos = -1;
	/**
	 * Radius in the user's chosen unit, loaded from preferences (default 100) and changed through
	 * the radius panel.
	 */
	int	m_iCustomerNearbyRadius = 0;
	/**
	 * The same radius converted to meters by setDistanceKoeff; updateCustomerList compares
	 * customer distances against it.
	 */
	double	m_iRadiusMeter = 0;
	/**
	 * Meters per one chosen unit; the adapter divides a distance in meters by it to show that
	 * distance in the chosen unit.
	 */
	double	m_iK = 1;
	/**
	 * Set from the GPS provider state in onCreate and from onStatusChanged; when false, no nearby
	 * filtering happens and rows show "GPS disabled".
	 */
	private boolean	m_bGPSActive = false;
	private boolean m_bAllowSelection = true;	// if false then click customer shows info about customer
												// otherwise select and quit
	private  ArrayList<String[]> strCustomerInfo = null;	// if user selects customer - its data saved here
	/**
	 * Last text typed into the search box, reused as the mask whenever the list is rebuilt after a
	 * radius, radio, location or info-screen change.
	 */
	private String m_strFind = null;											
	String m_strRadiusMetric = "km";
	String strCustomerDBFile = "";
	String m_strData = "";
	String m_strCustomerName = "";
	String m_strResultVar = "";
	/**
	 * "GPS" shows a distance under each name; any other value makes the adapter build the second
	 * line from the CID, city and state arrays.
	 */
	String m_strShowBelowCustomer = "GPS";
    /*
	 * Passed by calling activity column names of database
	 */
	String m_strDbCidField = "";
	String m_strDbStateField = "";
	String m_strDbCityField = "";
    String m_strGetField1 = "";

	/**
	 * Holds the adapter most recently set by updateCustomerList.
	 */
	FieldCustomerAdapter m_CustomerAdapter = null;


	/**
	 * Meters per mile and per yard, used by setDistanceKoeff.
	 */
	private static double MILE = 1609.344;
	private static double YARD = 0.9144;

	/* escape a value placed inside a double-quoted SQL string */
	private static String escapeSqlString(String strValue)
	{
		// Doubles each double quote so a value can sit inside the double-quoted SQL conditions
		// built below; for example a"b becomes a""b. A null value is returned as null.
		if(strValue == null)
			return null;
		return strValue.replace("\"", "\"\"");
	}

	/**
	 * Opens CustomerInfoActivity for a name, or with a null name from the add button, using
	 * request code 15, which onActivityResult matches to refresh the list.
	 */
	public void showCustomerInfo(String strCustomerName)
	{
		Intent islIntent = new Intent(getApplicationContext() ,CustomerInfoActivity.class);
		Bundle extras = new Bundle();

		extras.putString("com.garrobex.mobileorder.customer_name", strCustomerName);
		islIntent.putExtras(extras);
		startActivityForResult(islIntent, 15);
	}

	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Preferences must load first, because the empty-database check and setDistanceKoeff below
		// read the fields it sets.
		loadPreferences();	// load custemer DB name

		MobileOrderApp.gLogger.putt("SelectCustomerActivity.onCreate\n");

		MobileOrderApp.gLogger.putt("Customer database: %s\n",new Object[]{strCustomerDBFile});

		// Every early finish below reports RESULT_CANCELED unless a later setResult replaces it.
		setResult(RESULT_CANCELED);	// be default this sub activity was not success

		if(strCustomerDBFile.length() == 0) {
			MobileOrderApp.gLogger.putt("Customer database not selected\n");
			Toast.makeText(getApplicationContext(),
					"Customer database not selected!", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// Computes the meter radius from the loaded radius and unit before any list filtering
		// happens.
		setDistanceKoeff();

		Intent i = getIntent();
		m_strData = i.getStringExtra("com.garrobex.mobileorder.upc");
		m_strCustomerName = i.getStringExtra("com.garrobex.mobileorder.customer");
		m_strResultVar = i.getStringExtra("com.garrobex.mobileorder.result_var");
		// A missing extra keeps the field's starting value, true, so selection is on by default.
		m_bAllowSelection = i.getBooleanExtra("com.garrobex.mobileorder.allow_selection",m_bAllowSelection);
		m_strShowBelowCustomer = i.getStringExtra("com.garrobex.mobileorder.show_below_customer");
		if(m_strShowBelowCustomer == null)
			m_strShowBelowCustomer = "GPS";

		m_strDbCidField = i.getStringExtra("com.garrobex.mobileorder.db_cid_field");
		m_strDbStateField = i.getStringExtra("com.garrobex.mobileorder.db_state_field");
		m_strDbCityField = i.getStringExtra("com.garrobex.mobileorder.db_city_field");
		m_strGetField1 = i.getStringExtra("com.garrobex.mobileorder.get_field1");

		// customerinfo is only used by the quit-immediately path below.
		String[] customerinfo = i.getStringArrayExtra("com.garrobex.mobileorder.customer_info");
		boolean	bQuitImmediately = i.getBooleanExtra("com.garrobex.mobileorder.quit_immediately",false);

		setContentView(R.layout.select_customer);

		Toolbar toolbar =  findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);


		listView = findViewById(R.id.list_view);

		if(!m_bAllowSelection) {
			setTitle("Tap customer to see info");
		}

		// Returns the caller's own customer data, name, upc and result variable unchanged as
		// RESULT_OK, without opening the database or location services.
		if(bQuitImmediately) {

			Intent intent = new Intent();
			intent.putExtra("com.garrobex.mobileorder.customer_info", customerinfo);
			intent.putExtra("com.garrobex.mobileorder.customer", m_strCustomerName);
			intent.putExtra("com.garrobex.mobileorder.upc", m_strData);
			intent.putExtra("com.garrobex.mobileorder.result_var", m_strResultVar);
			MobileOrderApp.gLogger.putt("use old customer name: %s\n", new Object[]{m_strCustomerName});
			setResult(RESULT_OK, intent);
			finish();
			return;
		}

		m_bGPSActive = getGPSStatus();
		/*
		 * Init location services
		 */

		// Get LocationManager object from System Service LOCATION_SERVICE
		m_txtLat = (TextView) findViewById(R.id.txtLat);
		m_txtLon = (TextView) findViewById(R.id.txtLon);
		m_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Only logs each provider name; the result is not used otherwise.
		List<String> providers = m_locationManager.getAllProviders();
		for(Iterator<String>  it = providers.iterator();it.hasNext();) {

			MobileOrderApp.gLogger.putt("Provider: %s\n", new Object[]{it.next()});
		}

		// Create a criteria object to retrieve provider
		Criteria criteria = new Criteria();
		// Get the name of the best provider
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		m_strBestProvider = m_locationManager.getBestProvider(criteria, true);
		// Whatever getBestProvider returns, the GPS provider is the one used from here on.
		m_strBestProvider = LocationManager.GPS_PROVIDER;
		MobileOrderApp.gLogger.putt("Best provider is: %s\n",new Object[]{m_strBestProvider});

		try {
		m_lastLocation = m_locationManager.getLastKnownLocation(m_strBestProvider);
		if(m_lastLocation != null) {
			/* get last know location and use it first */
			MobileOrderApp.gLogger.putt("Last Lat: %f\n", m_lastLocation.getLatitude());
			MobileOrderApp.gLogger.putt("Last Lon: %f\n", m_lastLocation.getLongitude());
		}
		else {
			// When GPS has no cached fix, m_strBestProvider switches to the network provider,
			// which both the update request below and onResume then use.
			MobileOrderApp.gLogger.putt("Location not detected, try to use another provider\n");
			m_strBestProvider = LocationManager.NETWORK_PROVIDER;
			m_lastLocation = m_locationManager.getLastKnownLocation(m_strBestProvider);
		}
		}
		catch (SecurityException e) {
			MobileOrderApp.gLogger.putt("unable to get last location: %s\n", new Object[] {e.toString()});
		}
		showCurrentLocation();

		try {
			// A minimum time and distance of 0 deliver every fix to onLocationChanged; a failure
			// to register is only logged.
			m_locationManager.requestLocationUpdates(m_strBestProvider, 0, 0, this);
		}
		catch (RuntimeException e) {
			MobileOrderApp.gLogger.putt("unable to start location update ervice: %s\n", new Object[] {e.toString()});
		}
		listView.setOnItemClickListener(this);

		// The path is the app database folder plus the file name from preferences. The screen is
		// still built if opening fails; updateCustomerList then shows a toast and returns.
		sqlHelper = new SQLiteHelper(MobileOrderApp.DB_PATH + "/" + strCustomerDBFile, false);
		if(!sqlHelper.isOpened()) {
			Toast.makeText(getApplicationContext(),
					"Customer database not opened!", Toast.LENGTH_SHORT).show();
		}
		/***
		 *  Initialize radius choice
		 */
		m_spnRadius = (Spinner) findViewById(R.id.spnRadius);

		ArrayAdapter<String> adapterCustomerRadiusList = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, m_lstRadius);

		adapterCustomerRadiusList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spnRadius.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Takes the unit name at the chosen position and recomputes the conversion; the
				// setSelection call further down also fires this with the saved unit.
				if (m_spnRadius.getId() == parent.getId()) {
					m_strRadiusMetric = m_lstRadius[position];
					setDistanceKoeff();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		m_spnRadius.setAdapter(adapterCustomerRadiusList);
		// Preselects the unit loaded from preferences.
		m_spnRadius.setSelection(adapterCustomerRadiusList.getPosition(m_strRadiusMetric));

		/*
		 * Add OK button
		 */
		Button btnOK = (Button) findViewById(R.id.button_ok);
		// Hidden because tapping a row does the selection.
		btnOK.setVisibility(View.GONE);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				releaseResources();
				finish();
			}
		});
		/*
		 *  Add CANCEL button
		 */
		Button btnCancel = findViewById(R.id.button_cancel);
		if(!m_bAllowSelection)
			btnCancel.setText("Done");
		// Finishes with the RESULT_CANCELED set at the start, after stopping location updates and
		// closing the database.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			releaseResources();
			finish();
			}
		});

		/*
		 * Fill customer list
		 */
		updateCustomerList(null,true);

		final EditText editRadius = (EditText) findViewById(R.id.editRadious);
		editRadius.setInputType(InputType.TYPE_CLASS_NUMBER);
		editRadius.setImeOptions(EditorInfo.IME_ACTION_DONE);
		/*
		 * Add Info button
		 */
		ImageButton btnAdd = findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCustomerInfo(null);
			}
		});

		final ImageButton btnPref = findViewById(R.id.btnPref);
		// Toggles the radius panel. Hiding it commits the typed radius, saves preferences and
		// reapplies the nearby filter; showing it loads the current radius into the field and
		// opens the keyboard.
		btnPref.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayout01);
				if(ll.getVisibility() == View.VISIBLE) {
					String strRadius = editRadius.getText().toString();
					try {
						// Input that is not a whole number keeps the previous radius.
						m_iCustomerNearbyRadius = Integer.parseInt(strRadius);
					}
					catch (NumberFormatException e) { }
					setDistanceKoeff();
					ll.setVisibility(View.GONE);
					savePreferences();
					// The list is filtered again only when the nearby radio is checked and both
					// GPS and customer coordinates are present.
					if(m_bGPSActive == true && arrayLatvalues != null && arrayLonvalues != null) {
						if(radioShowNearby.isChecked()) {
							updateCustomerList(m_strFind,false);
						}
					}
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(editRadius.getWindowToken(), 0);
				}
				else {
					ll.setVisibility(View.VISIBLE);
					editRadius.setText(String.valueOf(m_iCustomerNearbyRadius));
					editRadius.requestFocus();
					editRadius.selectAll();
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(editRadius, InputMethodManager.SHOW_IMPLICIT);

				}
			}
		});

		m_editFind = (EditText) findViewById(R.id.editFind);
		// Each edit queries again with the typed text as a LIKE mask and shows all matches,
		// whatever radio is checked.
		m_editFind.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void afterTextChanged(Editable s) {
				m_strFind = s.toString();
				updateCustomerList(m_strFind,true);
			}
		});
		radioShowAll = (RadioButton) findViewById(R.id.radioShowAll);
		radioShowNearby = (RadioButton) findViewById(R.id.radioShowNearby);
		// The Lat and Lon arrays are non-null here only if the first query found those columns;
		// otherwise the GPS info, radius button and radios are hidden.
		if(arrayLatvalues != null && arrayLonvalues != null) {	// db contains GPS data
			radioShowAll.setVisibility(View.VISIBLE);
			radioShowNearby.setVisibility(View.VISIBLE);
			radioShowAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (m_bGPSActive == true && arrayLatvalues != null && arrayLonvalues != null) {
						updateCustomerList(m_strFind, true);
					}
				}
			});
			radioShowNearby.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (m_bGPSActive == true && arrayLatvalues != null && arrayLonvalues != null) {
						updateCustomerList(m_strFind, false);
					}
				}
			});
		}
		else {	// db don't contains any GPS data
			findViewById(R.id.layoutGPSInfo).setVisibility(View.GONE);
			btnPref.setVisibility(View.GONE);
			radioShowAll.setVisibility(View.GONE);
			radioShowNearby.setVisibility(View.GONE);
		}
	}


    /**
     * releaseResources may already have run from onPause; a second call only removes updates
     * again, because sqlHelper is null by then.
     */
    public void onDestroy() 
    {
    	MobileOrderApp.gLogger.putt("SelectCustomerActivity.onDestroy\n");
    	releaseResources();
		super.onDestroy();
	}
    
    /**
     * Called from onPause, onDestroy, the buttons and the home arrow. Setting sqlHelper to null is
     * what tells onResume and onActivityResult to reopen the database.
     */
    private void releaseResources()
    {
    	/*
    	 * Stop location services
    	 */
		if(m_locationManager != null)
			m_locationManager.removeUpdates(this);
    	/*
    	 * Close customer database
    	 */
		if(sqlHelper != null && sqlHelper.isOpened()) {
			MobileOrderApp.gLogger.putt("try to close DB.\n");
			sqlHelper.closeDB();
			MobileOrderApp.gLogger.putt("DB has been closed.\n");
			sqlHelper = null;
		}
	}
    
    /**
     * Reads the database file name (empty if none was chosen), the radius (default 100) and the
     * unit (default "km").
     */
    public void loadPreferences()
    {
    	SharedPreferences mySharedPrefs = getSharedPreferences(MobileOrder.MGPREFS, MODE_PRIVATE);
	
		strCustomerDBFile = mySharedPrefs.getString("MO_customer_db_file", "");
        m_iCustomerNearbyRadius = mySharedPrefs.getInt("customer_nearby_radius", 100);
        m_strRadiusMetric = mySharedPrefs.getString("customer_radius_metric", "km");
    }
   
    /**
     * Saves only the radius and unit; commit writes them synchronously.
     */
    public void savePreferences()
    {
    	SharedPreferences mySharedPrefs = getSharedPreferences(MobileOrder.MGPREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		
		editor.putInt("customer_nearby_radius", m_iCustomerNearbyRadius);
        editor.putString("customer_radius_metric", m_strRadiusMetric);
        editor.commit();
    }
    /* fill customer list
     * if bShowAll is false then only customers in circle near GPS coord
     * will be visible
     */

    private void updateCustomerList(String strCustomerMask,boolean bShowAll)
    {    	   
           
    	if(sqlHelper.isOpened() == false) {
    		MobileOrderApp.gLogger.putt("Customer database not opened\n");
    		Toast.makeText(getApplicationContext(),
					"Customer database not opened!", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	// The offsets are saved so the list can scroll back after the adapter is replaced.
    	int iScrollY = listView.getScrollY();
    	int iScrollX = listView.getScrollX();

    	String strSqlFind = null;
    			
    	// A null or empty mask gives no condition; for example "ab" gives customer_name like
    	// "%ab%".
    	if(strCustomerMask != null) {
 			if(strCustomerMask.length() > 0)
 				strSqlFind = "customer_name like \"%" +escapeSqlString(strCustomerMask)+"%\"";
    	}
    	// A null Lat or Lon result is treated below as the database having no GPS data.
    	arraylistvalues = sqlHelper.selectColumn("main","customer_name",strSqlFind,"ORDER BY customer_name");
    	arrayLatvalues = sqlHelper.selectColumn("main","Lat" ,strSqlFind,"ORDER BY customer_name");
    	arrayLonvalues = sqlHelper.selectColumn("main","Lon",strSqlFind,"ORDER BY customer_name");

    	if(m_strShowBelowCustomer.contentEquals("CID, City, State")) {
			arrayCidValues = sqlHelper.selectColumn("main",m_strDbCidField,strSqlFind,"ORDER BY customer_name");
			arrayCityValues = sqlHelper.selectColumn("main",m_strDbCityField,strSqlFind,"ORDER BY customer_name");
			arrayStateValues = sqlHelper.selectColumn("main",m_strDbStateField,strSqlFind,"ORDER BY customer_name");
		}

    	// No names gives an empty list, and the method returns before any GPS handling.
    	if(arraylistvalues == null) {	// DB not contains any customer yet
    		arraylistvalues = new String[0];
    		listView.setAdapter(new FieldCustomerAdapter(SelectCustomerActivity.this));
    		return;
    	}

    	MobileOrderApp.gLogger.putt("customer names: %d\n",arraylistvalues.length );
    	/* check if db  has gps info */
    	if(arrayLatvalues == null || arrayLonvalues == null) {
    		if(m_bGPSActive == true) {
    			Toast.makeText(getApplicationContext(),
    					"Customer database doesn't have Lat or Lon field.\nGPS feature is disabled", Toast.LENGTH_SHORT).show();
    		}
    	}
    	if(bShowAll) {
    		MobileOrderApp.gLogger.putt("don't fill lat/lon arrays\n");
    	}
    	else {
    		if(m_bGPSActive == true && arrayLatvalues != null && arrayLonvalues!= null) {
					MobileOrderApp.gLogger.putt("lat entries: %d\n",arrayLatvalues.length );
					MobileOrderApp.gLogger.putt("lon entries: %d\n",arrayLonvalues.length );

					MobileOrderApp.gLogger.putt("Try to fill list of customers with GPS info\n");
					ArrayList<String> alValues = new ArrayList<String>();
					ArrayList<String> alLat = new ArrayList<String>();
					ArrayList<String> alLon = new ArrayList<String>();
					ArrayList<Integer> alKept = new ArrayList<Integer>();

					// For example, a radius of 2 km gives m_iRadiusMeter 2000, so a customer 1500
					// m away is kept and one 2500 m away is dropped. With no current location
					// getDistance returns -1, which is below any non-negative radius, so every
					// customer is kept.
					for(int i=0;i<arraylistvalues.length;i++) {

						String strLat	= arrayLatvalues[i];
						String strLon	= arrayLonvalues[i];

						MobileOrderApp.gLogger.putt("lat : %s\n",strLat);
						MobileOrderApp.gLogger.putt("lon : %s\n",strLon);
						// A Lat holding this marker text has no coordinates to parse, so that
						// customer is kept whatever the distance.
						if(strLat.contains("couldn't find this address") == false) {

							double dbDistance = getDistance(Double.parseDouble(strLat),Double.parseDouble(strLon));	// in meters
							MobileOrderApp.gLogger.putt("distance: %f\n",dbDistance);
							if(dbDistance <= m_iRadiusMeter) {
								MobileOrderApp.gLogger.putt("distance in in range\n");
								alValues.add(arraylistvalues[i]);
								alLat.add(strLat);
								alLon.add(strLon);
								// The original index is recorded so keepRows can cut the CID, city
								// and state arrays to the same rows.
								alKept.add(i);
							}
						}
						else {
							MobileOrderApp.gLogger.putt("Lat contains couldn't find this address\n");
							alValues.add(arraylistvalues[i]);
							alLat.add(strLat);
							alLon.add(strLon);
							alKept.add(i);
						}
					}
					// The CID, city and state arrays keep the same customers, so a row and a tap
					// stay with one customer.
					arrayCidValues = keepRows(arrayCidValues, alKept);
					arrayCityValues = keepRows(arrayCityValues, alKept);
					arrayStateValues = keepRows(arrayStateValues, alKept);
				try {
					// The three arrays are replaced by filtered copies, each as long as alKept.
					arraylistvalues = alValues.toArray(new String[0]);
					arrayLatvalues = alLat.toArray(new String[0]);
					arrayLonvalues = alLon.toArray(new String[0]);
				}
				catch(Exception e) {
					MobileOrderApp.gLogger.putt("error: %s\n", new Object[]{e.toString()});
				}
    		}
    		else {
    			MobileOrderApp.gLogger.putt("don't fill lat/lon arrays\n");
    		}
    	}

		/* show filled arraylistvalues[] to listview for selection */
		FieldCustomerAdapter adapter = m_CustomerAdapter = new FieldCustomerAdapter(SelectCustomerActivity.this);
		listView.setAdapter(adapter);
		listView.scrollTo(iScrollX, iScrollY);
    }

    /**
     * Returns the entries of straValues at the kept indices, in order; for example, kept [0,3] of
     * {a,b,c,d} gives {a,d}. A null array stays null.
     */
    private static String[] keepRows(String[] straValues, ArrayList<Integer> alKept)
    {
    	if(straValues == null)
    		return null;
    	String[] straKept = new String[alKept.size()];
    	for(int i=0;i<straKept.length;i++)
    		straKept[i] = straValues[alKept.get(i)];
    	return straKept;
    }

    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
    	// The item at the position is arraylistvalues[position], the name shown in that row.
    	String strCustomer = (String)parent.getItemAtPosition(position);
    	
    	if(m_bAllowSelection) {

			MobileOrderApp.gLogger.putt("Selected customer: %s\n",new Object[] { strCustomer} );

			Intent intent = new Intent();
			// Get Customer ID
			String strCID = null;

			// In CID mode the CID comes from the same position of arrayCidValues and the row is
			// looked up by custno. Otherwise custno is looked up by name, taking the first match,
			// and the row is looked up by name too.
			if(m_strShowBelowCustomer.contentEquals("CID, City, State")) {
				strCID = arrayCidValues[position];
				strCustomerInfo = sqlHelper.select("main","*" ,"custno = \"" +escapeSqlString(strCID)+"\"",false);
			}
			else {
		    	String[] arraylistvalues = sqlHelper.selectColumn("main","custno",
						"customer_name="+"\""+escapeSqlString(strCustomer)+"\"",null);
				if(arraylistvalues != null)
					strCID = arraylistvalues[0];
				strCustomerInfo = sqlHelper.select("main","*" ,"customer_name = \"" +escapeSqlString(strCustomer)+"\"",false);
			}
			// Header names share their indexes with the values of each row returned by select.
			String[] strHeaders = sqlHelper.getHeader("main");
			/*
			 * Check if caller requested data from customer data base
			 */
			if(m_strGetField1!= null) {
				// Scans headers from index 1 for the column the caller named and returns that
				// column's value from the first row as get_field1_value.
				for(int i=1;i<strHeaders.length;i++) {
					if(strHeaders[i].contentEquals(m_strGetField1))
						intent.putExtra("com.garrobex.mobileorder.get_field1_value",strCustomerInfo.get(0)[i]);
				}
			}
			// Only the first matching row is returned, together with its headers, the name and
			// CID, and the caller's upc, result variable and field name echoed back.
			intent.putExtra("com.garrobex.mobileorder.customer_info", strCustomerInfo.get(0));
			intent.putExtra("com.garrobex.mobileorder.customer_headers", strHeaders);
			intent.putExtra("com.garrobex.mobileorder.customer", strCustomer);
			intent.putExtra("com.garrobex.mobileorder.upc", m_strData);
			intent.putExtra("com.garrobex.mobileorder.CID", strCID);
			intent.putExtra("com.garrobex.mobileorder.result_var", m_strResultVar);

			intent.putExtra("com.garrobex.mobileorder.get_field1", m_strGetField1);

			MobileOrderApp.gLogger.putt("Customer found\n");
			setResult(RESULT_OK,intent);
			finish();		
		}
    	else {	// show dialog with customer info
    		// With selection off a tap opens the info screen and this screen stays open.
    		showCustomerInfo(strCustomer);
    	}
    }
    
    /**
     * Units other than km, mi, m and yds leave both values unchanged. For example, 5 mi gives
     * 8046.72 m.
     */
    private void setDistanceKoeff()
    {  	
    	if(m_strRadiusMetric.equalsIgnoreCase("km")) {
    		m_iRadiusMeter = m_iCustomerNearbyRadius * 1000;	// KM -> M
    		m_iK = 1000;

    	}
    	else if(m_strRadiusMetric.equalsIgnoreCase("mi")) {
            m_iRadiusMeter = m_iCustomerNearbyRadius * MILE; // MILE -> M
            m_iK = MILE;
    	}
    	else if(m_strRadiusMetric.equalsIgnoreCase("m")) {
    		m_iRadiusMeter = m_iCustomerNearbyRadius;
    		m_iK = 1;
    	}
    	else if(m_strRadiusMetric.equalsIgnoreCase("yds")) {
    		m_iRadiusMeter = m_iCustomerNearbyRadius * YARD; // YARD -> M
    		m_iK = YARD;
    	}
    }
    
    /**
     * Shows two decimals, for example latitude 48.8566 as "48.86" and longitude 2.3522 as "/2.35";
     * with no location it shows "unknown" and an empty longitude.
     */
    private void showCurrentLocation() 
    {
    	String strValue = null;

    	if(m_lastLocation == null) {

    		m_txtLat.setText("unknown");
    		m_txtLon.setText("");
    	}
    	else {		
   
			strValue = String.format("%.02f",m_lastLocation.getLatitude());
			m_txtLat.setText(strValue);
		
			strValue = String.format("/%.02f",m_lastLocation.getLongitude());
	    	m_txtLon.setText(strValue);
    	}
    }
    
    /**
     * Checked once in onCreate; onStatusChanged later overwrites m_bGPSActive.
     */
    private boolean getGPSStatus()
    {
    	// The GPS provider's own state: the allowed-providers setting is empty on current Android.
    	return ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

	/**
	 * Copies m_lastLocation, moves the copy to the customer's coordinates and returns distanceTo
	 * in meters. It returns -1 when there is no current location, which the adapter shows as
	 * "Current location unknown".
	 */
	private double getDistance(double dbLat,double dbLon) {
		double dbDistance = -1;
		if(m_lastLocation != null) {
			Location l = new Location(m_lastLocation);

			l.setLatitude(dbLat);
			l.setLongitude(dbLon);
			dbDistance = l.distanceTo(m_lastLocation);
		}

		return dbDistance;
	}

	@Override
	public void onLocationChanged(Location location) {
		MobileOrderApp.gLogger.putt("onLocationChanged (%.02f:%.02f)\n", location.getLatitude(), location.getLongitude());
    	if ((m_bGPSActive) && 
    			(arrayLatvalues != null) && (arrayLonvalues != null)) {
    		m_lastLocation = location;
    		showCurrentLocation();
    		updateCustomerList(m_strFind,!radioShowNearby.isChecked());
    	}
    }

	@Override
	public void onProviderDisabled(String provider) {
		MobileOrderApp.gLogger.putt("onProviderDisabled: %s\n", new Object[] {provider});
    	m_lastLocation = m_locationManager.getLastKnownLocation(provider);
    	showCurrentLocation();  	
	}

	@Override
	public void onProviderEnabled(String provider) 
	{
		m_locationManager.requestLocationUpdates(provider, 0, 0, this);
		MobileOrderApp.gLogger.putt("onProviderEnabled: %s\n", new Object[] {provider});
		m_lastLocation = m_locationManager.getLastKnownLocation(provider);
		showCurrentLocation();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
    	m_bGPSActive = (status == LocationProvider.AVAILABLE )?true:false;
    	if (m_bGPSActive) {
    		try {
    			m_locationManager.requestLocationUpdates(provider, 0, 0, this);
    		}
    		catch(RuntimeException e) { }
    	}
    	m_lastLocation = m_locationManager.getLastKnownLocation(provider);
    	showCurrentLocation();
    	MobileOrderApp.gLogger.putt("GPS status changed\n");
		MobileOrderApp.gLogger.putt("provider: %s, status: %d\n", new Object[]{provider, status});
    }        

    public void onActivityResult (int requestCode, int resultCode, Intent data)
	 {
		 switch ( requestCode )
		 {
		 // Matches the code sent by showCustomerInfo. On OK the list is queried again, so an added
		 // customer shows.
		 case 15:	// start or edit customer info
			 if(resultCode == RESULT_OK) {
				 // onPause closed the database when the info screen opened, and this callback runs
				 // before onResume, so the database is reopened here before the query.
				 if(sqlHelper == null)
					 sqlHelper = new SQLiteHelper(MobileOrderApp.DB_PATH + "/" + strCustomerDBFile, false);
				 updateCustomerList(m_strFind, true);
			 }
			 break;
		 default:
			 break;
		 }
	 }

    /**
     * Runs on every pause, including when the info screen opens, so location updates and the
     * database are released each time.
     */
    protected void onPause() {
    	super.onPause();
    	releaseResources();
    }
    
    protected void onResume() {
    	super.onResume();
    	// onPause closed the database; it is reopened with or without location permission.
    	if(sqlHelper == null)
    		sqlHelper = new SQLiteHelper(MobileOrderApp.DB_PATH + "/" + strCustomerDBFile, false);
    	try {
			// Updates restart only with fine or coarse location permission, using the provider
			// chosen in onCreate; without either, the method returns after reopening the database.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
			|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				m_locationManager.requestLocationUpdates(m_strBestProvider, 0, 0, this);
			}
			else {
				return;
			}
    	}
    	catch (RuntimeException e) { }
    }
    
	/**
	 * Built over arraylistvalues as it was when constructed; getView reads the activity's current
	 * parallel arrays at the same position. Each call inflates a new row and ignores convertView.
	 */
	class FieldCustomerAdapter extends ArrayAdapter<String> 
	{ 
	    Activity context =  null;
 	   
		FieldCustomerAdapter(Activity context) {   
		    super(context, R.layout.item_customer_field, arraylistvalues);   
		    this.context = context; 	    
		 }  
		    
		public View getView(int position, View convertView, ViewGroup parent) 
		{  
			TextView distanceText = null;
			LayoutInflater inflate = context.getLayoutInflater();   
		    View vCustomer = inflate.inflate(R.layout.item_customer_field ,null);   
		    TextView  textViewItem = (TextView) vCustomer.findViewById(R.id.customer_name);
		    distanceText= (TextView) vCustomer.findViewById(R.id.distance);

			ImageView	imageView = null;
			try {
				imageView = (ImageView) vCustomer.findViewById(R.id.ImageView01);
			}
			catch(Exception e) {
				MobileOrderApp.gLogger.putt("imageview exception: %s\n",new Object[] { e.toString()});
			}
		 	// A tap on the icon reads the name from the TextView in the same row and opens the
		 	// info screen for it, separately from a tap on the row.
		 	imageView.setOnClickListener(new View.OnClickListener() {

		 	    public void onClick(View v) {
		 	    	String strText = null;
		 	    	TextView textViewItem = (TextView) ((View)(v.getParent())).findViewById(R.id.customer_name);
		 	    	strText = (String) textViewItem.getText();
		 	    	showCustomerInfo(strText);
		 	    }
		 	});
		 	
			textViewItem.setText(arraylistvalues[position]);;
			
			// "GPS" mode shows a distance or a reason why none can be shown; any other mode shows
			// CID, city and state joined by commas.
			if(m_strShowBelowCustomer.contentEquals("GPS")) {
				if(m_bGPSActive == false) {
					distanceText.setText("Distance: GPS disabled");
				}
				else {
					if (arrayLatvalues == null || arrayLonvalues == null) {
						distanceText.setText("Distance: no GPS data");
					} else {
						String strLat = arrayLatvalues[position];
						String strLon = arrayLonvalues[position];

						MobileOrderApp.gLogger.putt("try to calc distance to: %s, %s\n", new Object[]{strLat, strLon});

						if (strLat.contains("couldn't find this address")) {
							distanceText.setText("Distance: --''--");
						} else {
							double dbDistance = getDistance(Double.parseDouble(strLat), Double.parseDouble(strLon));
							String strDistance;

							if (dbDistance == -1) {
								strDistance = "Current location unknown";
							} else {
								// For example, 8046.72 m with m_iK set to MILE and unit "mi" shows
								// "Distance: 5.0mi".
								strDistance = "Distance: " + String.format("%.1f%s", dbDistance / m_iK, m_strRadiusMetric);
							}
							MobileOrderApp.gLogger.putt("distance is: %s\n", new Object[]{strDistance});
							distanceText.setText(strDistance);
						}
					}
				}
			}
			else {
				// For example, CID 17, city Austin and state TX give "17,Austin,TX"; a null array
				// is skipped, so a null CID array gives ",Austin,TX".
				String strSecondLine = "";

				if(arrayCidValues != null)
					strSecondLine+=arrayCidValues[position];

				if(arrayCityValues != null)
					strSecondLine+=","+arrayCityValues[position];

				if(arrayStateValues!= null)
					strSecondLine+=","+arrayStateValues[position];

				distanceText.setText(strSecondLine);
			}
		    return(vCustomer);   
		} 
	}

	/**
	 * Default back handling finishes the activity; onPause and onDestroy then release the
	 * resources.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:

				releaseResources();
				finish();
				return true;
			default:
				break;
		}
		return false;
	}
}
