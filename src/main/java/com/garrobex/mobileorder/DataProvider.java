/*
 * Answers search-framework queries against the full-text table "mainFTS" of the item database.
 * Static fields, set outside this class, choose the database path, the description, item-number
 * and extra-description columns, the primary search category and an item-number prefix. query
 * dispatches by URI to suggestions, full search, a single-row fetch or a shortcut refresh. Each of
 * these tries columns in an order set by the primary category and falls back to the next column
 * when a lookup finds nothing. Projection maps alias the chosen columns to the suggestion columns
 * and rowid to _id. Insert, delete and update are not supported.
 */
package com.garrobex.mobileorder;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * {@link ContentProvider} that serves item searches and search suggestions from the item database.
 */
public class DataProvider extends ContentProvider
{
	String TAG = "DataProvider";
	public static String AUTHORITY = "com.garrobex.mobileorder.DataProvider";
	/**
	 * Base URI for search and single-row requests; a row id appended as "data/<id>" selects
	 * GET_WORD.
	 */
	public static final Uri CONTENT_URI = Uri.parse( "content://" + AUTHORITY + "/data" );

	/**
	 * The MIME type of {@link #CONTENT_URI} providing a directory of words.
	 */
	public static final String WORDS_MIME_TYPE = "vnd.android.cursor.dir/vnd.restock.mobileorder";

	/**
	 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single word definition.
	 */
	public static final String DEFINITION_MIME_TYPE = "vnd.android.cursor.item/vnd.restock.mobileorder";

  	// UriMatcher stuff
	private static final int SEARCH_WORDS = 0;
	/**
	 * Codes returned by sURIMatcher, which query and getType switch on.
	 */
	private static final int GET_WORD = 1;
	private static final int SEARCH_SUGGEST = 2;
	private static final int REFRESH_SHORTCUT = 3;
	/**
	 * Static initializers run in textual order, so AUTHORITY is already set when this matcher is
	 * built.
	 */
	private static final UriMatcher sURIMatcher = buildUriMatcher();

	private SQLiteHelper m_sqlHelper;
	/**
	 * Overwritten with the raw query text on every suggestion request.
	 */
	public static String m_strLastTypedWord = "";

	/**
	 * Read on every query and used to rebuild the projection maps each time, so changing them
	 * takes effect on the next request.
	 */
	public static String m_strDatabase = "";
	public static String m_strDescField = "";
	public static String m_strItemNoField = "";
	public static String m_strSearchPrimaryCategory = "";
	public static String m_strExtraDescription = "";
	public static String m_strItemPrefix = "";
	/**
	 * When true, the next suggestion request closes the helper, which forces search to reopen it.
	 */
	public static boolean m_bReopenDB = false;

	private HashMap<String,String> m_DescrMap = null;
	private HashMap<String,String> m_ItemMap = null;
	private HashMap<String,String> m_ExtraDescrMap = null;

