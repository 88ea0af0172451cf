package com.garrobex.mobileorder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.garrobex.mobileorder.sdm.SDMRepository;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GridUploadEngine
{

	private static ProfileInfo m_profile = null;

	String ATTACH_IMAGE = "IMAGE";
	String ATTACH_SIGNATURE = "SIGNATURE";
	SQLiteHelper sqlContainer = null;
	// array contains objects to upload
	ArrayList<MGBasicList> gridsUpload = new ArrayList<MGBasicList>(0);
	GridManager mGridManager = new GridManager(); // instance for loading grids
	Context		context = null;
	Handler m_handler = null;
	private String isl_user = "";
	private String isl_pass = "";
	private String strScannerSN = "";
	private int m_iSeqNum = 0;
	String mLastMessage = "";
	private MGListContainer m_GridContainer = new MGListContainer();
	
	
	private class UploadGridTask extends AsyncTask<MGBasicList, Void, Boolean> 
	{

		private ProgressDialog dlgProgress = null;
		
		@Override
		protected Boolean doInBackground(MGBasicList... grids) 
		{
			Boolean bRes = false;
			int		iCount = grids.length;
			String strGridName;
			
			for (int i=0 ; i<iCount ; i++)
			{
				strGridName = grids[i].getListName();
				if (doLoadGrid(strGridName))
				{
					Log.d("MOrder","Upload grid" + grids[i].getListName() + " " + grids[i].m_seqNumb);
					int iStatus;
					int seq;
					// On success the grid gets status 4 and its sequence number goes up by one; on
					// failure it gets status 5, which doStartUploading picks up again on a later
					// run.
					if (doUploadGrid(grids[i])) {
						// set success status
						bRes = true;
						iStatus = MGBasicList.STATUS_UPLOADED;
						
						// The sequence number sent to the server is the value before this
						// increment, so a grid at 7 is uploaded as 7 and stored as 8.
						seq = grids[i].getM_seqNumb()+1;
						
						// update seq number
						grids[i].setM_seqNumb(seq);
						
						Log.d("MOrder","grid uploaded" + grids[i].getListName() + " " + grids[i].m_seqNumb);
						
						// update grid sequence
						setGridSeqNumber(grids[i].getListName(), seq);
					} else {
						iStatus = MGBasicList.STATUS_FAIL;
					}
					// set grid status
					grids[i].setListStatus(iStatus);
					// The new status is written to the serialized grid and to the container row,
					// so both agree when the container is read again.
					grids[i].serializeObject(null);
					
					// set status
					setGridStatus(strGridName, iStatus);
				}
				else
				{
					// A grid that cannot be opened is kept as a "_"-prefixed backup file, and its
					// container row is deleted so it is never queued again.
					mLastMessage = "Uploading grid is broken.\nIt will be removed from manager.";
					MobileOrderApp.gLogger.putt("GridUploadEngine unable to load grid for uploading. Looks like grid is broken. Remove it.\n");
					
					// get file
					File file = new File(MobileOrderApp.DB_PATH, strGridName+".sql");
					File filenew = new File(MobileOrderApp.DB_PATH, "_"+strGridName+".sql");
					// rename file as to backup
				    file.renameTo(filenew);
					
				    MobileOrderApp.gLogger.putt("broken file renamed to _%s.sql\n", strGridName);
				    
					// delete broken sql from container
					sqlContainer.deleteRow("main", String.format("listname=\"%s\"", strGridName));
					
					MobileOrderApp.gLogger.putt("Grid removed\n");
					
				}
			}
			
			return bRes;
		}
		
		@Override
		protected void onPreExecute() 
		{
			dlgProgress = new ProgressDialog(context);
			dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlgProgress.setMessage("Uploading order...");
			dlgProgress.setIndeterminate(false);
			dlgProgress.setCancelable(false);
			dlgProgress.show();
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			
			dlgProgress.dismiss();
			
			if (mLastMessage.contains("Error:"))
				showAlert(mLastMessage);
			else
				Toast.makeText(context, mLastMessage, Toast.LENGTH_LONG).show();
			
			// A true result means at least one grid in this batch was uploaded, so the next queued
			// grid is started with the same credentials; a failed upload ends the chain here and
			// only message 11 is sent.
			if (result)
			{
				// process next grid
				if (doStartUploading(context, isl_user, isl_pass, strScannerSN, m_iSeqNum) == false)
				{
					m_handler.obtainMessage(11).sendToTarget();
					m_handler.obtainMessage(25).sendToTarget();
				}
			}
			else
			{
				m_handler.obtainMessage(11).sendToTarget();
			}
		} 
	};
	
	
	public GridUploadEngine(Handler handler)
	{
		// try to open container (create if it is not created yet)
		sqlContainer = new SQLiteHelper(MobileOrderApp.DB_PATH+"/gridcontainer.sql", false);
		// save handler from activity
		m_handler = handler;
		// load container
		m_GridContainer.load();
		
		
	}
	
	public boolean isDatabasLoaded()
	{
		return sqlContainer.isOpened();
	}
	
	/**
	 * set handler
	 * @param h
	 */
	public void setHandler(Handler h)
	{
		m_handler = h;
	}

	public static void setProfile(ProfileInfo profile)
	{
		m_profile = profile;
	}
	
	/**
	 * reload database
	 */
	public void reloadDatabase()
	{
		MobileOrderApp.gLogger.putt("GridUploadEngine.reloadDatabase\n");
		sqlContainer.closeDB();
		sqlContainer.openDB(MobileOrderApp.DB_PATH+"/gridcontainer.sql");
		sqlContainer.setDbSynchronous(true);
	}
	
	public void releaseResources()
	{
		if (sqlContainer.isOpened()) sqlContainer.closeDB();
	}
	
	public boolean doStartUploading(Context ctx, String isluser, String islpass, String scannerSN, int seqnum)
	{
		MGBasicList grid = null;
		
		context = ctx;
		isl_user = isluser;
		isl_pass = islpass;
		strScannerSN = scannerSN;
		// These values are kept in fields because onPostExecute reuses them to start the next
		// grid.
		m_iSeqNum = seqnum;
		
		MobileOrderApp.gLogger.putt("GridUploadEngine.doStartUploading\n");
		MobileOrderApp.gLogger.putt("currently waiting for upload %d grids\n", gridsUpload.size());
		MobileOrderApp.gLogger.putt("container has %d grids\n", sqlContainer.getRowsNumber("main"));
		// load all grids waiting for uploading
		grid = getNextWaitingForUpload();
		
		// Order of sources: grids already queued first, then those with status 5, then those with
		// status 2; a later source is only queried when the earlier one gives nothing.
		if (grid == null)
		{
			// try to load pending transfer
			if (loadGridsWithStatus(MGBasicList.STATUS_FAIL)>0)
			{
				grid = getNextWaitingForUpload();
			}
			else
			{
				// if pending transfer is null, try to return broken transfer
				if (loadGridsWithStatus(MGBasicList.STATUS_WAITING)>0)
				{
					grid = getNextWaitingForUpload();
				}
				else
					return false;
			}
		}
		
		Log.d("MOrder","doStartUploading grid " + grid.getListName());
		MobileOrderApp.gLogger.putt("try to execute task for grid: %s\n", grid.getListName());
		try
		{
			UploadGridTask uploadTask = new UploadGridTask();

			// start uploading
			uploadTask.execute(grid);
		}
		catch (Exception ex)
		{
			MobileOrderApp.gLogger.putt("error: %s\n", ex.toString());
			return false;
		}
				
		return true;
	}
	
	public int getSeqNum() {
		return m_iSeqNum;
	}
	
	/**
	 * Load all grids having status equal param
	 * @param iGridStatus
	 */
	private int loadGridsWithStatus(int iGridStatus)
	{
		ArrayList<String[]> rows;
		int iCnt = 0;
		
		MobileOrderApp.gLogger.putt("GridUploadEngine.loadGridsWithStatus %d\n", iGridStatus);
		if (!sqlContainer.isOpened()) reloadDatabase();
		
		// The select only runs when the queue is empty; with grids still queued this returns 0 and
		// adds nothing.
		if (gridsUpload.size() == 0)
		{
			rows = sqlContainer.select("main", "*", "status="+String.valueOf(iGridStatus), false);
			
			if (rows!= null)
			{
				MobileOrderApp.gLogger.putt("selected %d rows\n", rows.size());
				for (String row[]: rows)
				{
					// deserialize grid
					MGBasicList listObject = (MGBasicList) MGBasicList.deserializeObject(MobileOrderApp.DB_PATH+"/"+row[1]);
					// handle broken serialization
					if (listObject == null)
					{
						// try to use stub
						MGBasicList grid = new MGBasicList();
						grid.setListName(row[1]);
						grid.setListStatus(Integer.valueOf(row[2]));
						grid.setListRowNumber(Integer.valueOf(row[3]));
						// add to uploading list
						gridsUpload.add(grid);
						continue;
					}
					
					// add to uploading list
					gridsUpload.add(listObject);
					
				}
				iCnt = rows.size();
				
			}
			else
				MobileOrderApp.gLogger.putt("nothing founs\n");
		}
		
		return iCnt;
	}
	
	/**
	 * Return first grid from array
	 * @return
	 */
	private MGBasicList getNextWaitingForUpload()
	{
		if (gridsUpload.size() > 0)
		{
			// Removing index 0 hands out grids in the order they were selected.
			return gridsUpload.remove(0);
		}
		
		return null;
	}
	
	/**
	 * set grid status in container and notify handler
	 */
	private void setGridStatus(String strGridName, int iStatus)
	{

		// update status
		sqlContainer.updateData("main", "status", String.valueOf(iStatus), String.format("listname=\"%s\"", strGridName));
		
		m_handler.obtainMessage(23, iStatus, -1, strGridName).sendToTarget();

	}
	
	private void setGridSeqNumber(String strGridName, int seq)
	{
		m_handler.obtainMessage(24, seq, -1, strGridName).sendToTarget();
	}
		
	/**
	 * Load grid
	 */
	private boolean doLoadGrid(String strGridname)
	{
		boolean bRes = false;
		
		// load grid
		if (mGridManager.openGrid(strGridname, false) == true)
		{
			mGridManager.closeGrid();
			bRes = true;
		}
		
		return bRes;
	}
	
	/**
	 * Builds an XML-RPC call to iscanlist.send_multimapping with parameters in a fixed order:
	 * user, password, grid name, data array, scanner serial, sequence number, phone ID, "1.1",
	 * notice email, notes and device name. Every string value is Base64-encoded, and m_profile
	 * must be set before this runs.
	 */
	private StringBuffer createXml(MGBasicList obj)
	{

		StringBuffer postString = new StringBuffer();

		String strSeq = String.valueOf(obj.getM_seqNumb());
		String[] colNames = mGridManager.getHeaders();	// Get list of original headers from grid
		int rowsNum;
		int colNum;

		MobileOrderApp.gLogger.putt("GridUploadEngine.createXml\n");

		StringBuffer orderHeaders = new StringBuffer();
		StringBuffer orderFooters = new StringBuffer();

		// Alternate columns are used only when use_alternate_order is "true", in any case, and the
		// profile returns at least one alternate column; otherwise the normal report is used with
		// order headers and footers.
		String strAlternateOrder = obj.getString("use_alternate_order");
		// get email and notes for upload
		String email_for_upload = m_profile.getVariable("email_for_upload");
		String notes_for_upload = m_profile.getVariable("notes_for_upload");
		String app_device_name = "Some Android device";
		
		if (notes_for_upload == null) notes_for_upload = m_profile.getUploadEmailBody();
		if (email_for_upload == null) email_for_upload = ""; 

		// are we using the alternate order?
		boolean bUseAlternateOrder = false;
		String[] strAltColumns = null;

		if (strAlternateOrder != null)
			bUseAlternateOrder = strAlternateOrder.equalsIgnoreCase("true");

		if (bUseAlternateOrder)
			strAltColumns = m_profile.getReportColumnsAlternateValues();

		if (strAltColumns != null && strAltColumns.length>0) {
			colNames = strAltColumns.clone();
		} else {
			bUseAlternateOrder = false;

			// no order headers when the second column marks missing image files
			if (!colNames[1].contains("Files not found on server during image download"))
				orderHeaders = createOrderHeaders(obj);
	
			orderFooters = createOrderFooters(obj);
			colNames = m_profile.getReportColumnsValues();			// get list of new columns
		}

		// The data array holds a header array, made of two empty strings and the order headers,
		// followed by the products array.
		postString.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<methodCall><methodName>iscanlist.send_multimapping</methodName>"
						+ "<params>"
						+ "<param>" 
						+ "<value><string>"+new String(Base64Coder.encode(isl_user.getBytes()))+"</string></value></param>"
						+ "<param><value><string>"+new String(Base64Coder.encode(isl_pass.getBytes()))+"</string></value></param>"
						+		"<param><value><string>"+new String(Base64Coder.encode(obj.getListName().getBytes()))+"</string></value></param>"		// isl grid name (filename)
						+ "<param><value><array><data>"																					// this is header
						+ "<value><array><data>"
						+ "<value><string></string></value>"
						+ "<value><string></string></value>"
						+ "<value><string>"+new String(Base64Coder.encodeString(orderHeaders.toString()))+"</string></value>"
						+ "</data></array></value>" // end header array
						+ "<value><array><data>"
						+ "<value><string>"+new String(Base64Coder.encode("products".getBytes()))+"</string></value>"
						+ "<value><string>");
			StringBuffer colHeader = new StringBuffer();
			StringBuffer scansLine = new StringBuffer();

			// Output the original column headers if they are to be shown.
			if (m_profile.getShowReportColumns())
			{
				int iPos = 0;
				// The column header line is the Base64 names joined by commas, for example three
				// columns give "a,b,c"; at least one column name is required.
				colHeader.append(new String(Base64Coder.encode(colNames[iPos].getBytes())));
				iPos++;

				for ( ; iPos<colNames.length ; iPos++)
				{
					colHeader.append(",");
					colHeader.append(new String(Base64Coder.encode(colNames[iPos].getBytes())));
				}

			}

			// now loop through each row in the grid.
			rowsNum = mGridManager.getRowNumber();
			colNum = mGridManager.getColumnNumber();

			// don't count the last row - it is empty
			if (rowsNum>0 && mGridManager.isEmptyRow(rowsNum-1)) rowsNum--;

			for (int i=0; i<rowsNum ; i++)
			{
				// list version 2 uses the old fill report engine with a fixed column layout
				if (obj.getListVersion() == 2)
				{
					MobileOrderApp.gLogger.putt("list version is Acme. use old fill report engine\n");
					scansLine.append(new String(Base64Coder.encode(obj.getString("order_num").getBytes()))+",");
					scansLine.append(new String(Base64Coder.encode("ITEM".getBytes()))+",");			// item num
					scansLine.append(new String(Base64Coder.encode(mGridManager.getData(i, 0).getBytes()))+",");	// sku
					scansLine.append(new String(Base64Coder.encode(mGridManager.getData(i, 2).getBytes()))+",");	// initial quantity
					scansLine.append(new String(Base64Coder.encode(mGridManager.getData(i, 3).getBytes()))+",");	// priority
					scansLine.append(new String(Base64Coder.encode(mGridManager.getData(i, 5).getBytes()))+",");	// no rcvd
					scansLine.append(new String(Base64Coder.encode(mGridManager.getData(i, 1).getBytes()))+";");	// sku desc
				} else {
					MobileOrderApp.gLogger.putt("list version is NOT Acme. use new fill report engine\n");
					int[] iColumnOrder = getReportMapping(bUseAlternateOrder);
					String strValue = "";
					String[] straHeaders;

					if (bUseAlternateOrder)
						straHeaders = m_profile.getReportColumnsAlternateKeys();
					else
						straHeaders = m_profile.getReportColumnsKeys();

					for (int j=0; j<iColumnOrder.length ; j++)
					{
						// A negative position means the report key has no grid column, so the
						// profile's own value for that column is used instead.
						if (iColumnOrder[j] >= 0)
						{
							strValue = mGridManager.getData(i, iColumnOrder[j]);
							if (straHeaders[j].startsWith("\"") && straHeaders[j].endsWith("\""))
								strValue = "\""+strValue+"\"";
						}
						else
						{
							// if user specified value for columns, insert it,
							// try to find specified value
							// NOTE:
							// value of each column can be just a string, some variable ("order_total"), list variable ("#sqlhwdi#) or array (string with separators)
							// all of them need to be processed

							if (bUseAlternateOrder)
								strValue = m_profile.getReportColumnAlternateValue(j);
							else
								strValue = m_profile.getReportColumnValue(j);

							if ((strValue != null) && (strValue.length()>0))
							{
								boolean bQuotes = (strValue.startsWith("\"") && strValue.endsWith("\""));

								// if specified value enclosed into quotes remove them (same as header remove quotes before processing)
								if (bQuotes) strValue = strValue.replace("\"", "");

								// look for variable with this name
								String strVariable = obj.getString(strValue);
								if (strVariable != null)
									strValue = strVariable;

								// restore quotes
								if (bQuotes) strValue = "\"" + strValue +"\"";
							}
						}

						// encode value
						scansLine.append(new String(Base64Coder.encode(strValue.getBytes())) + (j<(iColumnOrder.length-1)? "," : ";"));
					}
				}
			}

			// Now add the attachments
			StringBuffer attachments = new StringBuffer();
			// Attachments carry only separators, colNum-1 per row: with colNum 4 and 2 rows this
			// gives ",,;,,;". With colNum 1 nothing is added.
			for (int i=0; i<rowsNum ; i++) {
				for (int j=1; j<colNum; j++) {
					attachments.append((j<(colNum-1)? "," : ";"));
				}
			}

			// Footers come after the last product row in the same scans string.
			scansLine.append(orderFooters.toString());

			postString.append(new String(Base64Coder.encode(colHeader.toString().getBytes())) + "</string></value>"
						+	"<value><string>"+new String(Base64Coder.encode(scansLine.toString().getBytes()))+"</string></value>"
						+	"<value><string>"+ attachments + "</string></value>");


		postString.append("</data></array></value></data></array></value></param>"
						+	"<param><value><string>"+new String(Base64Coder.encode(strScannerSN.getBytes()))+"</string></value></param>"
						+	"<param><value><string>"+new String(Base64Coder.encode(strSeq.getBytes()))+"</string></value></param>"
						+	"<param><value><string>"+new String(Base64Coder.encode(SDMRepository.INSTANCE.getPhoneID().getBytes()))+"</string></value></param>"
						+ "<param><value><string>1.1</string></value></param>"
						// email address of person to send notice of upload
						+ "<param><value><string>"+new String(Base64Coder.encode(email_for_upload.getBytes()))+"</string></value></param>"
						// notes to add to the email sent to the person
						+ "<param><value><string>"+new String(Base64Coder.encode(notes_for_upload.getBytes()))+"</string></value></param>"
						// name or model of the device which is sending the upload
						+ "<param><value><string>"+new String(Base64Coder.encodeString(app_device_name))+"</string></value></param>");
	
		postString.append("</params>" + "</methodCall>");

		return postString;

	}

	/**
	 * Each column in the report has a corresponding key which maps it to a column
	 * in the grid manager. This method builds that mapping.
	 *
	 * @param   bAlternateReport Get mapping for main or alternate report
	 *
	 * @return the mapping array for the report columns to grid manager columns
	 */
	private int[] 	getReportMapping(boolean bAlternateReport)
	{
		// get number of columns
		int iNum;
		String[] strColumnKeys;

		if (bAlternateReport)
		{
			iNum = m_profile.getReportColumnsAlternateNum();
			strColumnKeys = m_profile.getReportColumnsAlternateKeys();
		}
		else
		{
			iNum = m_profile.getReportColumnsNum();
			strColumnKeys = m_profile.getReportColumnsKeys();
		}

		// One entry per report column, holding the grid position of the column that its key maps
		// to; a negative entry is treated as not found by createXml.
		int[] icolumns = new int[iNum];
		
		// build actual mapping. report order column -> gridmanager column position
		for (int i=0; i<iNum; i++)
		{
			boolean bQuotes = false;
			// get column key
			String strColumnKey = strColumnKeys[i];
			
			// Quotes around a key are stripped before lookup; createXml checks the quoted key
			// again to quote the value it sends.
			bQuotes = strColumnKey.startsWith("\"") && strColumnKey.endsWith("\"");
			
			// remove quotes
			if (bQuotes)
				strColumnKey = strColumnKey.replace("\"", "");
			
			// get column label
			String gridcolumn = m_profile.getGridColumnLabel(strColumnKey);
			// rebuild map
			icolumns[i] = mGridManager.getColumnPos(gridcolumn);

		}
		return icolumns;
	}
	

	/**
	 * Create order headers string (if vars defined)
	 *
	 * @param   obj The MGBasicList item to send
	 *
	 * @return the StringBuffer containing the final order
	 */
	
	private StringBuffer createOrderHeaders(MGBasicList obj)
	{
		StringBuffer oheaders = new StringBuffer();
		
		String[] straHeaders;			// current order header array

		// The profile is reloaded from MobileOrder.mosp here instead of using m_profile.
		ProfileInfo profile = ProfileJSONHandler.loadActiveProfile("MobileOrder.mosp");	// load current profile
		if (profile !=null)
		{
			profile.make();		// make order header enumeration
			
			// Each header group becomes Base64 values joined by commas and ends with ";"; an empty
			// group gives just ";".
			while ((straHeaders = profile.getNextOrderHeader()) != null)
			{
				// search variable, if found append it to order header string 
				for (String strOrderHeader: straHeaders)
				{
					if (strOrderHeader != null)
					{
						String strValue = "";
						
						boolean bQuotes = (strOrderHeader.startsWith("\"") && strOrderHeader.endsWith("\""))? true: false;
						// if variable enclosed into quotes remove them
						if (bQuotes) strOrderHeader = strOrderHeader.replace("\"", "");
						
						// look for variable with this name
						Object oValue = obj.getVariable(strOrderHeader);
						// Array variables are sent as one comma-joined value, and each element is
						// quoted when the key was quoted.
						if ((oValue != null) && (oValue.getClass().isArray()))
						{
							// if variable array prepare proper result
							
							try
							{
								String[] straValue = (String[]) oValue;
								
								strValue = straValue[0];
								if (bQuotes) strValue = "\""+strValue+"\"";
								
								for (int i=1; i<straValue.length; i++)
								{
									// add rest values not forgetting about potential quotes
									if (bQuotes)
										strValue += ",\"" + straValue[i] +"\"";
									else
										strValue += "," + straValue[i];
								}
								
							}
							catch (ClassCastException ex)
							{
								MobileOrderApp.gLogger.putt("unable to class cast: %s\n", ex.toString());
							}
						}
						else
						{
							// variable not found check customer headers
							strValue = obj.getString(strOrderHeader);
							String strCustomerHeaders = obj.getString("customer_headers");
							
							// check does we have customer fields
							if (strCustomerHeaders!= null)
							{
								// customer_headers and customer_info are parallel comma lists:
								// with headers "A,B" and info "x,y", header B takes the value y.
								String[] straCustomerHeaders = strCustomerHeaders.split(",");
								for (int i=0; i<straCustomerHeaders.length; i++)
								{
									// compare current value from ENUMERATION with customer header
									if (strOrderHeader.contentEquals(straCustomerHeaders[i]))
									{
										// ok, it is customer field, take a look to customer values
										String strCustomerInfo = obj.getString("customer_info");
										String[] straCustomerInfo = strCustomerInfo.split(",");
										
										// get value at same position (index) as variable name
										strValue = straCustomerInfo[i];
										break;
									}
								}
							}
						}
							
						// if variable is not defined, use the header name itself
						if (strValue == null) 
							strValue = strOrderHeader; 
						
						if (bQuotes) strValue = "\"" +strValue +"\"";
						
						oheaders.append(new String(Base64Coder.encode(strValue.getBytes())) + ",");
					}
				}
				// remove last ','
				if (oheaders.lastIndexOf(",") == (oheaders.length()-1))
					oheaders.setLength(oheaders.length()-1);
				
				oheaders.append(";");
			}
		}
		
		return oheaders;
	}
		
	/**
	 * Create order footers string (if vars defined)
	 *
	 * @param   obj The MGBasicList item to send
	 *
	 * @return the StringBuffer containing the final order
	 */
	private StringBuffer createOrderFooters(MGBasicList obj)
	{
		StringBuffer ofooters = new StringBuffer();
		
		String[] straFooters;			// current order footer array

		ProfileInfo profile = ProfileJSONHandler.loadActiveProfile("MobileOrder.mosp");	// load active profile
		if (profile != null)
		{
			profile.make();		// make order footer enumerator
			
			// search for footer fields if found append its value to ofooters string 
			while ((straFooters = profile.getNextOrderFooter()) != null)
			{
				for (String strOrderFooter: straFooters)
				{
					if (strOrderFooter != null)
					{
						String strFooter = "";
					
						boolean bQuotes = (strOrderFooter.startsWith("\"") && strOrderFooter.endsWith("\""))? true: false;
						// if variable is enclosed into quotes remove them
						if (bQuotes) strOrderFooter = strOrderFooter.replace("\"", "");
						
						// look for variable with this name
						Object oValue = obj.getVariable(strOrderFooter);
						if ((oValue != null) && (oValue.getClass().isArray()))
						{
							try
							{
								String[] straValue = (String[]) oValue;
								
								strFooter = straValue[0];
								if (bQuotes) strFooter = "\""+strFooter+"\"";
								
								for (int i=1; i<straValue.length; i++)
								{
									// add rest values not forgetting about potential quotes
									if (bQuotes)
										strFooter += ",\"" + straValue[i] +"\"";
									else
										strFooter += "," + straValue[i];
								}
								
							}
							catch (ClassCastException ex)
							{
								MobileOrderApp.gLogger.putt("unable to class cast: %s\n", ex.toString());
							}
						}
						else
						{
							// search value, if found append it to footers
							strFooter = obj.getString(strOrderFooter);
						}
						
						// For footers the customer fields are only checked when no list variable
						// with that name exists.
						if (strFooter== null)
						{
							// check key in customer info
							String strCustomerHeaders = obj.getString("customer_headers");
							
							// check does we have customer fields
							if (strCustomerHeaders!= null)
							{
								String[] straCustomerHeaders = strCustomerHeaders.split(",");
								for (int i=0; i<straCustomerHeaders.length; i++)
								{
									// compare current value from ENUMERATION with customer header
									if (strOrderFooter.contentEquals(straCustomerHeaders[i]))
									{
										// ok, it is customer field, take a look to customer values
										String strCustomerInfo = obj.getString("customer_info");
										String[] straCustomerInfo = strCustomerInfo.split(",");
										
										// get value at same position (index) as variable name
										strFooter = straCustomerInfo[i];
										break;
									}
								}
							}
						}
						
						// if value is not defined use the footer name itself
						if (strFooter == null)
							strFooter = strOrderFooter;
						// if value is dfined and field is enclosed into quotes wrap value into quotes
						else
							if (bQuotes)	strFooter = "\"" +strFooter +"\"";
						
						
						ofooters.append(new String(Base64Coder.encode(strFooter.getBytes())) + ",");
					}
				}
				
				// remove last ','
				if (ofooters.lastIndexOf(",") == (ofooters.length()-1))
					ofooters.setLength(ofooters.length()-1);
				
				ofooters.append(";");
			}
		}
		
		return ofooters;
	}
	
	
	/**
	 * Upload order 
	 */
	private boolean doUploadGrid(MGBasicList obj)
	{
		boolean bRes = false;
		
		// output request body xml data into the log file
		StringBuffer strXmlRequest = createXml(obj);
		
		MobileOrderApp.gLogger.putt("iScanList request (%d):\n", strXmlRequest.length());
		// Only requests under 5000 characters are logged, and the Base64 password is replaced by
		// asterisks first.
		if (strXmlRequest.length()<5000)
		{
			// mask the password before logging
			String strLogged = strXmlRequest.toString();
			if (isl_pass.length() > 0)
				strLogged = strLogged.replace(new String(Base64Coder.encode(isl_pass.getBytes())), "********");
			MobileOrderApp.gLogger.putt("%s\n", strLogged);
		}
		
		
		// set default timeout for http connection
    DefaultHttpClient httpclient = new DefaultHttpClient();
    // This first client only supplies the default parameters, with a 15 second connect and socket
    // timeout set on them; httpClient below is built from them.
    final HttpParams params = httpclient.getParams();
    int timeout_millis = 15*1000;	// in milliseconds 15 seconds
    HttpConnectionParams.setConnectionTimeout(params, timeout_millis);
    HttpConnectionParams.setSoTimeout(params, timeout_millis);
    
    DefaultHttpClient httpClient = new DefaultHttpClient(params);
	    HttpHost targetHost;
	    
			targetHost = new HttpHost("cloud.example", 443, "https");
					HttpPost httpPost = new HttpPost("https://cloud.example/upload_scanlist.php");
					httpPost.addHeader("Accept", "text/xml");
					httpPost.addHeader("Content-Type", "text/xml");
					
					// add extra headers
					httpPost.addHeader("OID", obj.getString("order_num"));
					httpPost.addHeader("CID", obj.getString("customer_id"));
					httpPost.addHeader("customername", obj.getString("customer_name"));
					httpPost.addHeader("applicationname", "MobileOrder "+MobileOrder.VER_INFO);
					httpPost.addHeader("Isl-Device-ID",SDMRepository.INSTANCE.getPhoneID());

					MobileOrderApp.gLogger.putt("customername: %s\n", obj.getString("customer_name"));
					MobileOrderApp.gLogger.putt("CID: %s\n", obj.getString("customer_id"));
					MobileOrderApp.gLogger.putt("OID: %s\n", obj.getString("order_num"));

					// add order total to header unless list is version 2 or an image download report
					String[] colNames = mGridManager.getHeaders();	// Get list of original headers from grid
					
					// OrderTotal is left out for version 2 lists and for image-download reports,
					// matching the header skip in createXml.
					if ((obj.getListVersion() != 2)
							&& !colNames[1].contains("Files not found on server during image download")) {
						httpPost.addHeader("OrderTotal", obj.getString("order_total"));
					}


					try
					{
						String strXml = new String(strXmlRequest.toString());
						ByteArrayEntity bentity = new ByteArrayEntity(strXml.getBytes());
						bentity.setContentType("application/xml");						
						httpPost.setEntity(bentity);
						HttpResponse rresponse = httpClient.execute(targetHost, httpPost);

						HttpEntity entity = rresponse.getEntity();

						if (entity != null)
						{
							MobileOrderApp.gLogger.putt("Have result from iScanList\n");
							InputStream instream = entity.getContent();
							byte[] results = new byte[1024];
							// Only one read is made into a 1024-byte buffer, so at most 1023 bytes
							// of the reply are examined.
							int results_len = instream.read(results, 0, results.length-1);
							instream.close();
							byte[] results_trimmed = new byte[results_len];

							for (int x=0; x<results_len; x++)
							{
								results_trimmed[x] = results[x];
							}

							String resultss = new String(results_trimmed);
							Log.d("MOrder","CIH response full"+resultss);
							MobileOrderApp.gLogger.putt("iScanList response:\n%s", resultss);
							// get message from server response
							resultss = getMessage(resultss);
							
							Log.d("MOrder","CIH response"+resultss);
							// An "Invalid request" reply is a failure, and so is any "Error:"
							// reply except the upgrade notice for limited accounts, which counts
							// as a successful upload.
							if (resultss.contains("Invalid request"))
							{
								mLastMessage = "Upload failed: Invalid request";
							}
							else
							{
								if (resultss.contains("Error:"))
								{
									mLastMessage = resultss;
									MobileOrderApp.gLogger.putt("Error detected: %s\n", mLastMessage);
									if (resultss.contains("Please upgrade this account to send more rows."))
									{
										MobileOrderApp.gLogger.putt("Limited account detected.\n");
										// just ignore limited account, and recognize this as succesfull upload
										bRes = true;
									}
								}
								else
								{
									// no errors
									int rowsNum = mGridManager.getRowNumber();

									// don't count the last row - it is empty
									if (rowsNum>0 && mGridManager.isEmptyRow(rowsNum-1)) rowsNum--;

									// The reported count excludes a trailing empty row, as
									// createXml does.
									mLastMessage = "Uploaded "+rowsNum+" rows to cloud.example";

									bRes = true;
								}
							}

						}
						else
						{
							MobileOrderApp.gLogger.putt("null results from ISL\n");
							Log.e("MobileOrder","null results from ISL");
							mLastMessage = "Upload Failed: null reply from server";
						}

						Log.e("MobileOrder","+++ iScanList upload done");
					}
					catch (Exception ex)
					{
							// Any exception, including timeouts, is reported as a missing network
							// and returns false, so the grid gets status 5 and is retried.
							Object[] os = new Object[] {String.format("ISL upload exception: %s", ex.toString())};
						MobileOrderApp.gLogger.putt("%s\n", os);
						mLastMessage = "Notice: Network not detected."+"\n"
								+"Order saved, and will be uploaded when network connects";
						ex.printStackTrace();
						Log.e("MobileOrder",ex.toString());
					}
					finally
					{
						httpClient.getConnectionManager().shutdown();
						httpclient.getConnectionManager().shutdown();
					}

		return bRes;
				
	}
	
   /**
    * Take the xml reposonse from iScanList and return the message enclosed in <value><string> 
    * 
    * @param strResponse
    * @return
    */
	private String getMessage(String strResponse)
	{
			String strRes = strResponse;
			
			// looking for message
			
			// search start tag
			int iBeg = strResponse.indexOf("<value><string>");
			// A start tag at index 0 is not matched; when either tag is missing the whole response
			// is returned.
			if (iBeg > 0)
			{
				// search end tag
				int iEnd = strResponse.indexOf("</string></value>");
				if (iEnd > 0)
				{
					// 15 is the length of "<value><string>", so the text between the first start
					// tag and the first end tag is returned.
					strRes = strResponse.substring(iBeg+15, iEnd);
				}
			}
			
			return strRes;
	
	}

	private void showAlert(String strMessage)
	{
		// Needs a Context that can show dialogs, and it is called from onPostExecute on the UI
		// thread.
		AlertDialog.Builder downloadDialog = new AlertDialog.Builder(context);
    downloadDialog.setTitle("MobileOrder");
    downloadDialog.setMessage(strMessage);
    downloadDialog.setPositiveButton("Ok",null);
    downloadDialog.show();
	}

}
