/*
 * Looks up one item in a SQLite full-text table and shows its columns as an editable list of name
 * and value rows. onCreateView reads the database file and field names from shared preferences,
 * opens the helper and calls getItemInfo, which matches the item against the product-number column
 * and then the UPC column, finds the picture column through the mapping table and decodes the
 * picture file. When nothing matches and an item is being added, makeItemInfoRow builds an empty
 * row instead. FieldAdapter writes each edit back into the first row of strItemInfo, which
 * isRequiredFieldBlank and the Done button read, and onDestroyView closes the database.
 */
package com.garrobex.mobileorder.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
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

import com.garrobex.mobileorder.HashImageTool;
import com.garrobex.mobileorder.ItemControllerActivity;
import com.garrobex.mobileorder.MobileOrder;
import com.garrobex.mobileorder.MobileOrderApp;
import com.garrobex.mobileorder.R;
import com.garrobex.mobileorder.SQLiteHelper;

import java.util.ArrayList;

public class ItemInfoFragment extends ItemTabFragment {
	private static boolean bVisible = false;
	private ItemControllerActivity mActivity;
	private SQLiteHelper m_sqlHelper = null;
	/**
	 * Rows returned by the lookup; only the first row is shown and edited.
	 */
	ArrayList<String[]> strItemInfo = null;
	/**
	 * Column names, in the same order as the values in each row of strItemInfo.
	 */
	String[] strHeader = null;
	public static final int MESSAGE_UPDATE_DATA = 1;
	/**
	 * Index of the picture column in strHeader, or -1 when the table has none; FieldAdapter adds a
	 * picture slot only when it is set.
	 */
	int iImageCol = -1;
	ListView listView;
	ImageView.ScaleType m_iScaleType = ImageView.ScaleType.CENTER; // by default keep position of pict, and scroll
	private static final String FIELD_PIC = "pic";
	private String strItemField = "";
	private String strUPCField = "";
	private String strItemDB = "";
	private String m_strItem = "";
	private boolean m_bAddItem = false;
	private boolean m_bAllowNakedItemEntry = false;
	
	Bitmap bitmapOrg = null;
	String strURLImage = "";
	int iImageWidth = 0;
	int iImageHeight = 0;
	int iScreenWidth = 0;
	float flDensity = 1;