	/**
	 * Builds the suggestion column projection map with the description as the first text line.
	 */
	private static HashMap<String,String> buildDescrMap() 
	{
		HashMap<String,String> map = new HashMap<String,String>();
		// Column names are wrapped in double quotes so names with spaces stay valid; with
		// description column "Description" the value is "\"Description\" AS suggest_text_1".
		map.put(m_strDescField, "\"" + m_strDescField + "\" AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
		map.put(m_strItemNoField, "\"" + m_strItemNoField + "\" AS " + SearchManager.SUGGEST_COLUMN_TEXT_2);
		// The FTS rowid stands in for _id and for the intent data and shortcut ids, so a picked
		// suggestion carries the row id later used by getWord.
		map.put(BaseColumns._ID, "rowid AS " +
			BaseColumns._ID);
		map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS " +
			SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "rowid AS " +
			SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
		return map;
	} //buildDescrMap


	/**
	 * Builds the suggestion column projection map used when searching by the extra description field.
	 */
	private static HashMap<String,String> buildExtraDescrMap() 
	{
		HashMap<String,String> map = new HashMap<String,String>();
		map.put(m_strItemNoField, "\"" + m_strItemNoField + "\" AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
		map.put(m_strExtraDescription, "\"" + m_strDescField + "\" AS " + SearchManager.SUGGEST_COLUMN_TEXT_2);
		map.put(BaseColumns._ID, "rowid AS " +
			BaseColumns._ID);
		map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS " +
			SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "rowid AS " +
			SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
		return map;
	} //buildExtraDescrMap


	/**
	 * Builds the suggestion column projection map with the item number as the first text line.
	 */
	private static HashMap<String,String> buildItemnoMap() 
	{
		HashMap<String,String> map = new HashMap<String,String>();
		map.put(m_strItemNoField, "\"" + m_strItemNoField + "\" AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
		map.put(m_strDescField, "\"" + m_strDescField + "\" AS " + SearchManager.SUGGEST_COLUMN_TEXT_2);
		map.put(BaseColumns._ID, "rowid AS " +
			BaseColumns._ID);
		map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS " +
			SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "rowid AS " +
			SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
		return map;
	} //buildItemnoMap


	/**
	 * Builds and returns a UriMatcher that matches either the {@link SearchManager#SUGGEST_URI_PATH_QUERY} path,
	 * {@link SearchManager#SUGGEST_URI_PATH_SHORTCUT} path, or the paths used to search and retrieve items.
	 */
	private static UriMatcher buildUriMatcher()
	{
		// NO_MATCH is the code returned for any URI that matches none of the paths below.
		UriMatcher matcher = new UriMatcher( UriMatcher.NO_MATCH );
		// to search words
		matcher.addURI( AUTHORITY, "data", SEARCH_WORDS );
		// to get a word
		matcher.addURI( AUTHORITY, "data/#", GET_WORD );
		// to get suggestions
		matcher.addURI( AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST );
		matcher.addURI( AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST );
		// to refresh shortcuts
		matcher.addURI( AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT );
		matcher.addURI( AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT );
		return matcher;
	} //buildUriMatcher


	@Override
	public boolean onCreate()
	{
		MobileOrderApp.gLogger.putt( "DataProvider.onCreate\n" );
      	// The helper is opened on whatever m_strDatabase holds at creation and closed at once; the
      	// search methods reopen it on demand when it is closed or the path has changed.
      	m_sqlHelper = new SQLiteHelper( m_strDatabase, false );
      	m_sqlHelper.closeDB();
		return true;
	} //onCreate


	/**
	 * Handles all the searches and suggestion queries from the Search Manager.
	 * When requesting a specific word, the uri alone is required.
	 * When searching for matches, the selectionArgs argument must carry
	 * the search query as the first element.
	 * All other arguments are ignored.
	 */
	@Override
	public Cursor query( Uri uri, String[] projection, String selection, 
		String[] selectionArgs, String sortOrder 
	)
	{
		// For both search cases selectionArgs[0] carries the query text; a null array throws
		// instead of searching.
		switch( sURIMatcher.match(uri) ) 
		{
			case SEARCH_SUGGEST:
				if( selectionArgs == null ) 
					throw new IllegalArgumentException( "selectionArgs must be provided for the Uri: " + uri );
				return getSuggestions( selectionArgs[ 0 ] );

			case SEARCH_WORDS:
				if( selectionArgs == null ) 
					throw new IllegalArgumentException( "selectionArgs must be provided for the Uri: " + uri );
				return search( selectionArgs[ 0 ]);

			case GET_WORD:
				return getWord( uri );

			case REFRESH_SHORTCUT:
				return refreshShortcut( uri );

			default:
				throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
	} //query


	private Cursor getSuggestions( String query )
	{
MobileOrderApp.gLogger.putt("getsuggestion: %s\n", query);
		Cursor crs = null;

		m_strLastTypedWord = query;

		// The text is lowercased before searching.
		String s = query.toLowerCase();

		if( m_bReopenDB )
		{
MobileOrderApp.gLogger.putt("need to reopen DB\n");
			m_sqlHelper.closeDB();
			m_bReopenDB = false;
		}

		// With "Item number" as the category the order is item number, extra description (if
		// configured), then description; otherwise extra description, description, then item
		// number. A column is tried only when the previous search returned null.
		if( m_strSearchPrimaryCategory.contentEquals( "Item number" ) )
		{
			crs = search( s, m_strItemNoField, m_strDescField );
			if( crs == null && m_strExtraDescription != null && m_strExtraDescription.length() > 0 )
				crs = search( s, m_strExtraDescription, m_strItemNoField );
			if( crs == null )
				crs = search( s, m_strDescField, m_strItemNoField );
		}
		else
		{
			if( m_strExtraDescription != null && m_strExtraDescription.length() > 0 )
				crs = search( s, m_strExtraDescription, m_strItemNoField );
			if( crs == null )
				crs = search( s, m_strDescField, m_strItemNoField );
			if( crs == null )
				crs = search( s, m_strItemNoField, m_strDescField );
		}
		return crs;
	} //getSuggestions


	/**
	 * Builds a WHERE clause in which the first word is a prefix MATCH and each later word is a
	 * substring LIKE. For field "Description" and query "red cup" it yields "Description" MATCH
	 * '"red*%"' AND "Description" LIKE '%cup%' (with the column name quoted). Double quotes in the
	 * first word become spaces so the FTS phrase stays closed. Repeated spaces produce empty
	 * words, which add LIKE '%%' and match any value.
	 */
	String getMultiwordRequest( String strPriField, String strQuery )
	{
		String strReq = "";
		String [] straWords = strQuery.split( " " );
		if( straWords != null )
		{
			// single quotes are doubled so the words stay inside the SQL string literals
			strReq = "\"" + strPriField + "\" MATCH '\"" + straWords[ 0 ].replace( "\"", " " ).replace( "'", "''" ) + "*%\"'";

			for( int i = 1; i < straWords.length; i++ )
				strReq = strReq + " AND \"" + strPriField + "\" LIKE '%" + straWords[ i ].replace( "'", "''" ) + "%'";
		} //if straWords != null

		return strReq;
	} //getMultiwordRequest


	/**
	 * Picks the projection map by which configured column strPriField equals; the checks run in
	 * order, so the item-number map wins when names coincide.
	 */
	private Cursor search( String query, String strPriField, String strSecField )
	{
		HashMap<String,String> map = null;
		if( m_strExtraDescription != null && strPriField.contentEquals( m_strExtraDescription ) )
			map = buildExtraDescrMap();
		if( m_strDescField != null && strPriField.contentEquals( m_strDescField ) )
			map = buildDescrMap();
		if( m_strItemNoField != null && strPriField.contentEquals( m_strItemNoField ) )
			map = buildItemnoMap();
		if( !m_sqlHelper.isOpened() || !m_sqlHelper.getName().contentEquals(m_strDatabase) )
			m_sqlHelper.openDB( m_strDatabase );
		String [] strColumns = { "_id", strPriField, strSecField,  SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };
		String [] selectionArgs = null;

		String strSelection = getMultiwordRequest( strPriField, query );

		// With a prefix configured, only item numbers starting with it are returned.
		if( m_strItemPrefix != null && m_strItemPrefix.length() > 0 )
			strSelection += " AND \"" + m_strItemNoField + "\" LIKE '" + m_strItemPrefix + "%'";

		// selectionArgs stays null because all values are written into strSelection.
		return m_sqlHelper.query( "mainFTS", strSelection, selectionArgs, strColumns, map );
	} //search


	/**
	 * Full search opens the database on every call and closes it before returning. The
	 * extra-description column is tried first when configured, then description or item number
	 * depending on whether the category contains "Description".
	 */
	private Cursor search( String query )
	{
		Cursor crs = null;

		m_sqlHelper.openDB( m_strDatabase );
		if( m_strExtraDescription != null && m_strExtraDescription.length() > 0 )
			crs = searchColumn( query, m_strExtraDescription, m_strItemNoField );

		if( crs == null )
		{
			if( m_strSearchPrimaryCategory.contains("Description") )
				crs = searchColumn( query, m_strDescField, m_strItemNoField );
			else
				crs = searchColumn( query, m_strItemNoField, m_strDescField );
		}

		m_sqlHelper.closeDB();
		return crs;
	} //search


	private Cursor searchColumn( String query, String strPriColumn, String strSecColumn )
	{
		Cursor crs = null;
		// An empty query returns null without touching the database.
		if( query.length() > 0 )
		{
			String strReq = getMultiwordRequest( strPriColumn, query );
			crs = m_sqlHelper.selectColumnCursor( "mainFTS", strPriColumn, strReq );

			// A null cursor from the primary column leads to a retry on the secondary column with
			// the same words.
			if( crs == null )
			{
				strReq = getMultiwordRequest( strSecColumn, query );
				crs = m_sqlHelper.selectColumnCursor( "mainFTS", strSecColumn, strReq );
			}
		}
		return crs;
	} //searchColumn


	/**
	 * Fetches one row by the id in the URI. The three maps are rebuilt first so they reflect the
	 * current column settings. The description-first order applies when the category contains
	 * "Description", otherwise item number comes first; the fallback runs when the first cursor is
	 * null or has no rows.
	 */
	private Cursor getWord( Uri uri )
	{
		Cursor crs = null;

		m_DescrMap = buildDescrMap();
		m_ItemMap = buildItemnoMap();
		m_ExtraDescrMap = buildExtraDescrMap();

		boolean bFound = false;
		if( !m_sqlHelper.isOpened() || !m_sqlHelper.getName().contentEquals(m_strDatabase) )
			m_sqlHelper.openDB( m_strDatabase );

		if( !bFound )
		{
			if( m_strSearchPrimaryCategory.contains("Description") )
			{
				crs = getWord( uri, m_strDescField, m_strItemNoField, m_DescrMap );
				if( crs == null || crs.getCount() == 0 )
					crs = getWord( uri, m_strItemNoField, m_strDescField, m_ItemMap );
			}
			else
			{
				crs = getWord( uri, m_strItemNoField, m_strDescField, m_ItemMap );
				if( crs == null || crs.getCount() == 0 )
					crs = getWord( uri, m_strDescField, m_strItemNoField, m_DescrMap );
			}
		}
		return crs;
	} //getWord


	private Cursor getWord( Uri uri, String strPriField, String strSecField, HashMap<String,String> map )
	{
		// The row id is the last path segment of a "data/#" URI and is bound as a query argument.
		String rowId = uri.getLastPathSegment();
		String [] strColumns = { strPriField, strSecField };

		String strSelection = "rowid = ?";
		String [] selectionArgs = { rowId };

		return m_sqlHelper.query( "mainFTS", strSelection, selectionArgs, strColumns, map );
	} //getWord
  

	private Cursor refreshShortcut( Uri uri )
	{
		Cursor crs = null;

		m_DescrMap = buildDescrMap();
		m_ItemMap = buildItemnoMap();
		m_ExtraDescrMap = buildExtraDescrMap();

		if( !m_sqlHelper.isOpened() || !m_sqlHelper.getName().contentEquals(m_strDatabase) )
			m_sqlHelper.openDB( m_strDatabase );

		// A configured extra-description column is tried before the category order.
		if( m_strExtraDescription != null && m_strExtraDescription.length() > 0 )
			crs = refreshShortcut( uri, m_strExtraDescription, m_strItemNoField, m_ExtraDescrMap );

		if( crs == null )
		{
			// An exact match on "Description" is needed here, whereas getWord accepts any category
			// containing that word.
			if( m_strSearchPrimaryCategory.contentEquals( "Description" ) )
			{
				crs = refreshShortcut( uri, m_strDescField, m_strItemNoField, m_DescrMap );
				if( crs == null || crs.getCount() == 0 )
					crs = refreshShortcut( uri, m_strItemNoField, m_strDescField, m_ItemMap );
			}
			else
			{
				crs = refreshShortcut( uri, m_strItemNoField, m_strDescField, m_ItemMap );
				if( crs == null || crs.getCount() == 0 )
					crs = refreshShortcut( uri, m_strDescField, m_strItemNoField, m_DescrMap );
			}
		}
		return crs;
	} //refreshShortcut


	private Cursor refreshShortcut( Uri uri, String strPriField, String strSecField, HashMap<String,String> map )
	{
		String rowId = uri.getLastPathSegment();
		// Unlike getWord, the shortcut and intent-data id columns are included, so the refreshed
		// shortcut keeps its ids.
		String [] strColumns = { strPriField, strSecField, SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
										SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };

		String strSelection = "rowid = ?";
		String [] selectionArgs = { rowId };

		return m_sqlHelper.query( "mainFTS", strSelection, selectionArgs, strColumns, map );
	} //refreshShortcut


	/**
	 * This method is required in order to query the supported types.
	 */
	@Override
	public String getType( Uri uri )
	{
		// Maps each matcher code to its MIME type; an unmatched URI throws.
		switch( sURIMatcher.match( uri ) )
		{
			case SEARCH_WORDS:
				return WORDS_MIME_TYPE;
			case GET_WORD:
				return DEFINITION_MIME_TYPE;
			case SEARCH_SUGGEST:
				return SearchManager.SUGGEST_MIME_TYPE;
			case REFRESH_SHORTCUT:
				return SearchManager.SHORTCUT_MIME_TYPE;
			default:
				throw new IllegalArgumentException( "Unknown URL " + uri );
		}
	}


	// other required implementations...

	@Override
	public Uri insert( Uri uri, ContentValues values )
	{
		// The provider is read-only; each write operation throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete( Uri uri, String selection, String[] selectionArgs )
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int update( Uri uri, ContentValues values, String selection,
		String[] selectionArgs )
	{
		throw new UnsupportedOperationException();
	}

}
