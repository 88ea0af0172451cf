/*
 * Shows one item's database row as an editable list of column name and value pairs, with an
 * optional picture above it. onCreate, onNewIntent, onConfigurationChanged and setupNewData
 * (reached through the handler) follow the same path: getItemInfo fills strHeader, strItemInfo and
 * the picture state, then prepareImageControl, loadImage and a new FieldAdapter rebuild the
 * screen. Edits in the list are written straight into the first row of strItemInfo. In add mode
 * the Done button returns that row after the required fields are checked. Preferences supply the
 * database file, the item and UPC column names and the picture scale type.
 */
package com.garrobex.mobileorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class ItemInfoActivity extends AppCompatActivity
{
	/**
	 * Picture column used when the mapping table has no "Image" entry.
	 */
	private final static String FIELD_PIC = "pic";
	/**
	 * Message.what value that makes the handler call setupNewData with the message's Bundle.
	 */
	public final static int MESSAGE_UPDATE_DATA = 1;
	/**
	 * Static, so it is shared by every instance; set true on create, resume and setupNewData,
	 * false on pause and on the home arrow, and read through isVisible.
	 */
	private static boolean bVisible = false;

	private SQLiteHelper m_sqlHelper = null;
	ListView		listView;
	/**
	 * Rows returned by the lookup; only row 0 is shown, edited and returned.
	 */
	ArrayList<String[]> strItemInfo = null;
	String[] strHeader = null;
	/**
	 * Index in strHeader of the picture column, set by getItemInfo; when not -1 the adapter shows
	 * an extra leading row.
	 */
	int iImageCol = -1;
	/**
	 * Toggled by tapping the picture and saved under MO_item_image_scale.
	 */
	ImageView.ScaleType m_iScaleType = ImageView.ScaleType.CENTER;
	private String strItemField = "";
	private String strUPCField = "";
	private String strItemDB = "";
	private String m_strItem = "";
	private boolean m_bAddItem = false;
	private boolean m_bAllowNakedItemEntry = false;
    Bitmap bitmapOrg = null;
    ImageView m_Image1 = null;
    String strURLImage = "";
    int iImageWidth = 0;
    int iImageHeight = 0;
    int iScreenWidth = 0;
    float flDensity = (float)1;

	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before the SQLiteHelper is built below, because it supplies strItemDB and the
        // item and UPC column names used in every lookup.
        loadPreferences();
        MobileOrderApp.gLogger.putt("ItemInfoActivity.onCreate\n");
        setContentView (R.layout.item_info);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Not null here because setSupportActionBar has just installed the toolbar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        listView = (ListView)findViewById(R.id.list_view);
        bVisible = true;

        Intent intent = getIntent();
        // Key looked up first in the item number column, then in the UPC column.
        m_strItem = intent.getStringExtra("com.garrobex.mobileorder.item");
		boolean bItemView = intent.getBooleanExtra("com.garrobex.mobileorder.item_view",false);
		m_bAddItem = intent.getBooleanExtra("com.garrobex.mobileorder.add_item",false);
		m_bAllowNakedItemEntry = intent.getBooleanExtra("com.garrobex.mobileorder.allow_naked_item_entry",false);
		
		DisplayMetrics	dm = new DisplayMetrics();
		((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		iScreenWidth = dm.widthPixels;
		flDensity = dm.density;

		Button btnDone = (Button)findViewById(R.id.btnDone);
		if (bItemView)
			btnDone.setText("Done");
		
		btnDone.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					
					// Outside add mode Done only finishes and sets no result.
					if (m_bAddItem)
					{
						// Returns the name of the first required column whose value is empty, or
						// null when all are filled.
						String strReqField = isRequiredFieldBlank();
						if (strReqField!=null)
						{
							showAlert("Required field is empty: "+strReqField);
							return;
						}
						Intent result = new Intent();
						// Sends the String[] row that the list edits have updated in place.
						result.putExtra("new_data", strItemInfo.get(0));
						result.putExtra("com.garrobex.mobileorder.item",m_strItem);
						setResult(RESULT_OK,result);
					}
					finish ();
				}
		});

		// Outside add mode the screen is closed with the home arrow.
		if (!m_bAddItem)
			btnDone.setVisibility(View.GONE);
		// Opens the item database file named in preferences under MobileOrderApp.DB_PATH.
		m_sqlHelper = new SQLiteHelper(MobileOrderApp.DB_PATH+"/"+strItemDB,false);
		// If the lookup fails and naked entry is allowed outside add mode, strItemInfo stays null and
		// the screen shows no fields. In add mode a blank row is built instead.
		if (!getItemInfo(m_strItem) && (m_bAddItem || !m_bAllowNakedItemEntry))
		{
			// Lookup failed, naked entry is not allowed and this is not add mode: report the error
			// and close with RESULT_OK and no data.
			if (!m_bAddItem) // error
			{
				MobileOrderApp.gLogger.putt("ERROR: Can't load info from database\n");
				Toast.makeText(getApplicationContext(), "ERROR: Can't load info from database.", 
						   Toast.LENGTH_LONG).show();
				setResult(RESULT_OK);
				finish ();
				return;
			}
			else
				makeItemInfoRow(m_strItem);
		}
        // Null only when the lookup failed and naked entry is allowed outside add mode; the list
        // then stays empty.
        if (strItemInfo!=null)
        {
        	prepareImageControl();
        	loadImage();
        	listView.setAdapter (new FieldAdapter(this));
        } 
    }

	@Override
    public void onNewIntent (Intent intent)
    {
		super.onNewIntent(intent);
    	 MobileOrderApp.gLogger.putt("ItemInfoActivity.onNewIntent\n");
    	 
    	 // Reloads for a new item. On a failed lookup with naked entry allowed it returns without
    	 // rebuilding the list.
    	 m_strItem = intent.getStringExtra("com.garrobex.mobileorder.item");
    	 
         if (!getItemInfo(m_strItem))
         {
         	if (m_bAllowNakedItemEntry)
        		return;
         	
 			MobileOrderApp.gLogger.putt("ERROR: Can't load info from database\n");
 			Toast.makeText(getApplicationContext(), "ERROR: Can't load info from database.", 
 					   Toast.LENGTH_LONG).show();
 			setResult(RESULT_OK);
 			finish ();
 			return;
         }
        	prepareImageControl();
        	loadImage();
        	listView.setAdapter (new FieldAdapter(this));
    }
    
    private void showAlert (String strAlert)
	{
		AlertDialog.Builder gridIsEmptyAlertDialog = new AlertDialog.Builder (this);
		gridIsEmptyAlertDialog.setTitle("Mobile Order");                               				   
		gridIsEmptyAlertDialog.setMessage(strAlert);                        
		gridIsEmptyAlertDialog.setPositiveButton("OK", null);
		gridIsEmptyAlertDialog.show();
	}
	
	/**
	 * Checks the columns mapped to UPC, Qty, Price, ItemID and Description, in that order. For
	 * example, if only the Price column holds "", that column's name is returned.
	 */
	private String isRequiredFieldBlank()
	{
		String strField = m_sqlHelper.getMappingValue(MobileOrder.DB_ITEM_MAP_UPC);
		if (isFieldBlank(strField))
			return strField;
		strField = m_sqlHelper.getMappingValue("Qty");
		if (isFieldBlank(strField))
			return strField;
		strField = m_sqlHelper.getMappingValue("Price");
		if (isFieldBlank(strField))
			return strField;
		strField = m_sqlHelper.getMappingValue("ItemID");
		if (isFieldBlank(strField))
			return strField;
		strField = m_sqlHelper.getMappingValue("Description");
		if (isFieldBlank(strField))
			return strField;
		return null;
	}
	/**
	 * Finds the column by exact, case-sensitive name. A name missing from strHeader counts as
	 * blank.
	 */
	private boolean isFieldBlank(String strField)
	{
		for (int i = 0; i < strHeader.length; i++)
		{
			if (strHeader[i].contentEquals(strField))
			{
				return (strItemInfo.get(0)[i].length()==0);
			}
		}
		return true;
	}
	

	/**
	 * Inflates the layout again, so the toolbar, list and button must be bound again and the data
	 * is read again from the database, replacing unsaved edits. Here Done is hidden in every mode
	 * and its listener only finishes.
	 */
	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		
		super.onConfigurationChanged(newConfig);
		setContentView (R.layout.item_info);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
		listView = (ListView)findViewById(R.id.list_view);
        DisplayMetrics	dm = new DisplayMetrics();
        ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        iScreenWidth = dm.widthPixels;
        flDensity = dm.density;

        // Unlike onCreate there is no naked-entry case: a failed lookup outside add mode always
        // closes the screen.
        if (!getItemInfo(m_strItem))
        {
        	if (!m_bAddItem) // error
        	{
	        	MobileOrderApp.gLogger.putt("ERROR: Can't load info from database\n");
	        	Toast.makeText(getApplicationContext(), "ERROR: Can't load info from database.", 
	        			Toast.LENGTH_LONG).show();
	        	setResult(RESULT_OK);
	            finish ();
	            return;
        	}
        	else
        		makeItemInfoRow(m_strItem);

        }
    	Button btnDone = (Button)findViewById(R.id.btnDone);
    	btnDone.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View view) {
				finish ();
			}
    	});
	
    	btnDone.setVisibility(View.GONE);
    	
        if (strItemInfo!=null)
        {
        	prepareImageControl();
        	loadImage();
        	listView.setAdapter (new FieldAdapter(this));
        } 
	}
	
    /**
     * Each tap switches between CENTER and FIT_CENTER and saves the choice at once, so the next
     * screen opens with it.
     */
    private void prepareImageControl (){
    	m_Image1 = (ImageView) findViewById(R.id.imageView01);
    	m_Image1.setOnClickListener (new View.OnClickListener() {
			
			public void onClick(View v) {
				if (m_iScaleType==ImageView.ScaleType.CENTER)
					m_iScaleType = ImageView.ScaleType.FIT_CENTER;
				else
					m_iScaleType = ImageView.ScaleType.CENTER;
				m_Image1.setScaleType(m_iScaleType);
				savePreferences();
			}
		});
    }
    /**
     * The picture is shown only when getItemInfo built strURLImage and the file decoded to a
     * bitmap. Otherwise the view is hidden.
     */
    private void loadImage()
    {
    	if ( strURLImage!= null && strURLImage.length()>0) {
    		if (bitmapOrg != null) {        			
    			m_Image1.setImageBitmap(bitmapOrg);
    			m_Image1.setVisibility(ImageView.VISIBLE);
    		} else
    			m_Image1.setVisibility(ImageView.GONE);
    		m_Image1.setScaleType(m_iScaleType);
    	} else 
    		m_Image1.setVisibility (ImageView.GONE);
	}
    /**
     * Scans the "mapping" table for a row whose key is "Image" in any case and returns its value
     * with double quotes removed. If several rows match, the last one wins. Returns "" when the
     * table, its key or value column, or such a row is missing.
     */
    private String getImageField()
    {
    	String strImageField = "";
		String[] strMappingHeader = m_sqlHelper.getHeader("mapping");
        ArrayList<String[]> lstMapping = m_sqlHelper.select("mapping", "*", null, false);
        if (lstMapping!=null && strMappingHeader!=null)
        {
       		// The key and value columns are found by name in any case, so their position in the
       		// table can vary.
       		int iKeyColumn = -1;
    		int iValueColumn = -1;

    		MobileOrderApp.gLogger.putt("Found mapping table\n");
        	for (int i = 0; i < strMappingHeader.length; i++)
        	{
        		if (strMappingHeader[i].equalsIgnoreCase("key"))
        			iKeyColumn = i;
        		if (strMappingHeader[i].equalsIgnoreCase("value"))
        			iValueColumn = i;            			
            }
            if (iKeyColumn>=0 && iValueColumn>=0)
        	{
            	MobileOrderApp.gLogger.putt("Key column: %d, value column: %d\n", iKeyColumn, iValueColumn);
            	MobileOrderApp.gLogger.putt("Mapping from DB:\n");
            	for (int irow = 0; irow < lstMapping.size(); irow++)
            	{
            		String[] row = lstMapping.get(irow);
            		String strColumn = row[iValueColumn];
            		
            		if ("Image".equalsIgnoreCase(row[iKeyColumn]))
            		{
                   		strImageField = strColumn.replace("\"", "");
                		MobileOrderApp.gLogger.putt("Image column=%s\n", strImageField);
            		}
            	}
        	}
        }
        return strImageField;    	
    }
    
	/**
	 * Returns true when mainFTS has the item in the item column or, failing that, in the UPC
	 * column. On failure strItemInfo is null and strHeader switches to the "main" table header
	 * that makeItemInfoRow needs. On success it also resolves the picture file for the first row.
	 */
	private boolean getItemInfo (String strItem)
    {
		MobileOrderApp.gLogger.putt("try to find item: %s\n",strItem);
		String strImageField = getImageField();
		if (strImageField==null || strImageField.length()==0)
			strImageField = ItemInfoActivity.FIELD_PIC;
		
		// Keep the item text inside the quoted MATCH phrase and SQL literal
		String strMatch = String.valueOf(strItem).replace("'", "''").replace("\"", " ");
    	strHeader = m_sqlHelper.getHeader ("mainFTS");
    	// Builds a phrase query of the form "column" MATCH '"text"'. Only a null result falls
    	// through to the UPC column.
    	strItemInfo = m_sqlHelper.select("mainFTS", "*", "\"" + strItemField +"\" MATCH '\"" + strMatch + "\"'", false);
		if (strItemInfo==null)
			strItemInfo = m_sqlHelper.select("mainFTS", "*", "\"" + strUPCField +"\" MATCH '\"" + strMatch + "\"'", false);
    	if (strItemInfo!=null)
    	{
			MobileOrderApp.gLogger.putt("have correct data from DB\n");
    		for (int i = 0; i < strHeader.length; i++)
    		{
    			// The first column whose name matches the picture field in any case is used, and
    			// the break stops further matches.
    			if (strHeader[i].equalsIgnoreCase(strImageField))
    			{
    				iImageCol = i;
    				String strImageName = strItemInfo.get(0)[iImageCol];
    				// Keeps only the file name, so "img/a/123.jpg" becomes "123.jpg".
    				if (strImageName.contains("/"))
    				{
    					int iPos = strImageName.lastIndexOf('/');
    					strImageName = strImageName.substring(iPos+1);
    				}
    				
    				// Looks in the hashed output folder first and falls back to PICTURE_PATH when
    				// the file is not there.
    				String strFilePath = HashImageTool.getOutputFolderForFile(strImageName)+strImageName;
    				if (!HashImageTool.isFilePresent(strFilePath))
    					strFilePath = MobileOrderApp.PICTURE_PATH+strImageName;
    				strURLImage = "<html><img src=\""+strFilePath+"\"/></html>";
    				MobileOrderApp.gLogger.putt("try to read bitmap from file: %s\n",strFilePath);
    				
    				// decodeFile returns null when the file is missing or cannot be decoded;
    				// loadImage then hides the picture.
    				bitmapOrg = BitmapFactory.decodeFile(strFilePath);
    				if (bitmapOrg!=null)
    				{
						MobileOrderApp.gLogger.putt("IMage file is present\n");
    					iImageWidth = bitmapOrg.getWidth();
    					iImageHeight = bitmapOrg.getHeight();
    				}
    				break;
    			}
    		}
    		// True even when no picture column was found.
    		return true;
    	}
    	else
    		strHeader = m_sqlHelper.getHeader ("main");

    	return false;
    }
	/**
	 * Builds one blank row: every column is "", the UPC column gets strUPC, and column 0 gets the
	 * row count of "main" plus one. For example, with 41 rows column 0 becomes "42". If the UPC
	 * column is column 0, the number overwrites the UPC.
	 */
	private void makeItemInfoRow (String strUPC)
	{
		String[] iteminfo = new String[strHeader.length];
		strItemInfo = new ArrayList<String[]>();
		int iN = m_sqlHelper.getRowsNumber("main");
		for (int i = 0; i < iteminfo.length; i++)
		{
			iteminfo[i] = new String();
			if (strHeader[i].contentEquals(strUPCField))
				iteminfo[i] = strUPC;
		}
		iteminfo[0] = String.valueOf(iN+1);
		strItemInfo.add(iteminfo);
		
	}
    @Override
    public void onPause()
    {
    	super.onPause ();
    	bVisible = false;
    }

    @Override
    public void onResume()
    {
    	super.onResume();
		bVisible = true;
    }
	/**
	 * Shows one row per column, plus a leading picture row when iImageCol is not -1. With the
	 * picture row, position p shows column p-1; for example, position 3 shows column 2.
	 */
	class FieldAdapter extends ArrayAdapter<String> {
		Activity context;
	
		FieldAdapter (Activity context) {
			super (context, R.layout.item_info_field, strItemInfo.get(0));
			this.context = context;
			}
		// The picture slot comes on top of the columns, so every column keeps its row.
		@Override
		public int getCount() {
			return super.getCount() + (iImageCol != -1 ? 1 : 0);
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on each call and convertView is ignored, so each row has
			// only its own TextWatcher. A recycled view would keep an earlier watcher writing to a
			// different column.
			View row = context.getLayoutInflater ().inflate (R.layout.item_info_field, null);
			TextView fieldView = (TextView) row.findViewById(R.id.field);
			final EditText valueView = (EditText) row.findViewById(R.id.value);

			// The picture row hides both text views and centres layout01.
			if (position == 0 && iImageCol!=-1)
			{
				LinearLayout ll = (LinearLayout)row.findViewById(R.id.layout01);
				fieldView.setVisibility(View.GONE);
				valueView.setVisibility(View.GONE);
                ll.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			else
			{
				int iSubstruct = 0;
				if (iImageCol != -1 && position != 0)
					iSubstruct = 1;
				final int iPos = position - iSubstruct;
				fieldView.setText(strHeader[position - iSubstruct]);
				valueView.setText(strItemInfo.get(0)[position - iSubstruct]);
				
				// Writes every edit into row 0 at this column, so Done and required-field checks
				// see the current text.
				valueView.addTextChangedListener(new TextWatcher () {
					
					public void afterTextChanged(Editable editable) {
						strItemInfo.get(0)[iPos] = editable.toString();
					}
					public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {}
					public void onTextChanged(CharSequence s, int start, int before,int count) {}
				});
			}
			return row;
		}
	}
	public static boolean isVisible() {
		return bVisible;
	}
	
	public void loadPreferences()
	{
	    SharedPreferences mySharedPrefs = this.getSharedPreferences(MobileOrder.MGPREFS, 0);
	    strItemDB = mySharedPrefs.getString("MO_item_db_file", "");
		strItemField = mySharedPrefs.getString("MO_item_field_prodno","");
		strUPCField = mySharedPrefs.getString("MO_item_field_upc","");
		// ScaleType.valueOf throws IllegalArgumentException if the stored text is not a ScaleType
		// constant name. savePreferences stores name(), which always is one.
		m_iScaleType = ImageView.ScaleType.valueOf(mySharedPrefs.getString("MO_item_image_scale", ImageView.ScaleType.CENTER.name()));
	}

    private void savePreferences()
    {
        SharedPreferences mySharedPrefs = this.getSharedPreferences(MobileOrder.MGPREFS, 0);
        SharedPreferences.Editor editor = mySharedPrefs.edit();
       	editor.putString("MO_item_image_scale", m_iScaleType.name());
       	// commit writes to disk synchronously before returning.
       	editor.commit();
    }
    
	/**
	 * Same reload as onNewIntent, but the item comes from a Bundle under
	 * "com.garrobex.mobileorder.item".
	 */
	protected void setupNewData(Bundle bundle) {
		String strItem = bundle.getString("com.garrobex.mobileorder.item");
		m_strItem = strItem;

		bVisible = true;
        if (!getItemInfo(strItem))
        {
        	if (m_bAllowNakedItemEntry)
        		return;
        	
 			MobileOrderApp.gLogger.putt("ERROR: Can't load info from database\n");
 			Toast.makeText(getApplicationContext(), "ERROR: Can't load info from database.", 
 					   Toast.LENGTH_LONG).show();
 			setResult(RESULT_OK);
 			finish ();
 			return;
         }
        prepareImageControl();
        loadImage();
    	listView.setAdapter (new FieldAdapter(this));
		
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Created without a Looper, so it binds to the thread that builds the activity. Other code can
	 * send MESSAGE_UPDATE_DATA through getHandler; other what values are ignored.
	 */
	private Handler handler = new Handler () {
				@Override
				public void handleMessage (Message msg) {
					super.handleMessage (msg);
					switch (msg.what) {
					case MESSAGE_UPDATE_DATA:
						setupNewData(msg.getData());
					}
				}
		};

	/**
	 * The home arrow closes the database, if it is open, before finishing. Other menu items return
	 * false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				bVisible = false;
				if (m_sqlHelper!=null && m_sqlHelper.isOpened())
					m_sqlHelper.closeDB();
				finish();
				return true;
		}
		return false;
	}

	@Override
	public void onDestroy() { 
		super.onDestroy();

		m_sqlHelper.closeDB();
		}
}