	@Override  
    public void onAttach(Context context) {  
        super.onAttach(context);  
        mActivity = (ItemControllerActivity)context;  
    }  

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public static ItemInfoFragment newInstance(Bundle bundle) {
        ItemInfoFragment myFragment = new ItemInfoFragment();
        myFragment.setArguments(bundle);
        return myFragment;
    }


    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.item_info_fragment, container, false);
        // Preferences must be loaded first, since strItemDB, strItemField and strUPCField feed the
        // database path and the lookup below.
        loadPreferences();
        m_strItem = getArguments().getString("com.garrobex.mobileorder.item");
        boolean bItemView = getArguments().getBoolean("com.garrobex.mobileorder.item_view", false);
        m_bAddItem = getArguments().getBoolean("com.garrobex.mobileorder.add_item", false);
        m_bAllowNakedItemEntry = getArguments().getBoolean("com.garrobex.mobileorder.allow_naked_item_entry", false);
       	DisplayMetrics dm = new DisplayMetrics();
    	WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
       	wm.getDefaultDisplay().getMetrics(dm);
       	// Records the display width in pixels and its density factor in fields.
       	iScreenWidth = dm.widthPixels;
       	flDensity = dm.density; 
        
		listView = (ListView) v.findViewById(R.id.listView);
        
        Button btnDone = (Button) v.findViewById(R.id.btnDone);
        // Item view mode only relabels the button.
        if (bItemView) {
        	btnDone.setText("Done"); 
        }
        
		btnDone.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
	                if (m_bAddItem) {
                		// Checks the mapped required columns and reports the first blank one by
                		// its column name.
                		String strReqField = isRequiredFieldBlank();
                		if (strReqField != null) {
                			showAlert("Required field is empty: " + strReqField);
                		}
                		else {
                			 // TODO add item to DB:
                			Intent result = new Intent();
                			// Carries the first row as edited, including any text typed into the
                			// list.
                			result.putExtra("new_data", strItemInfo.get(0));
                			result.putExtra("com.garrobex.mobileorder.item", m_strItem);
                		}
                	}
	            }
	        });
		// Show Done only for edit mode:
		if (!m_bAddItem) {
			btnDone.setVisibility(View.GONE);
		}
		
		// Opens the file named in preferences under the app's database folder; the helper stays
		// open until onDestroyView.
		m_sqlHelper = new SQLiteHelper(MobileOrderApp.DB_PATH + "/" + strItemDB, false);
		// getItemInfo returns false when neither lookup matched, and it then leaves strHeader read
		// from the "main" table, which makeItemInfoRow needs.
		if (!getItemInfo(m_strItem)) {
			if (!m_bAllowNakedItemEntry) {
				if (m_bAddItem) {
					makeItemInfoRow(m_strItem);
				}
				else {
					MobileOrderApp.gLogger.putt("ERROR: Can't load info from database\n");
					mActivity.showSnacbar("ERROR: Can't load info from database.");
				}
			}
		}
		// Without a matched or built row the list stays empty, because FieldAdapter reads the
		// first row.
		if (strItemInfo != null) {
			loadImage();
			listView.setAdapter(new FieldAdapter(mActivity));
		}
		 
		 
        return v;
    }

	private void showAlert(String strAlert) {
  		AlertDialog.Builder gridIsEmptyAlertDialog =new AlertDialog.Builder(mActivity);
  		gridIsEmptyAlertDialog.setTitle("Mobile Order");
  		gridIsEmptyAlertDialog.setMessage(strAlert);
  		gridIsEmptyAlertDialog.setPositiveButton("OK", null);
  		gridIsEmptyAlertDialog.show();
  		
	}


	/**
	 * Checks run in the order UPC, Qty, Price, ItemID, Description, and the first blank one stops
	 * the search.
	 */
	private String isRequiredFieldBlank() {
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
	 * A column counts as blank when its value in the first row is "", when its name is not in
	 * strHeader, or when no row is loaded; for example, header {"ID","UPC"} with row {"42",""}
	 * makes UPC blank.
	 */
	private boolean isFieldBlank(String strField) {
		if (strItemInfo == null) return true;
		for (int i = 0; i < strHeader.length; ++i) {
			if (strHeader[i].contentEquals(strField)) {
				if (strItemInfo.get(0)[i].length() == 0) return true;
				else return false;
			}
		}
		return true;
	}


	private void loadImage() {
	}
	
	// read mapping table to find the image field
	private String getImageField() {
		String strImageField = "";
		String [] strMappingHeader = m_sqlHelper.getHeader("mapping");
   	 	ArrayList<String[]> lstMapping;
   	 	int iKeyColumn = -1;
   	 	int iValueColumn = -1;
   	 	lstMapping = m_sqlHelper.select("mapping", "*", null, false);
   	 	if (lstMapping != null && strMappingHeader != null) {
   	 		MobileOrderApp.gLogger.putt("Found mapping table\n");
	   	 	for (int i = 0; i < strMappingHeader.length; ++i) {
	   	 		if (strMappingHeader[i].equalsIgnoreCase("key"))
	   	 			iKeyColumn = i;
	   	 		if (strMappingHeader[i].equalsIgnoreCase("value"))
	   	 			iValueColumn = i;
	   	 	}
	   	 	if (iKeyColumn >= 0 && iValueColumn >= 0) {
	   	 		MobileOrderApp.gLogger.putt("Key column: %d, value column: %d\n", iKeyColumn, iValueColumn);
	   	 		MobileOrderApp.gLogger.putt("Mapping from DB:\n");
                // The loop does not stop at the first match, so the last row whose key is "Image"
                // in any letter case wins, and its quotes are stripped, so a stored value of
                // "photo" with quotes becomes photo.
                for (int irow = 0; irow < lstMapping.size(); ++irow) {
                	String[] row = lstMapping.get(irow);
                	String strColumn = row[iValueColumn];
                	if ("Image".equalsIgnoreCase(row[iKeyColumn])) {
                		strImageField = strColumn.replace("\"", "");
                		MobileOrderApp.gLogger.putt("Image column=%s\n", strImageField);
                	}
                }   
	   	 	} 
   	 	}
		// Empty when the mapping table, its key or value column, or an Image row is missing.
		return strImageField;
	}


	@SuppressLint("DefaultLocale") private boolean getItemInfo(String strItem) {
		MobileOrderApp.gLogger.putt("try to find item: %s\n", strItem);
		String strImageField = getImageField();
		// With no mapped picture column, a column named "pic" is tried.
		if (strImageField == null || strImageField.length() == 0) {
			strImageField = FIELD_PIC;
		}
		// quote single quotes so the item value stays inside the SQL string literal
		String strItemEscaped = strItem == null ? null : strItem.replace("'", "''").replace("\"", " ");
		strHeader = m_sqlHelper.getHeader("mainFTS");
		// For example, item O'Neil with a field named Code runs "Code" MATCH '"O''Neil"', a phrase
		// search; double quotes were turned into spaces above so they cannot end the phrase early.
		strItemInfo = m_sqlHelper.select("mainFTS", "*", "\"" + strItemField + "\" MATCH '\"" + strItemEscaped + "\"'", false);
		if (strItemInfo == null) {
			// Runs only when the first search returns null, and tries the UPC column with the same
			// phrase.
			strItemInfo = m_sqlHelper.select("mainFTS", "*", "\"" + strUPCField + "\" MATCH '\"" + strItemEscaped + "\"'", false);
		}
		
		if (strItemInfo != null) {
			MobileOrderApp.gLogger.putt("have correct data from DB\n");
			int iCol = -1;
			// Finds the picture column by name regardless of letter case; break keeps the first
			// match.
			for (int i = 0; i < strHeader.length; ++i) {
				String strTmp = strHeader[i];
				if (strTmp.equalsIgnoreCase(strImageField)) {
					iCol = i;
					break;
				}
			}
			// no image column in the table
			if (iCol == -1) {
				return true;
			}
			iImageCol = iCol;
			// Only the picture of the first matching row is loaded.
			String strImageName = strItemInfo.get(0)[iImageCol];
			// make corrections for possibility full path name in field:
			if ( strImageName.contains("/") ) {
				int iPos = strImageName.lastIndexOf('/');
				// For example, "/pics/a.jpg" becomes "a.jpg".
				strImageName = strImageName.substring(iPos+1);
			}
			
			String strFilePath = HashImageTool.getOutputFolderForFile(strImageName) + strImageName;
			// The hashed output folder is used when the file is there, otherwise the shared
			// picture folder.
			if (!HashImageTool.isFilePresent(strImageName))
				strFilePath = MobileOrderApp.PICTURE_PATH + strImageName;
			
			strURLImage = "<html><img src=\"" + strFilePath + "\"/></html>";
			MobileOrderApp.gLogger.putt("try to read bitmap from file: %s\n", strFilePath);
			bitmapOrg = BitmapFactory.decodeFile(strFilePath);
			// decodeFile returns null for a missing or unreadable file, which leaves the bitmap
			// null and the size fields untouched.
			if (bitmapOrg != null) {
				MobileOrderApp.gLogger.putt("IMage file is present\n");
				iImageWidth = bitmapOrg.getWidth();
				iImageHeight = bitmapOrg.getHeight();
			}
			
			return true;
		}
		// get header in any case
		strHeader = m_sqlHelper.getHeader("main");
		return false;
	}


	/**
	 * Builds a one-row table from strHeader, with every column "" except the UPC column, which
	 * gets strUPC, and column 0, which gets the "main" row count plus one, so 41 rows gives "42";
	 * column 0 is written last, so it wins if it is also the UPC column.
	 */
	private void makeItemInfoRow(String strUPC) {
		String iteminfo[] = new String[strHeader.length];
		strItemInfo = new ArrayList<String[]> ();
		
		int iN = m_sqlHelper.getRowsNumber("main");
		
		for (int i = 0; i < strHeader.length; ++i) {
			iteminfo[i] = new String();
			if (strHeader[i].contentEquals(strUPCField)) {
				iteminfo[i] = strUPC;
			}
		}
		iteminfo[0] = String.valueOf(++iN);
		strItemInfo.add(iteminfo);
		
	}
	
	public void loadPreferences() {
		SharedPreferences mySharedPrefs = mActivity.getSharedPreferences(MobileOrder.MGPREFS, 0);
		strItemDB = mySharedPrefs.getString("MO_item_db_file", "");
		strItemField = mySharedPrefs.getString("MO_item_field_prodno", "");
		strUPCField = mySharedPrefs.getString("MO_item_field_upc", "");
		// The stored text must be an exact ScaleType constant name, because valueOf throws
		// IllegalArgumentException otherwise; savePreferences writes it with name() to match.
		m_iScaleType = ImageView.ScaleType.valueOf(mySharedPrefs.getString("MO_item_image_scale", ImageView.ScaleType.CENTER.name()));
	}
	
	private void savePreferences() {
		SharedPreferences mySharedPrefs = mActivity.getSharedPreferences(MobileOrder.MGPREFS, 0);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.putString("MO_item_image_scale", m_iScaleType.name()); 
		// commit writes the change synchronously.
		editor.commit();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closes the helper that onCreateView opens each time the view is built.
		m_sqlHelper.closeDB();
	}

	
	/**
	 * Backed by the first row's values, so the base count equals the number of columns.
	 */
	class FieldAdapter extends ArrayAdapter<String>
	 {
	 Activity context;

		FieldAdapter(Activity context)
		 {
		 super(context, R.layout.item_info_field, strItemInfo.get(0));
		 this.context = context;
		 }

		// The picture slot comes on top of the columns, so every column keeps its row.
		@Override
		public int getCount()
		 {
		 return super.getCount() + (iImageCol != -1 ? 1 : 0);
		 }

		public View getView(final int position, View convertView, final ViewGroup parent) 
		 {
		 
		  // A new row is inflated on each call and no view is reused, so no TextWatcher from an
		  // earlier position stays attached.
		  View row = context.getLayoutInflater().inflate(R.layout.item_info_field, null);
		  TextView field = (TextView)row.findViewById(R.id.field);
		  final EditText value = (EditText)row.findViewById(R.id.value);
		  final int iPos = position;
		  // Position 0 is the picture slot when a picture column exists: both text views are
		  // hidden and the layout is centered.
		  if (position == 0 && iImageCol != -1) {
			  LinearLayout ll = (LinearLayout) row.findViewById(R.id.layout01);
			  field.setVisibility(View.GONE);
			  value.setVisibility(View.GONE);
			  ll.setGravity(Gravity.CENTER_HORIZONTAL);

		  }
		  else {
			  // since image column is part of table we need to "shrink" listview. 
			  int iSubstruct = 0;
			  if (iImageCol != -1 && position != 0) iSubstruct = 1;
			  // For example, with a picture column, position 3 shows strHeader[2] and its value,
			  // and the picture column itself still appears as a text row.
			  final int iField = iPos - iSubstruct;
			  field.setText(strHeader[position - iSubstruct]);
			  value.setText(strItemInfo.get(0)[position - iSubstruct]);
			  value.addTextChangedListener(new TextWatcher() {
				    public void afterTextChanged(Editable s) {
				    	// Edits go straight into the shared first row, which isRequiredFieldBlank
				    	// and the Done handler read.
				    	strItemInfo.get(0)[iField] = s.toString();
				    }

				    public void   beforeTextChanged(CharSequence s, int start, int count, int after) {
				    }

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

				});
		  }
		  return(row);
		 }
	 }
}
