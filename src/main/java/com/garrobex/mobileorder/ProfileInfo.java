/*
 * Holds the settings of one order profile: display and search options, upload email texts, the raw
 * profile text in m_strData, and collections of UI steps, order header/footer rows, report columns
 * and grid columns. The data constructor passes the object to ProfileJSONHandler.parseProfile at
 * once, and make() then has the handler fill the collections through the add methods before the
 * cursors are rebuilt over them. UI steps and header/footer rows are walked with cursor methods
 * that give one item per call, then rewind and signal the end with false or null. Those cursors
 * are null until make(), resetUi/resetCombinedUi or setBegin*Pos creates them, so those calls must
 * come first.
 */
package com.garrobex.mobileorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class ProfileInfo {

    /**
     * SEARCH_CATEGORY_DESC is the starting value of both m_strSearchPrimaryCategory and
     * m_strShowWithDescription; their setters accept any string without checking it against these
     * three constants.
     */
    public static final String SEARCH_CATEGORY_DESC = "Description";
    public static final String SEARCH_CATEGORY_UPC = "UPC";
    public static final String SEARCH_CATEGORY_ITEM = "Item number";
    /**
     * m_strAllowDuplicate starts as ALLOW_DUPLICATE_NEVER, but setAllowDuplicate stores whatever
     * string it is given.
     */
    public static final String ALLOW_DUPLICATE_NEVER = "never";
    public static final String ALLOW_DUPLICATE_ALWAYS = "always";
    public static final String ALLOW_DUPLICATE_PROMPT = "prompt";
    /**
     * Raw JSON text stored exactly as given by setUiJson, setOrderHeadersJson and
     * setOrderFootersJson; this class never parses it itself.
     */
    private String m_strUIJson = null;
    private String m_strOrderHeadersJson = null;
    private String m_strOrderFootersJson = null;
    private String m_strName = null;
    private String m_strPlatform = null;
    private String m_strVersion = null;
    private String m_strDescription = null;
    private String m_strApplication = null;
    private String m_strCurrencySymbol = "$";
    /**
     * Starts as an empty string rather than null, so appendData can concatenate straight away;
     * after setData(null), Java string concatenation would make a following appendData("x") yield
     * "nullx".
     */
    private String m_strData = new String("");
    private String m_strQtyExtraCheckbox = new String("");
    private String m_strSearchPrimaryCategory = SEARCH_CATEGORY_DESC;
    private String m_strShowWithDescription = SEARCH_CATEGORY_DESC;
    private String m_str6DigitLookup = "";
    private String m_strExtraDescription = null;
    private String m_strOrderHeaderField = "";
    private String m_strAllowDuplicate = ALLOW_DUPLICATE_NEVER;
    private String m_strUploadEmailBody = "Thank you for using Cloud-In-Hand(R)";
    private String uploadWithNoteEmailBody = "";
    private String uploadToCustomEmailBody = "";
    private String uploadToCustomEmailMenuLabel = "";
    private String uploadWithNoteMenuLabel = "";
    private String uploadToCustomEmail = "";
    private String uploadOrderName = "";
    /**
     * These three arrays stay null until their setters run, so their getters return null before
     * then.
     */
    private String[] m_straDownloadDB = null;
    private boolean m_bAllowComments = false;
    private boolean m_bRoundQtyToPack = false;
    private boolean m_bQtyAutoincrement = false;
    private boolean m_bQtyPromptIfInOrder = true;
    private boolean m_bShowReportColumns = true;
    private boolean m_bAllowNakedItemEntry = false;
    private boolean m_bAllowEditPrice = true;
    private boolean m_bFreezeHeaderLine = false;
    private boolean m_bAllowLock = false;
    private boolean m_bCustomerNameInOrder = false;
    private boolean m_bRequiredCustomer = true;
    private String m_strScanLookupDBField = "";
    private boolean m_bUseGps = false;
    private int m_iMakeCIDLength = 0;
    /**
     * UI steps in insertion order, each with a cursor; the package-private iterators are replaced,
     * not reused, by every reset, setBegin*Pos call and end-of-list rewind.
     */
    private ArrayList<BaseUi> m_oUi = new ArrayList<>();
    private ArrayList<BaseUi> m_oCombinedUi = new ArrayList<>();
    Iterator<BaseUi> m_itUi = null;
    Iterator<BaseUi> m_itCombinedUi = null;
    /**
     * Each header or footer row is a String[] cloned on add, so the caller's array can be reused
     * for the next row.
     */
    private ArrayList<String[]> m_oOrderHeader = new ArrayList<>();
    Iterator<String[]> m_itOrderHeader = null;
    private ArrayList<String[]> m_oOrderFooter = new ArrayList<>();
    Iterator<String[]> m_itOrderFooter = null;
    /**
     * LinkedHashMap keeps the insertion order of the column keys, which the position-based getters
     * and getGridColumnIndex depend on; putting an existing key again replaces its label but keeps
     * its first position.
     */
    private LinkedHashMap<String, String> m_oReportColumns = new LinkedHashMap<>();
    private LinkedHashMap<String, String> m_oReportColumnsAlter = new LinkedHashMap<>();
    private LinkedHashMap<String, String> m_oGridColumns = new LinkedHashMap<>();
    private String[] m_straGridHiddenColumns = null;
    private String[] m_straExtraColumns = null;
    private String m_strShowInOrderManager = null;
    /**
     * Named string variables; make() clears this map as its last step and pushVars swaps in a
     * whole new map.
     */
    protected HashMap<String, String> m_hmVariablePool = new HashMap<>();
    private boolean m_bChecked = true;


    /**
     * Parses immediately, so the handler sees m_strData with every other field still at its
     * declared default.
     */
    public ProfileInfo(String strData) {
        m_strData = strData;
        ProfileJSONHandler.parseProfile(this);
    }

    /**
     * Leaves every field at its declared default; no parsing happens until the caller sets data
     * and triggers it.
     */
    public ProfileInfo() {

    }


    public void setName(String strName) {
        m_strName = strName;
    }

    public String getName() {
        return m_strName;
    }

    public void setPlatform(String strPlatform) {
        m_strPlatform = strPlatform;
    }

    public String getPlatform() {
        return m_strPlatform;
    }

    public void setVersion(String strVersion) {
        m_strVersion = strVersion;
    }

    public String getVersion() {
        return m_strVersion;
    }

    public void setDescription(String strDescription) {
        m_strDescription = strDescription;
    }

    public String getDescription() {
        return m_strDescription;
    }

    public void setApplication(String strApplication) {
        m_strApplication = strApplication;
    }

    public String getApplication() {
        return m_strApplication;
    }

    public void setQtyExtraCheckbox(String strQtyExtraCheckbox) {
        m_strQtyExtraCheckbox = strQtyExtraCheckbox;
    }

    public String getQtyExtraCheckbox() {
        return m_strQtyExtraCheckbox;
    }

    public void set6DigitLookup(String str6DigitLookup) {
        m_str6DigitLookup = str6DigitLookup;
    }

    public String get6DigitLookup() {
        return m_str6DigitLookup;
    }

    public void setAllowComments(boolean bAllowComments) {
        m_bAllowComments = bAllowComments;
    }

    public boolean getAllowComments() {
        return m_bAllowComments;
    }

    public void setAllowNakedItemEntry(boolean bAllowNakedItemEntry) {
        m_bAllowNakedItemEntry = bAllowNakedItemEntry;
    }

    public boolean getAllowNakedItemEntry() {
        return m_bAllowNakedItemEntry;
    }

    public void setAllowEditPrice(boolean bAllowEditPrice) {
        m_bAllowEditPrice = bAllowEditPrice;
    }

    public boolean getAllowEditPrice() {
        return m_bAllowEditPrice;
    }

    public void setRoundQtyToPack(boolean bRoundQtyToPack) {
        m_bRoundQtyToPack = bRoundQtyToPack;
    }

    public boolean getRoundQtyToPack() {
        return m_bRoundQtyToPack;
    }

    public void setQtyAutoincrement(boolean bQtyAutoincrement) {
        m_bQtyAutoincrement = bQtyAutoincrement;
    }

    public boolean getQtyAutoincrement() {
        return m_bQtyAutoincrement;
    }

    public void setQtyPromptIfInOrder(boolean bQtyPromptIfInOrder) {
        m_bQtyPromptIfInOrder = bQtyPromptIfInOrder;
    }

    public boolean getQtyPromptIfInOrder() {
        return m_bQtyPromptIfInOrder;
    }

    public void setShowReportColumns(boolean bShowReportColumns) {
        m_bShowReportColumns = bShowReportColumns;
    }

    public boolean getShowReportColumns() {
        return m_bShowReportColumns;
    }

    public void setFreezeHeaderLine(boolean bFreezeHeaderLine) {
        m_bFreezeHeaderLine = bFreezeHeaderLine;
    }

    public boolean getFreezeHeaderLine() {
        return m_bFreezeHeaderLine;
    }

    public void setAllowLock(boolean bAllowLock) {
        m_bAllowLock = bAllowLock;
    }

    public boolean getAllowLock() {
        return m_bAllowLock;
    }

    public void setCustomerNameInOrder(boolean bCustomerNameInOrder) {
        m_bCustomerNameInOrder = bCustomerNameInOrder;
    }

    public void setRequiredCustomer(boolean isRequired) {
        m_bRequiredCustomer = isRequired;
    }

    public void setScanLookupDBField(String field) {
        m_strScanLookupDBField = field;
    }

    public String getScanLookupDBField() {
        return m_strScanLookupDBField;
    }

    public boolean getRequiredCustomer() {
        return m_bRequiredCustomer;
    }

    public boolean getCustomerNameInOrder() {
        return m_bCustomerNameInOrder;
    }

    public void setUseGps(boolean bUseGps) {
        m_bUseGps = bUseGps;
    }

    public boolean getUseGps() {
        return m_bUseGps;
    }

    public void setMakeCIDLength(int iMakeCIDLength) {
        m_iMakeCIDLength = iMakeCIDLength;
    }

    public int getMakeCIDLength() {
        return m_iMakeCIDLength;
    }

    public void setCurrencySymbol(String strCurrencySymbol) {
        m_strCurrencySymbol = strCurrencySymbol;
    }

    public String getCurrencySymbol() {
        return m_strCurrencySymbol;
    }

    public void setSearchPrimaryCategory(String strSearchPrimaryCategory) {
        m_strSearchPrimaryCategory = strSearchPrimaryCategory;
    }

    public String getSearchPrimaryCategory() {
        return m_strSearchPrimaryCategory;
    }

    public void setShowWithDescription(String strShowWithDescription) {
        m_strShowWithDescription = strShowWithDescription;
    }

    public String getShowWithDescription() {
        return m_strShowWithDescription;
    }

    public void setExtraDescription(String strExtraDescription) {
        m_strExtraDescription = strExtraDescription;
    }

    public String getExtraDescription() {
        return m_strExtraDescription;
    }

    public void setAllowDuplicate(String strAllowDUplicate) {
        m_strAllowDuplicate = strAllowDUplicate;
    }

    public String getAllowDuplicate() {
        return m_strAllowDuplicate;
    }

    public void setUploadEmailBody(String strValue) {
        m_strUploadEmailBody = strValue;
    }

    public String getUploadEmailBody() {
        return m_strUploadEmailBody;
    }

    public void setUploadOrderNameTemplate(String strValue){
        uploadOrderName = strValue;
    }

    public String getUploadOrderNameTemplate(){
        return uploadOrderName;
    }

    public void setUploadWithNoteEmailBody(String strValue){
        uploadWithNoteEmailBody = strValue;
    }

    public String getUploadWithNoteEmailBody(){
        return uploadWithNoteEmailBody;
    }

    public void setUploadToCustomEmailBody(String strValue){
        uploadToCustomEmailBody = strValue;
    }

    public String getUploadToCustomEmailBody(){
        return uploadToCustomEmailBody;
    }

    public void setUploadToCustomEmailMenuLabel(String strValue){
        uploadToCustomEmailMenuLabel = strValue;
    }

    public String getUploadToCustomEmailMenuLabel(){
        return uploadToCustomEmailMenuLabel;
    }

    public void setUploadWithNoteMenuLabel(String strValue){
        uploadWithNoteMenuLabel = strValue;
    }

    public String getUploadWithNoteMenuLabel(){
        return uploadWithNoteMenuLabel;
    }

    public void setUploadToCustomEmail(String strValue){
        uploadToCustomEmail = strValue;
    }

    public String getUploadToCustomEmail(){
        return uploadToCustomEmail;
    }

    public void setOrderNumHeaderField(String strOrderHeaderField) { m_strOrderHeaderField = strOrderHeaderField; }

    public String getOrderNumHeaderField() { return m_strOrderHeaderField; }

    public void setShowInOrderManager(String strShowInOrderManager) { m_strShowInOrderManager = strShowInOrderManager; }

    public String getShowInOrderManager() { return m_strShowInOrderManager; }

    public void setData(String strData) {
        m_strData = strData;
    }

    /**
     * Plain concatenation onto the current text, so chunks must arrive in order.
     */
    public void appendData(String strData) {
        m_strData += strData;
    }

    /**
     * Hands this whole object to ProfileJSONHandler.generateJSON; getData returns whatever
     * m_strData holds afterwards.
     */
    public void generateData() {
        ProfileJSONHandler.generateJSON(this);
    }

    public String getData() {
        return m_strData;
    }

    public void setChecked(boolean bChecked) {
        m_bChecked = bChecked;
    }

    public boolean getChecked() {
        return m_bChecked;
    }

    /**
     * Stores a shallow copy so later changes to the caller's array do not show here, but the
     * getter returns the stored array itself, so edits to it change this profile; a null argument
     * throws NullPointerException.
     */
    public void setDownloadDBs(String[] straDownloadDBs) {
        m_straDownloadDB = straDownloadDBs.clone();
    }

    public String[] getDownloadDBs() {
        return m_straDownloadDB;
    }

    public void setGridHiddenColumns(String[] straGridHiddenColumns) {
        m_straGridHiddenColumns = straGridHiddenColumns.clone();
    }

    public String[] getGridHiddenColumns() {
        return m_straGridHiddenColumns;
    }

    /**
     * Case-insensitive match: with hidden columns {"Price"}, both "price" and "PRICE" return true.
     * setGridHiddenColumns must have run first, because iterating a null array throws
     * NullPointerException.
     */
    public boolean isColumnHidden(String strColumn) {
        for (String s : m_straGridHiddenColumns) {
            if (strColumn.equalsIgnoreCase(s))
                return true;
        }
        return false;
    }

    public void setExtraColumns(String[] straExtraColumns) {
        m_straExtraColumns = straExtraColumns.clone();
    }

    public String[] getExtraColumns() {
        return m_straExtraColumns;
    }


    public void addUi(BaseUi ui) {
        m_oUi.add(ui);
    }

    public void addCombinedUi(BaseUi ui) {
        m_oCombinedUi.add(ui);
    }

    public List<BaseUi> getCombinedUi(){
        return m_oCombinedUi;
    }

    public void addOrderHeader(String[] order_header) {
        m_oOrderHeader.add(order_header.clone());
    }

    public void addOrderFooter(String[] order_footer) {
        m_oOrderFooter.add(order_footer.clone());
    }

    /**
     * An empty or null label falls back to the column name, e.g. ("UPC", "") stores UPC mapped to
     * "UPC"; the same rule is repeated in the alternate report and grid versions below.
     */
    public void addReportColumn(String strColumn, String strLabel) {
        String temp = strLabel;
        if (strLabel == null || strLabel.length() == 0)
            temp = strColumn;

        m_oReportColumns.put(strColumn, temp);
    }

    public void addReportColumnAlternate(String strColumn, String strLabel) {
        String temp = strLabel;
        if (strLabel == null || strLabel.length() == 0)
            temp = strColumn;

        m_oReportColumnsAlter.put(strColumn, temp);
    }

    public void addGridColumn(String strColumn, String strLabel) {
        String temp = strLabel;
        if (strLabel == null || strLabel.length() == 0)
            temp = strColumn;

        m_oGridColumns.put(strColumn, temp);
    }

    /**
     * Starts a fresh pass from the first UI step; needed after setBeginUiPos or a partial walk.
     */
    public void resetUi() {
        m_itUi = m_oUi.iterator();
    }

    public void resetCombinedUi() {
        m_itCombinedUi = m_oCombinedUi.iterator();
    }

    /**
     * Runs one step per call and returns true; once the list is exhausted it rewinds and returns
     * false, so while (executeNextUi()) runs every step exactly once and leaves the cursor ready
     * for the next pass. An empty list returns false at once. Adding a step after the cursor was
     * created makes next() throw ConcurrentModificationException, as ArrayList iterators do.
     */
    public boolean executeNextUi() {
        boolean bRes = false;

        if (m_itUi.hasNext()) {
            BaseUi ui = m_itUi.next();
            ui.execute();
            bRes = true;
        } else {
            m_itUi = m_oUi.iterator();
        }

        return bRes;
    }

    /**
     * Same one-step-per-call and rewind-on-end contract as executeNextUi, applied to the combined
     * UI list.
     */
    public boolean executeNextCombinedUi() {
        boolean bRes = false;

        if (m_itCombinedUi.hasNext()) {
            BaseUi ui = m_itCombinedUi.next();
            ui.execute();
            bRes = true;
        } else {
            m_itCombinedUi = m_oCombinedUi.iterator();
        }

        return bRes;
    }

    /**
     * Skips iPos steps without running them: with three steps and iPos 2, the next executeNextUi
     * runs the third. An iPos of 0 just rewinds, and an iPos larger than the list throws
     * NoSuchElementException.
     */
    public void setBeginUiPos(int iPos) {
        m_itUi = m_oUi.iterator();
        for (int i = 0; i < iPos; i++) {
            m_itUi.next();
        }
    }

    public void setBeginCombinedUiPos(int iPos) {
        m_itCombinedUi = m_oCombinedUi.iterator();
        for (int i = 0; i < iPos; i++) {
            m_itCombinedUi.next();
        }
    }


    /**
     * Returns rows in order, then null exactly once while rewinding, so a loop until null reads
     * every row and the next call starts again at the first row.
     */
    public String[] getNextOrderHeader() {

        if (m_itOrderHeader.hasNext())
            return m_itOrderHeader.next();

        m_itOrderHeader = m_oOrderHeader.iterator();

        return null;
    }

    /**
     * Same null-then-rewind contract as getNextOrderHeader, over the footer rows.
     */
    public String[] getNextOrderFooter() {

        if (m_itOrderFooter.hasNext())
            return m_itOrderFooter.next();

        m_itOrderFooter = m_oOrderFooter.iterator();

        return null;
    }

    public LinkedHashMap<String, String> getReportColumns() {
        return m_oReportColumns;
    }

    public LinkedHashMap<String, String> getReportColumnsAlternate() {
        return m_oReportColumnsAlter;
    }

    public int getReportColumnsNum() {
        return m_oReportColumns.size();
    }

    public int getReportColumnsAlternateNum() {
        return m_oReportColumnsAlter.size();
    }

    public String getReportColumnLabel(String strColumn) {
        return m_oReportColumns.get(strColumn);
    }

    public String getReportColumnAlternateLabel(String strColumn) {
        return m_oReportColumnsAlter.get(strColumn);
    }

    /**
     * Returns the column key, not its label, at a zero-based position: for {A->"x", B->"y"}, iPos
     * 1 gives "B". It copies every key into a new array on each call, and an out-of-range iPos
     * throws ArrayIndexOutOfBoundsException.
     */
    public String getReportColumnValue(int iPos) {
        String strKeys[] = new String[m_oReportColumns.size()];
        return  m_oReportColumns.keySet().toArray(strKeys)[iPos];
    }

    public String getReportColumnAlternateValue(int iPos) {
        String strKeys[] = new String[m_oReportColumnsAlter.size()];
        return  m_oReportColumnsAlter.keySet().toArray(strKeys)[iPos];
    }

    public String[] getReportColumnsKeys() {
        String strKeys[] = new String[m_oReportColumns.size()];
        return m_oReportColumns.keySet().toArray(strKeys);
    }

    public String[] getReportColumnsAlternateKeys() {
        String strKeys[] = new String[m_oReportColumnsAlter.size()];
        return m_oReportColumnsAlter.keySet().toArray(strKeys);
    }

    public String[] getReportColumnsValues() {
        String strValues[] = new String[m_oReportColumns.size()];
        return m_oReportColumns.values().toArray(strValues);
    }

    public String[] getReportColumnsAlternateValues() {
        String strValues[] = new String[m_oReportColumnsAlter.size()];
        return m_oReportColumnsAlter.values().toArray(strValues);
    }

    public int getGridColumnsNum() {
        return m_oGridColumns.size();
    }

    public String getGridColumnLabel(String strColumn) {
        return m_oGridColumns.get(strColumn);
    }

    public String getGridColumnValue(int iPos) {
        String strKeys[] = new String[m_oGridColumns.size()];
        return  m_oGridColumns.keySet().toArray(strKeys)[iPos];
    }

    /**
     * Case-sensitive linear search over the keys in insertion order: for keys [Item, Qty, Price],
     * "Qty" returns 1 and "qty" returns -1. A null column throws NullPointerException when any key
     * exists.
     */
    public int getGridColumnIndex(String column) {
        String strKeys[] = new String[m_oGridColumns.size()];
        strKeys = m_oGridColumns.keySet().toArray(strKeys);

        for (int i = 0; i < strKeys.length; ++i) {
            if (strKeys[i].contentEquals(column)) {
                return i;
            }
        }

        return -1;
    }

    public String[] getGridColumnsKeys() {
        String strKeys[] = new String[m_oGridColumns.size()];
        return m_oGridColumns.keySet().toArray(strKeys);
    }

    public String[] getGridColumnsValues() {
        String strValues[] = new String[m_oGridColumns.size()];
        return m_oGridColumns.values().toArray(strValues);
    }

    /**
     * Order matters: each parse step runs before its cursor is created. Only the grid map is
     * cleared before parsing here, so UI steps, header/footer rows and report columns already
     * added are kept, and the variable pool is emptied last, so nothing pushed before make()
     * survives it.
     */
    public void make() {
        makeUIHeaders();
        makeOrderHeaders();
        makeOrderFooters();
        makeOrderColumns();
        makeGridColumns();
        clearVariablePool();
    }

    /**
     * Zero-based row index; a row outside 0 to getOrderHeadersRowsNumber()-1 throws
     * IndexOutOfBoundsException.
     */
    public String[] getOrderHeadersAsArray(int iHeaderRow) {
        return m_oOrderHeader.get(iHeaderRow);
    }

    public int getOrderHeadersRowsNumber() {
        return m_oOrderHeader.size();
    }

    /**
     * The cursors are created only after parsing, so they cover every step just added; a cursor
     * made before the adds would fail with ConcurrentModificationException on its next use.
     */
    private void makeUIHeaders() {
        ProfileJSONHandler.parseUiHeaders(this);
        m_itUi = m_oUi.iterator();
        m_itCombinedUi = m_oCombinedUi.iterator();
    }

    private void makeOrderHeaders() {
        ProfileJSONHandler.parseOrderHeaders(this);
        m_itOrderHeader = m_oOrderHeader.iterator();
    }

    private void makeOrderFooters() {
        ProfileJSONHandler.parseOrderFooters(this);
        m_itOrderFooter = m_oOrderFooter.iterator();
    }

    private void makeOrderColumns() {
        ProfileJSONHandler.parseOrderColumns(this);
        ProfileJSONHandler.parseOrderColumnsAlternate(this);
    }

    /**
     * Clearing first means a repeated make() rebuilds the grid columns instead of keeping stale
     * labels, and the new keys take their order from this parse.
     */
    private void makeGridColumns() {
        m_oGridColumns.clear();
        ProfileJSONHandler.parseGridColumns(this);
    }

    public void setUiJson(String strUiJson) {
        m_strUIJson = strUiJson;
    }

    public String getUiJson() {
        return m_strUIJson;
    }

    public void setOrderHeadersJson(String strOrderHeadersJson) {
        m_strOrderHeadersJson = strOrderHeadersJson;
    }

    public void setOrderFootersJson(String strOrderFootersJson) {
        m_strOrderFootersJson = strOrderFootersJson;
    }

    public String getOrderHeadersJson() {
        return m_strOrderHeadersJson;
    }

    public String getOrderFootersJson() {
        return m_strOrderFootersJson;
    }

    /**
     * Built from the current map contents on every call, not cached.
     */
    public String getReportColumnsJson() {
        return ProfileJSONHandler.generateHashMapJSON(m_oReportColumns);
    }

    public String getReportColumnsAlternateJson() {
        return ProfileJSONHandler.generateHashMapJSON(m_oReportColumnsAlter);
    }

    public String getGridColumnsJson() {
        return ProfileJSONHandler.generateHashMapJSON(m_oGridColumns);
    }

    public void pushVariable(String strName, String strValue) {
        m_hmVariablePool.put(strName, strValue);
    }

    /**
     * Joins the values with commas and no spaces: {"a","b","c"} becomes "a,b,c" and {"a"} stays
     * "a". An empty array throws ArrayIndexOutOfBoundsException on strValue[0].
     */
    public void pushVariable(String strName, String[] strValue) {
        String strContent = strValue[0];
        for (int i = 1; i < strValue.length; i++) {
            strContent += "," + strValue[i];
        }

        m_hmVariablePool.put(strName, strContent);
    }

    /**
     * Replaces the whole pool with a shallow copy, so later puts into vars do not show here; the
     * cast is unchecked because HashMap.clone returns Object.
     */
    public void pushVars(HashMap<String, String> vars) {
        m_hmVariablePool = (HashMap<String, String>)vars.clone();
    }

    public String getVariable(String strName) {
        return m_hmVariablePool.get(strName);
    }

    /**
     * Returns the live map, so changes made through it change this profile's pool directly.
     */
    public HashMap<String, String> getVars() {
        return m_hmVariablePool;
    }

    public void clearVariablePool() {
        m_hmVariablePool.clear();
    }

    /**
     * Finds the iOrderNum-th (zero-based) UI step whose type equals iTypeUi, counting only steps
     * of that type: with types [1, 2, 1], type 1 and iOrderNum 1 select the third step. Returns
     * null when no such step exists.
     */
    protected String getUiParam(int iTypeUi, int iOrderNum, String strParam) {
        int i = 0;
        for (BaseUi ui : m_oUi) {
            if (ui.getType() == iTypeUi) {
                if (i == iOrderNum) {
                    return ui.getUiParam(strParam);
                }
                i++;
            }
        }

        return null;
    }

    /**
     * Same type-filtered, zero-based lookup as getUiParam, over the combined UI list.
     */
    protected String getCombinedUiParam(int iTypeUi, int iOrderNum, String strParam) {
        int i = 0;
        for (BaseUi ui : m_oCombinedUi) {
            if (ui.getType() == iTypeUi) {
                if (i == iOrderNum) {
                    return ui.getUiParam(strParam);
                }
                i++;
            }
        }

        return null;
    }

    /**
     * iOrderNum counts only UI steps of this type, starting at zero.
     */
    public String getPickCustomerUiParam(int iOrderNum, String strParam) {
        // 1 is the pick-customer UI type
        return getUiParam(1, iOrderNum, strParam);
    }
}
