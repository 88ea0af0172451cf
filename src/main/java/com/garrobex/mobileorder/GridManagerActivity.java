/*
 * Shows the grids held by an MGListContainer in a searchable list, and offers a context menu to
 * delete one, edit one, queue one for upload, or remove every uploaded grid. onCreate loads the
 * container, binds IconicAdapter to its items list and sets RESULT_CANCELED as the default result.
 * Leaving through home or back returns RESULT_OK with no extras, while choosing edit returns the
 * GM_EDIT action and the grid name. Static members connect other code to the screen: isShown reads
 * the launch flag, setParentHandler stores the handler that doUpload sends message 12 to, and
 * refreshview posts message 11, which reloads the container and redraws the list.
 */
package com.garrobex.mobileorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class GridManagerActivity 
				extends AppCompatActivity 
				implements SearchView.OnQueryTextListener {
	/**
	 * Loaded in onCreate and again on message 11, and closed in onDestroy; IconicAdapter is built
	 * on its items list.
	 */
	private MGListContainer m_mgListContainer = new MGListContainer();
	private ListView listView;
	private SearchView mSearchView;
	
	/**
	 * Must be set through setParentHandler before an upload is requested, because doUpload sends
	 * to it without a null check.
	 */
	private static Handler parentHandler = null;
	/**
	 * Holds the handler of the most recently created instance, so refreshview reaches that screen.
	 */
	private static Handler tmpHandler = null;
	/**
	 * Set in onCreate and cleared only by the home and back exits; doEdit and onDestroy leave it
	 * true.
	 */
	private static boolean m_bLaunched = false;
	private ProfileInfo m_profile;
	private static final int REQUEST_SET_MANAGER_OPTIONS = 1;
	/**
	 * The profile name the caller passes as the "mosp" extra; checkGridMosp compares each grid's
	 * stored "mosp" value with it.
	 */
	private String m_strMospName = "";	
	/**
	 * Codes for the "action" result extra; this class only ever sends GM_EDIT.
	 */
	public static final int GM_EDIT = 1;
	public static final int GM_DELETE = 2;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		m_strMospName = getIntent().getStringExtra("mosp");
		MobileOrderApp.gLogger.putt("GridManagerActivity.onCreate\n");		
		// The container must be loaded before the adapter is created, because the adapter wraps
		// its items list.
		m_mgListContainer.load();
		MobileOrderApp.gLogger.putt("container loaded\n");
		m_bLaunched = true;
		setContentView(R.layout.grid_manager);
				
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        listView = (ListView) findViewById(R.id.list_view);
		
		m_profile = MobileOrder.getMospProfile();
		
		if (m_mgListContainer.items != null) {
			listView.setAdapter(new IconicAdapter(this));
		}
		
		// Becomes the result if the screen closes without an explicit exit; home, back and edit
		// each replace it with RESULT_OK.
		setResult(RESULT_CANCELED);
		
		// note we are registering the context menu for entire list view not individual items.
		registerForContextMenu(listView);
		loadPreferences();

		mSearchView = (SearchView) findViewById(R.id.searchView1);
		// With text filtering enabled, setFilterText in onQueryTextChange runs IconicAdapter's
		// Filter.
		listView.setTextFilterEnabled(true);

		setupSearchView();
		// Published so the static refreshview can post to this instance.
		tmpHandler = handler;
	}

	private void setupSearchView() {
		mSearchView.setIconifiedByDefault(false);
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setSubmitButtonEnabled(true);
		mSearchView.setQueryHint("Tap order name");
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// An empty query removes the filter; any other text is matched case-insensitively against
		// grid names.
		if (TextUtils.isEmpty(newText)) {
			listView.clearTextFilter();
		} else {
			listView.setFilterText(newText);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit to SearchView's default handling, because filtering
		// already follows each change of text.
		return false;
	}

	public static void setParentHandler(Handler handler) {
		parentHandler = handler;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		MobileOrderApp.gLogger.putt("GridManagerActivity.onDestroy.\n");
		m_mgListContainer.close();
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gridmanager_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent result = new Intent();
			// The result intent carries no "action" extra, which distinguishes a plain exit from
			// an edit.
			setResult(RESULT_OK, result);
			m_bLaunched = false;
			finish();
			return true;
			
		case R.id.manager_options:
			Intent optionsIntent = new Intent(this, ManagerOptionsActivity.class);
			startActivityForResult(optionsIntent,REQUEST_SET_MANAGER_OPTIONS);
			return false;
		case R.id.manager_order_removing:
			doShowManagerOptions();
			return false;
		default:
			return false;
		}
	}
	
	private void doShowManagerOptions() {
		Intent optionsIntent = new Intent(getApplicationContext(), OrderDeleteManagerOptionsActivity.class);
		startActivity(optionsIntent);		
	}
	
	public void loadPreferences() {
	}
	
	/*
	 * Handles selection on context menu: delete, edit, remove uploaded, upload now.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {		
		// IconicAdapter does not override getItemId, so ArrayAdapter's id equals the position in
		// the list as currently shown, filtered or not; every case below uses it as that position.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {	
		
		case R.id.delete:
			askForDelete( (int) info.id);
			break;
			
		case R.id.edit:
			if (checkGridMosp(info.id)) {
				doEdit(info.id);
			}
			break;			
		case R.id.remove_uploaded:
			askForRemoveUploaded();
			break;
		case R.id.upload_now:
			doUpload( (int) info.id);
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Reads the "mosp" value stored for the grid at this position and blocks editing when the
	 * value exists and differs from the screen's profile; grids with no stored value pass. For
	 * example, with profile "A" and a stored value "B", an alert names "B" and false is returned.
	 */
	private boolean checkGridMosp(long id) {
		IconicAdapter ia = (IconicAdapter) listView.getAdapter();
		String strEditGridName = ia.getItem((int) id).getListName();
		String strGridMosp = m_mgListContainer.getVarString(strEditGridName, "mosp"); 
		
		if (strGridMosp != null && !m_strMospName.contentEquals(strGridMosp) ) {
			alert(String.format("Selected grid was edited with different profile.\nPlease choose different grid or download profile '%s'",
					strGridMosp));
			return false;
		}
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.gridmanager_context, menu);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int selPos = info.position;		
		IconicAdapter ia = (IconicAdapter) listView.getAdapter();
		// The header shows the name of the grid that was long-pressed.
		menu.setHeaderTitle(ia.getItem(selPos).getListName());
	}

	/*
	 * Returns the edit action and the name of the grid to edit to the caller.
	 */
	private void doEdit(long id) {
		Intent result = new Intent();		
		IconicAdapter ia = (IconicAdapter) listView.getAdapter();		
		String strEditGridName = ia.getItem((int) id).getListName();
				
		result.putExtra("action", GM_EDIT);
		result.putExtra("grid", strEditGridName);
		// Finishing with this result returns the chosen grid name to the caller.
		setResult(RESULT_OK, result);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		Intent result = new Intent();
		setResult(RESULT_OK, result);
		m_bLaunched = false;
		finish();
	}
	
	public static boolean isShown() {
		return m_bLaunched;
	}
	
	/**
	 * The position of the grid waiting for delete confirmation; the Yes listener reads it back
	 * when it runs.
	 */
	int m_dwDeleteListId = -1;
	private void askForRemoveUploaded(){
		AlertDialog.Builder deleteUploadedDialog = new AlertDialog.Builder(this);
		deleteUploadedDialog.setTitle("Mobile Order"); 
		deleteUploadedDialog.setMessage("Do you want to delete all uploaded grids?");
		deleteUploadedDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {  
		public void onClick(DialogInterface dialogInterface, int i) {    
				int iPos = -1;
				IconicAdapter ia = (IconicAdapter) listView.getAdapter();
			    boolean bRes = false;
			    // Repeats the status search until it returns a negative index, removing each match
			    // from the container and from the list shown (filtered or not). Status 4 is the one
			    // drawn with the uploaded icon.
			    while ((iPos = m_mgListContainer.getIndexByStatus(0, MGBasicList.STATUS_UPLOADED) ) >= 0 ) { 
			    	// The list is fetched before removal, because afterwards this index no longer
			    	// refers to it.
			    	MGBasicList basiclist = m_mgListContainer.getListByIndex(iPos);
			        // Only the result of the last removal is kept; it stays false when no grid has
			        // the uploaded status, and that triggers the toast.
			        bRes = m_mgListContainer.removeGrid(iPos);
			        // The list is removed by object, not by index, because while a filter is
			        // active positions in the shown list need not match the container's indexes.
			        ia.list.remove(basiclist);
			    }			    
			    ia.notifyDataSetChanged();
			    if (!bRes) {
			    	Toast.makeText(getApplicationContext(), "Nothing to delete", Toast.LENGTH_LONG).show();
				}
				}});		
		deleteUploadedDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {  
		public void onClick(DialogInterface dialogInterface, int i) {}});  
		deleteUploadedDialog.show();	
	}

	private void doUpload(int iPos) {
		IconicAdapter ia = (IconicAdapter) listView.getAdapter();
		// The grid is named by its position in the shown list, then updated in the container by
		// name.
		String strUploadListname = ia.getItem( iPos).getListName();
		// 2: waiting for upload
		m_mgListContainer.setListStatus(strUploadListname, MGBasicList.STATUS_WAITING);
		// The waiting status is saved before the parent handler is notified.
		m_mgListContainer.save(true);
		ia.notifyDataSetChanged();

		// Message 12 goes to the handler registered through setParentHandler.
		parentHandler.obtainMessage(12).sendToTarget();
		
	}

	private void askForDelete(int id) {
		m_dwDeleteListId = id;
		IconicAdapter ia = (IconicAdapter) listView.getAdapter();
		String strDeleteListname = ia.getItem(m_dwDeleteListId).getListName();
		
		AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);
	    deleteDialog.setTitle("Mobile Order"); 
	    deleteDialog.setMessage("Do you want to delete grid " + strDeleteListname + "?");
	    deleteDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {  
	    public void onClick(DialogInterface dialogInterface, int i) {    
	    		IconicAdapter ia = (IconicAdapter) listView.getAdapter(); 
				// The grid is looked up again from the stored position when Yes is pressed.
				String strDeleteListname = ia.getItem(m_dwDeleteListId).getListName();
			    m_mgListContainer.removeGrid(strDeleteListname,false);
			    // ArrayAdapter.remove works on the list given to its constructor, the container's
			    // items, and redraws the list.
			    ia.remove(ia.getItem(m_dwDeleteListId));
			    }});		
	    deleteDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {  
	    public void onClick(DialogInterface dialogInterface, int i) {}});  
	    deleteDialog.show();
	}
	
	private void alert(String strMessage) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Mobile Order"); 
		alertDialog.setMessage(strMessage);
        alertDialog.setPositiveButton("Done", null);  
        alertDialog.show();
	}
			
	/**
	 * Keeps its own list field, which getCount, getItem and getView read, so the filter can show a
	 * subset by replacing list; orig keeps the full list from the first filter run.
	 */
	class IconicAdapter extends ArrayAdapter<MGBasicList> implements Filterable {
		Activity context;
		public ArrayList<MGBasicList> list;
		public ArrayList<MGBasicList> orig;
		
		IconicAdapter(Activity context) {
			super(context, R.layout.grid_field, m_mgListContainer.items);			
			this.context = context;
			list = m_mgListContainer.items;
		}

		@Override
		public Filter getFilter() {
			return new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					final FilterResults oReturn = new FilterResults();
					final ArrayList<MGBasicList> results = new ArrayList<MGBasicList>();
					// The first run captures the unfiltered list, so later queries search every
					// grid and not only the previous result.
					if (orig == null)
						orig = list;
					if (constraint != null) {
						if (orig != null && orig.size() > 0) {
							// Matching is a case-insensitive substring test; for example "ord"
							// matches a grid named "Order12".
							for (final MGBasicList g : orig) {
								if (g.getListName().toLowerCase()
										.contains(constraint.toString().toLowerCase()))
									results.add(g);
							}
						}
						oReturn.values = results;
					}
					return oReturn;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					list = (ArrayList<MGBasicList>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		
		@Override
		public int getCount() {
			return list.size();
		}
		
		@Override
		public MGBasicList getItem(int index) {
			return list.get(index);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View row = context.getLayoutInflater().inflate(R.layout.grid_field, null);
			TextView label = (TextView)row.findViewById(R.id.label);
			TextView info = (TextView)row.findViewById(R.id.info);
			TextView company = (TextView)row.findViewById(R.id.company);			
			TextView status = (TextView)row.findViewById(R.id.status);
			ImageView icon = (ImageView)row.findViewById(R.id.icon);
			
			String strListName = list.get(position).getListName();

			label.setText(strListName);
			
			String strPO = "";
			
			// The order-number suffix is added only when the profile's order-manager setting
			// equals "PO", ignoring case. With order_num "1234" and no company name, the line
			// reads "Company unknown - 1234".
			if (m_profile != null) {
				String strShowInOrder = m_profile.getShowInOrderManager();
				if (strShowInOrder != null) {
					if (strShowInOrder.equalsIgnoreCase("PO")) {
						strPO = list.get(position).getString("order_num");
						if (strPO == null) strPO = "";
						else strPO = " - " + strPO;
					}
				}
			}
			
			String strCompany = list.get(position).getString(MGListContainer.VAR_COMPANY_NAME);
			if (strCompany == null || strCompany.length() == 0) strCompany = "Company unknown";
			company.setText(strCompany + strPO);			
			
			info.setText("Rows: " + String.valueOf(list.get(position).getListRowNumber()));
			int iStatus = list.get(position).getListStatus();
			status.setText("Status: " + MGBasicList.getStatusString(iStatus));
			
			// icon by list status
			switch (iStatus) {
			case MGBasicList.STATUS_DISCARDED:
				icon.setImageResource(R.drawable.ic_menu_grid_discarded);
				break;
			case MGBasicList.STATUS_SERVER_ERROR:
				icon.setImageResource(R.drawable.ic_menu_grid_server_error);
				break;
			case MGBasicList.STATUS_FAIL:
				icon.setImageResource(R.drawable.ic_menu_grid_upload_fail);
				break;
			case MGBasicList.STATUS_UPLOADED:
				icon.setImageResource(R.drawable.ic_menu_grid_uploaded);
				break;
			case MGBasicList.STATUS_UPLOADING:
				icon.setImageResource(R.drawable.ic_menu_grid_uploading);
				break;
			case MGBasicList.STATUS_WAITING:
				icon.setImageResource(R.drawable.ic_menu_grid_waiting);
				break;
			case MGBasicList.STATUS_NOTUPLOADED:
				icon.setImageResource(R.drawable.ic_menu_grid_new);
				break;
			case MGBasicList.STATUS_EDITING:
				icon.setImageResource(R.drawable.ic_menu_grid_edit);
				break;
			case MGBasicList.STATUS_CONNECTION_BROKEN:
				icon.setImageResource(R.drawable.ic_menu_grid_connection_broken);
				break;
			default:				
				break;
			}
			
			return row;
		}
	}
	
	/**
	 * Can be called from other classes; the message is handled by the handler created with the
	 * activity on its main thread.
	 */
	public static void refreshview() {
		tmpHandler.obtainMessage(11).sendToTarget();
		return;
	}
	
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				{ 
					MobileOrderApp.gLogger.putt("try to update OrderManager\n");
					// The container is closed and loaded again so it rereads its grids, then the
					// adapter redraws.
					m_mgListContainer.close();
					m_mgListContainer.load();
					IconicAdapter ia = (IconicAdapter) listView.getAdapter();
					ia.notifyDataSetChanged();
				}
				break;
			}
		}
	};
}
