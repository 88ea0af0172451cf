/*
 * Shows one catalog item for entry into an order and returns the user's input to the screen that
 * opened it. Item fields and option flags arrive as intent extras, and the full row, including its
 * picture column, is looked up in the SQLite full-text table, first by item number and then by
 * UPC. Five tab fragments in a ViewPager are each built from a Bundle rebuilt from the current
 * intent, so values written back into the intent reach any fragment created later. On confirm,
 * sendMessage merges Bundles from the registered fragments and posts them as message 14 to the
 * static parent handler. onNewIntent handles a repeat scan either by adding one pack to the
 * quantity or by switching to the new item.
 */
package com.garrobex.mobileorder

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import coil.load
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.garrobex.mobileorder.fragments.CommentsFragment
import com.garrobex.mobileorder.fragments.DiscountFragment
import com.garrobex.mobileorder.fragments.ItemInfoFragment
import com.garrobex.mobileorder.fragments.ItemTabFragment
import com.garrobex.mobileorder.fragments.PriceFragment
import com.garrobex.mobileorder.fragments.QuantityFragment
import java.io.File

class ItemControllerActivity : AppCompatActivity() {
    /**
     * Opened in setupActivity on the file named by the MO_item_db_file preference under
     * MobileOrderApp.DB_PATH, and closed in onDestroy.
     */
    private var m_sqlHelper: SQLiteHelper? = null

    private var tabLayout: TabLayout? = null
    var appBar: AppBarLayout? = null
    private var toolbar: Toolbar? = null
    private var viewPager: ViewPager? = null
    var coordinatorLayout: CoordinatorLayout? = null
    var fullScreenContainer: ImageView? = null
    var toolBarImage: ImageView? = null
    var iImageWidth : Int = 0
    var iImageHeight : Int = 0
    var iScreenWidth : Int = 0
    var bitmapOrg: Bitmap? = null
    /**
     * Replaced with a new Bundle on each putDataToBundle call, so each fragment receives the
     * bundle built just before it.
     */
    var extras: Bundle? = null
    var btnOK: FloatingActionButton? = null

    /**
     * Position of the existing line in the order, where -1 means the item is added as a new line.
     * It is written back into the intent whenever it changes and is returned as "itempos" by
     * sendMessage.
     */
    var iItemPos : Int = 0
    /**
     * Index into strHeader of the picture column. It stays -1 until getItemInfo finds a header
     * matching the mapped image field.
     */
    var iImageCol : Int = -1
    /**
     * Rows returned by the full-text match. Only row 0 is read, and the value is null when neither
     * the item column nor the UPC column matched.
     */
    var strItemInfo : ArrayList<Array<String>>? = null
    var strHeader : Array<String>? = null
    private var strItemField: String? = ""
    private var strUPCField: String? = ""
    private var strItemDB: String? = ""
    var strImageFilePath: String? = null
    var strURLImage: String? = ""
    var flDensity : Float = 1.0f
    var strNewProdno: String? = ""
    var strProdno: String? = ""
    var strPrice: String? = ""
    var strDescription: String? = ""
    var strAvailable: String? = ""
    var strPack: String? = ""
    var strQuantity: String? = ""
    var strComments: String? = ""
    var strQtyExtraCheck: String? = ""
    var strAllowDuplicate: String? = ""
    var straExtraColumnsValues: Array<String>? = null
    /**
     * Shared by showAlert and showDuplicatePrompt, so whichever dialog opens second dismisses the
     * first if it is still showing.
     */
    var alertDupItem : AlertDialog ? = null
    var bQtyExtraCheck: Boolean = false
    var bRoundQtyToPack: Boolean = false
    var bQtyPromptIfInOrder: Boolean = true
    var bShowItemExist: Boolean  = false
    var bAllowNakedItemEntry: Boolean = false
    var bAllowEditPrice: Boolean = true
    var bAllowLock: Boolean = false
    var bQtyAutoincrement: Boolean = false

    companion object {
        const val NEW_ITEM = 1
        /**
         * Column name used for the picture when the mapping table yields no image field.
         */
        private const val FIELD_PIC = "pic"
        private var IMAGE_WIDTH = 250
        private var IMAGE_HEIGHT = 250
        /**
         * Static, so it is shared by every instance of the activity. sendMessage posts its result
         * to this handler, which setParentHandler must have set beforehand.
         */
        private var m_ParentHandler : Handler? = null

        fun setParentHandler(handler: Handler?) {
            m_ParentHandler = handler
        }
    }

    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        MobileOrderApp.gLogger.putt("ItemControllerActivity.onCreate\n");
        setContentView(R.layout.item_controller)
        // Preferences come first because setupActivity needs the database file name and the item
        // and UPC column names that they supply.
        loadPreferences()
        getDataFromInten()
        // The increment runs only on first creation. The raised quantity is stored in the intent,
        // so a recreated activity reads the already-raised value and does not add the pack a
        // second time.
        if(savedInstanceState == null) {
            if(iItemPos >=0) {
                if(bQtyAutoincrement) {
                    try {
                        var iPack = Integer.parseInt(strPack!!)
                        // Adds one pack to the passed quantity: qty "3" with pack "12" becomes
                        // "15". If either value is not a number, the NumberFormatException is
                        // swallowed and the quantity is left unchanged.
                        strQuantity = (Integer.parseInt(strQuantity!!) + iPack).toString()
                        intent.putExtra("com.garrobex.mobileorder.qty", strQuantity)
                    } catch (e: NumberFormatException) {
                    }
                }
            }
        }
        // The "never" default is written back into the intent so that fragments built from it
        // later see the same value.
        if (strAllowDuplicate == null) {
            strAllowDuplicate  = "never";
            intent.putExtra("com.garrobex.mobileorder.allow_duplicate",strAllowDuplicate)
        }
        // This check applies only to an item already in the order. "never" keeps the existing line
        // and may show a note, "prompt" lets the user choose, and any other value turns the entry
        // into a new line.
        if(iItemPos != -1) {
            if (bShowItemExist) {
                if (strAllowDuplicate.contentEquals("never")) {
                    if(bQtyPromptIfInOrder)
                        showAlert("Note: Item '" + strProdno + "' is already in the order.")
                } else if (strAllowDuplicate.contentEquals("prompt")) {
                    showDuplicatePrompt("Note: Item '" + strProdno + "' is already in the order.\nDo you want to add a new line item, or update current line item?")
                } else {
                    iItemPos = -1
                    intent.putExtra("com.garrobex.mobileorder.itempos", -1)
                }
            }
        }
        setupActivity()
    }

    /**
     * Reads every item field and flag from the current intent. Each boolean defaults to its
     * field's present value, so a missing extra keeps the earlier setting.
     * ViewPagerAdapter.getItem calls this again, so tabs follow later changes to the intent.
     */
    private fun getDataFromInten() {
        var i = intent
        strProdno = i.getStringExtra("com.garrobex.mobileorder.prodno")
        strPrice = i.getStringExtra("com.garrobex.mobileorder.price")
        strDescription = i.getStringExtra("com.garrobex.mobileorder.description")
        strAvailable = i.getStringExtra("com.garrobex.mobileorder.available")
        strPack = i.getStringExtra("com.garrobex.mobileorder.pack")
        strQuantity = i.getStringExtra("com.garrobex.mobileorder.qty")
        strComments = i.getStringExtra("com.garrobex.mobileorder.comments")
        strQtyExtraCheck = i.getStringExtra("com.garrobex.mobileorder.qtydlg_extra_checkname")
        strAllowDuplicate = i.getStringExtra("com.garrobex.mobileorder.allow_duplicate")
        straExtraColumnsValues = i.getStringArrayExtra("com.garrobex.mobileorder.extracolumnsvalues")
        bQtyExtraCheck = i.getBooleanExtra("com.garrobex.mobileorder.qtydlg_extra_checkvalue", bQtyExtraCheck)
        bRoundQtyToPack = i.getBooleanExtra("com.garrobex.mobileorder.round_qty_to_pack", bRoundQtyToPack)
        bAllowNakedItemEntry = i.getBooleanExtra("com.garrobex.mobileorder.allow_naked_item_entry", bAllowNakedItemEntry)
        bAllowEditPrice = i.getBooleanExtra("com.garrobex.mobileorder.edit_price", bAllowEditPrice)
        bAllowLock = i.getBooleanExtra("com.garrobex.mobileorder.allow_lock", bAllowLock)
        bQtyAutoincrement = i.getBooleanExtra("com.garrobex.mobileorder.qty_autoincrement", bQtyAutoincrement)
        bQtyPromptIfInOrder = i.getBooleanExtra("com.garrobex.mobileorder.qty_prompt_if_in_order", bQtyPromptIfInOrder)
        bShowItemExist = i.getBooleanExtra("com.garrobex.mobileorder.itemexist", false)
        iItemPos = i.getIntExtra("com.garrobex.mobileorder.itempos", -1)
    }

    /**
     * Wires the toolbar, the image and the pager, then loads the item row. putDataToBundle runs
     * before the pager is created so that extras is never null when a fragment is built.
     */
    private fun setupActivity() {
        toolbar = findViewById(R.id.toolbar)
        appBar = findViewById(R.id.appbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        putDataToBundle()

        fullScreenContainer = findViewById(R.id.full_screen_container)
        // Tapping the full-screen image restores the toolbar, app bar and OK button. This is the
        // reverse of the backdrop tap below.
        fullScreenContainer!!.setOnClickListener() {
            btnOK!!.visibility = VISIBLE
            toolbar!!.visibility = VISIBLE
            appBar!!.visibility = VISIBLE
            fullScreenContainer!!.visibility = GONE
        }

        val imgbackdrop = findViewById<ImageView>(R.id.imgBackdrop)
        imgbackdrop.setOnClickListener() {
            btnOK!!.visibility = GONE
            toolbar!!.visibility = GONE
            appBar!!.visibility = GONE
            loadFullScreenImage()
            fullScreenContainer!!.visibility = VISIBLE
        }
        coordinatorLayout = findViewById(R.id.coordinator_layout)
        viewPager = findViewById(R.id.viewpager)
        setupViewPager(viewPager)
        tabLayout = findViewById(R.id.tabs)

        // setupWithViewPager rebuilds the tabs from the adapter, so the custom tab views are
        // applied after it.
        tabLayout!!.setupWithViewPager(viewPager, false)

        tabLayout?.getTabAt(0)?.setCustomView(createTabView("Q", "Quantity"))
        tabLayout?.getTabAt(1)?.setCustomView(createTabView("P", "Price"))
        tabLayout?.getTabAt(2)?.setCustomView(createTabView("%", "Discount"))
        tabLayout?.getTabAt(3)?.setCustomView(createTabView("C", "Comments"))
        tabLayout?.getTabAt(4)?.setCustomView(createTabView("i", "Info"))
        btnOK = findViewById(R.id.button1)
        // sendMessage returns false while the quantity fragment reports its data as not ready. In
        // that case the activity stays open.
        btnOK!!.setOnClickListener() {
            if (sendMessage( true))
                finish()
        }
        toolBarImage = findViewById(R.id.imgBackdrop)
        // get data from db
        m_sqlHelper = SQLiteHelper(MobileOrderApp.DB_PATH + "/" + strItemDB, false)
        // When the item is not found the method returns early and leaves the image frame as the
        // layout defines it.
        if (!getItemInfo(strProdno)) {
            MobileOrderApp.gLogger.putt("ERROR: Can't load info from database\n")
            return
        }
        if(strItemInfo != null) {
            appBar?.setExpanded(true, true)
            loadSmallImage()
        }
        else {
            appBar!!.setExpanded(false)
            val imgContainer = findViewById<FrameLayout>(R.id.image_frame)
            imgContainer.visibility = GONE
        }
    }

    /**
     * Loads the item picture into the collapsing toolbar only when a path was resolved. The
     * placeholder and error drawables are the same "not available" image.
     */
    private fun loadSmallImage() {
        if(strImageFilePath?.isNotEmpty() == true) {
            toolBarImage?.load(File(strImageFilePath!!)) {
                crossfade(true)
                error(R.drawable.imagenotavailable)
                placeholder(R.drawable.imagenotavailable)
            }
        }
    }

    private fun loadFullScreenImage() {
        // A null path is turned into an empty file name here, whereas loadSmallImage skips the
        // load entirely in that case.
        fullScreenContainer?.load(File(strImageFilePath ?: "")) {
            crossfade(true)
            error(R.drawable.imagenotavailable)
            placeholder(R.drawable.imagenotavailable)
        }
    }

    fun loadPreferences() {
        val mySharedPrefs = getSharedPreferences(MobileOrder.MGPREFS, Context.MODE_PRIVATE)
        // All three values default to an empty string. The two field names are used as column
        // names in the MATCH queries in getItemInfo.
        strItemDB = mySharedPrefs.getString("MO_item_db_file", "")
        strItemField = mySharedPrefs.getString("MO_item_field_prodno", "")
        strUPCField = mySharedPrefs.getString("MO_item_field_upc", "")
    }

    /**
     * method find item by using search string - item number or upc value
     * in case of success it will save item data in db array "strItemInfo" and return true
     * in case of fail it will return false
     */
    private fun getItemInfo(strItem: String?): Boolean {
        // Steps: resolve the picture column name, match the item against the item column and then
        // the UPC column, and then derive the local picture path from row 0.
        MobileOrderApp.gLogger.putt("try to find item: %s\n", strItem)
        var strImageField = getImageField()
        if (strImageField == null || strImageField.isEmpty()) {
            // An empty or missing mapping falls back to the "pic" column.
            strImageField = FIELD_PIC
        }
        // single quotes are doubled so the value stays inside the SQL string literal
        val strItemQuoted = strItem?.replace("'", "''")?.replace("\"", " ")
        strHeader = m_sqlHelper!!.getHeader("mainFTS")
        // For column prodno and item AB'1, the condition is "prodno" MATCH '"AB''1"', a phrase
        // query on that column only.
        strItemInfo = m_sqlHelper!!.select("mainFTS", "*", "\"" + strItemField + "\" MATCH '\"" + strItemQuoted + "\"'", false)
        if (strItemInfo == null) {
            // The UPC column is tried only when the item-number match returned no rows.
            strItemInfo = m_sqlHelper!!.select("mainFTS", "*", "\"" + strUPCField + "\" MATCH '\"" + strItemQuoted + "\"'", false)
        }
        if (strItemInfo != null) {
            MobileOrderApp.gLogger.putt("have correct data from DB\n")
            // The header comparison ignores case. If more than one header matches, the last one
            // sets iImageCol and the path.
            strHeader?.forEachIndexed() { i, s ->
                if (strHeader?.get(i).equals(strImageField, true)) {
                    iImageCol = i
                    var strImageName = strItemInfo!![0][iImageCol]
                    //check if it contains path, if so, get just filename from path
                    if (strImageName.contains("/")) {
                        // A stored value such as "img/a/abc.jpg" is reduced to "abc.jpg" before
                        // the path is built.
                        val iPos = strImageName.lastIndexOf('/')
                        strImageName = strImageName.substring(iPos + 1)
                    }

                    // The hashed output folder from HashImageTool is preferred. When the file is
                    // not present there, the path falls back to MobileOrderApp.PICTURE_PATH, and
                    // only in that case is strURLImage built.
                    strImageFilePath = HashImageTool.getOutputFolderForFile(strImageName) + strImageName
                    if(!HashImageTool.isFilePresent(strImageName)) {
                        strImageFilePath = MobileOrderApp.PICTURE_PATH + strImageName
                        strURLImage = "<html><img src=\"" + strImageFilePath + "\"/></html>"
                    }
                    MobileOrderApp.gLogger.putt("try to read bitmap from file: %s\n", strImageFilePath)
                }
            }
        } else {
            strItemInfo = null
            // On failure the header comes from the plain "main" table instead of mainFTS.
            strHeader = m_sqlHelper!!.getHeader("main")
            return false
        }
        return true
    }

    /**
     * method determines the image column name from the DB mapping table
    */
    private fun getImageField(): String? {
        var strImageFieldReturn : String? = ""
        var strMappingHeader = m_sqlHelper!!.getHeader("mapping")
        val lstMapping = m_sqlHelper!!.select("mapping", "*", null, false)
        if((lstMapping != null) && (strMappingHeader != null)) {
            var iKeyColumn = -1
            var iValueColumn = -1
            MobileOrderApp.gLogger.putt("Found mapping table\n")
            //determine mapping table columns
            for (i in strMappingHeader.indices) {
                if (strMappingHeader[i].equals("key", true))
                    iKeyColumn = i
                if (strMappingHeader[i].equals("value", true))
                    iValueColumn = i
            }
            if (iKeyColumn >= 0 && iValueColumn >= 0) {
                MobileOrderApp.gLogger.putt("Key column: %d, value column: %d\n", iKeyColumn, iValueColumn)
                MobileOrderApp.gLogger.putt("Mapping from DB:\n")
                //read records from table
                for (irow in lstMapping.indices) {
                    val row = lstMapping[irow]
                    val strColumn = (row as Array<String?>)[iValueColumn]
                    //check if it is image column
                    if ("Image".equals(row[iKeyColumn], true)) {
                        // Double quotes are stripped because the column name is quoted again when
                        // used.
                        strImageFieldReturn = strColumn!!.replace("\"", "")
                        MobileOrderApp.gLogger.putt("Image column=%s\n", strImageFieldReturn)
                    }
                }
            }
        }
        return strImageFieldReturn
    }

    /**
     * Forces the entry to become a new line, both in the field and in the intent, then reports and
     * closes. finish runs even if sendMessage returns false.
     */
    fun newItemMessage(isNewItem: Boolean) {
        iItemPos = -1
        intent.putExtra("com.garrobex.mobileorder.itempos", iItemPos)
        sendMessage(isNewItem)
        finish()
    }
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {

        // The Up arrow reports with result false and closes without checking whether the fragments
        // are ready.
        if (menuItem.itemId == android.R.id.home) {
            sendMessage(false)
            finish()
        }

        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Copies the current fields into a fresh Bundle for the fragment factories. It also adds
     * "item", set to the product number, and "item_view", set to true, which the intent does not
     * carry.
     */
    private fun putDataToBundle(){
        extras = Bundle()
        extras!!.putString("com.garrobex.mobileorder.prodno", strProdno)
        extras!!.putString("com.garrobex.mobileorder.price", strPrice)
        extras!!.putString("com.garrobex.mobileorder.description", strDescription)
        extras!!.putString("com.garrobex.mobileorder.qty", strQuantity)
        extras!!.putString("com.garrobex.mobiledorder.available", strAvailable)
        extras!!.putString("com.garrobex.mobileorder.pack", strPack)
        extras!!.putString("com.garrobex.mobileorder.comments", strComments)
        extras!!.putString("com.garrobex.mobileorder.qtydlg_extra_checkname", strQtyExtraCheck)
        extras!!.putString("com.garrobex.mobileorder.allow_duplicate", strAllowDuplicate)
        extras!!.putBoolean("com.garrobex.mobileorder.qtydlg_extra_checkvalue", bQtyExtraCheck)
        extras!!.putBoolean("com.garrobex.mobileorder.round_qty_to_pack", bRoundQtyToPack)
        extras!!.putString("com.garrobex.mobileorder.item", strProdno)
        extras!!.putBoolean("com.garrobex.mobileorder.item_view", true)
        extras!!.putBoolean("com.garrobex.mobileorder.allow_naked_item_entry", bAllowNakedItemEntry)
        extras!!.putBoolean("com.garrobex.mobileorder.edit_price", bAllowEditPrice)
        extras!!.putBoolean("com.garrobex.mobileorder.allow_lock", bAllowLock)
        extras!!.putBoolean("com.garrobex.mobileorder.qty_autoincrement", bQtyAutoincrement)
        extras!!.putInt("com.garrobex.mobileorder.itempos", iItemPos)
    }

    /**
     * Re-applies the custom views of the first four tabs. The Info tab keeps the view set in
     * setupActivity.
     */
    fun setupTabIcons() {
        tabLayout?.getTabAt(0)?.setCustomView(createTabView("Q", "Quantity"))
        tabLayout?.getTabAt(1)?.setCustomView(createTabView("P", "Price"))
        tabLayout?.getTabAt(2)?.setCustomView(createTabView("%", "Discount"))
        tabLayout?.getTabAt(3)?.setCustomView(createTabView("C", "Comments"))
    }

    private fun createTabView(titli: String, subTitle: String): View {
        val view = LayoutInflater.from(this).inflate(R.layout.custom_tab, null)
        val tvTab1 = view.findViewById<TextView>(R.id.tvTab1)
        val tvTab2 = view.findViewById<TextView>(R.id.tvTab2)
        tvTab1.text = titli
        tvTab2.text = subTitle
        return view
    }

    private fun setupViewPager(viewPager: ViewPager?) {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        viewPager?.adapter = adapter
        // With five pages, a limit of four keeps every page alive. All fragments therefore stay
        // registered, and sendMessage can read positions 0 to 3 whichever tab is showing.
        viewPager?.offscreenPageLimit = 4
    }

    /**
     * Stores each live fragment by position so the activity can call ItemTabFragment methods on
     * tabs that are not showing.
     */
    inner class ViewPagerAdapter(manager: FragmentManager?) : FragmentStatePagerAdapter(manager!!) {

        /**
         * On each Fragment instantiation we are saving the reference of that Fragment in a Map
         * It will help us to retrieve the Fragment by position
         */
        var registeredFragments = SparseArray<ItemTabFragment>()

        /**
         * Return the Fragment associated with a specified position.
         */
        override fun getItem(position: Int): Fragment {
            // Positions 0 to 4 are Quantity, Price, Discount, Comments and Info. Each case first
            // re-reads the intent and rebuilds extras, so the new fragment gets values written
            // there by onCreate, the duplicate dialog or onNewIntent.
            when (position) {
                0 -> {
                    getDataFromInten()
                    putDataToBundle()
                    return QuantityFragment.newInstance(extras)
                }
                1 -> {
                    getDataFromInten()
                    putDataToBundle()
                    return PriceFragment.newInstance(extras)
                }
                2 -> {
                    getDataFromInten()
                    putDataToBundle()
                    return DiscountFragment.newInstance(extras)
                }
                3 -> {
                    getDataFromInten()
                    putDataToBundle()
                    return CommentsFragment.newInstance(extras)
                }
                4 -> {
                    getDataFromInten()
                    putDataToBundle()
                    return ItemInfoFragment.newInstance(extras)
                }
                else -> {
                    return QuantityFragment.newInstance(extras)
                }
            }
        }

        override fun getCount() : Int {
            return 5
        }
        /**
         * On each Fragment instantiation we are saving the reference of that Fragment in a Map
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The cast requires every page fragment to extend ItemTabFragment.
            val fragment = super.instantiateItem(container, position) as ItemTabFragment
            registeredFragments.put(position, fragment)
            setupTabIcons()
            return fragment
        }

        /**
         * Remove the saved reference from our Map on the Fragment destroy
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            registeredFragments.remove(position)
            super.destroyItem(container, position, `object`)
        }

        /**
         * Get the Fragment by position
         *
         * @param position tab position of the fragment
         * @return
         */
        fun getRegisteredFragment(position: Int): Fragment {
            return registeredFragments.get(position)
        }

        override fun getItemPosition(obj: Any): Int {
            // POSITION_NONE makes notifyDataSetChanged drop and rebuild every page. Each page
            // therefore goes back through getItem and picks up the current intent.
            return PagerAdapter.POSITION_NONE
        }
    }

    /**
     * Collects the Quantity, Price, Discount and Comments bundles from the registered fragments
     * and posts them to the parent handler. It returns false without sending when the quantity
     * fragment is not ready, and true once posted.
     */
    fun sendMessage(bRes: Boolean) : Boolean {
        //here we should call View pager current fragment method getData()
        viewPager?.adapter?.notifyDataSetChanged()
        val adapter = viewPager!!.adapter as ViewPagerAdapter
        var frag = adapter.getRegisteredFragment(0)
        if(!(frag as ItemTabFragment).isDataReady())
            return false
        var itemData = Bundle()
        // putAll overwrites keys that are already present. Merge order is quantity, price, extra
        // columns, discount and then comments, with "result" and "itempos" last so they override
        // any fragment key of the same name.
        val bQty = (adapter.getRegisteredFragment(0) as ItemTabFragment).getData()
        val bPrice = (adapter.getRegisteredFragment(1) as ItemTabFragment).getData()
        val bComments = (adapter.getRegisteredFragment(3) as ItemTabFragment).getData()
        itemData.putAll(bQty)
        itemData.putAll(bPrice)
        itemData.putStringArray("extracolumnsvalues",straExtraColumnsValues)
        //discount data is added only when the discount fragment has it ready
        if((adapter.getRegisteredFragment(2) as ItemTabFragment).isDataReady()) {
            val bDiscount = (adapter.getRegisteredFragment(2) as ItemTabFragment).getData()
            itemData.putAll(bDiscount)
        }
        itemData.putAll(bComments)
        itemData.putBoolean("result", bRes)
        itemData.putInt("itempos", iItemPos)
        // The message target is the handler set through setParentHandler. The Info fragment's data
        // is never included.
        val msg = Message.obtain(m_ParentHandler, 14)
        msg.data = itemData
        msg.sendToTarget()
        return true
    }

    /**
     * The dialog does not block onCreate, so the choice takes effect only for fragments created
     * later and for the next sendMessage. "New" adds a separate line, and "Current" leaves
     * iItemPos pointing at the existing line.
     */
    private fun showDuplicatePrompt(strMessage : String) {
        val alertDialog = AlertDialog.Builder(this)

        if (alertDupItem != null) {
            if (alertDupItem!!.isShowing)
                alertDupItem!!.dismiss()
        }
        alertDialog.setTitle("MobileOrder")
        alertDialog.setCancelable(false)
        alertDialog.setMessage( strMessage)
        alertDialog.setPositiveButton("New") { dialog, which ->
            iItemPos = -1
            intent.putExtra("com.garrobex.mobileorder.itempos", -1)
        }
        alertDialog.setNegativeButton("Current", null)
        alertDupItem = alertDialog.show()
    }

    /**
     * A non-cancelable note with a single "Done" button that changes no state.
     */
    private fun showAlert(strMessage : String) {
        val alertDialog = AlertDialog.Builder(this)

        if (alertDupItem != null) {
            if (alertDupItem!!.isShowing)
                alertDupItem!!.dismiss()
        }
        alertDialog.setTitle("MobileOrder")
        alertDialog.setCancelable(false)
        alertDialog.setMessage( strMessage)
        alertDialog.setPositiveButton("Done", null)
        alertDupItem = alertDialog.show()
    }

    /**
     * Handles a scan that arrives while the activity is open. The same product raises the quantity
     * by one pack, unless the quantity fragment is locked, in which case the locked quantity is
     * used. A different product replaces the intent and refreshes the tabs and the image.
     */
    override fun onNewIntent(intentNew: Intent) {
        super.onNewIntent(intentNew)
        MobileOrderApp.gLogger.putt("ItemControllerActivity.onNewIntent\n")
        strNewProdno = intentNew.getStringExtra("com.garrobex.mobileorder.prodno")
        var strNewQuantity = intentNew.getStringExtra("com.garrobex.mobileorder.qty")
        var straNewExtraColumnsValues = intentNew.getStringArrayExtra("com.garrobex.mobileorder.extracolumnsvalues")
        var iNewItemPos = intentNew.getIntExtra("com.garrobex.mobileorder.itempos", -1)
        bQtyAutoincrement = intentNew.getBooleanExtra("com.garrobex.mobileorder.qty_autoincrement", bQtyAutoincrement)
        //check if it is same item received
        if (strNewProdno.contentEquals(strProdno)) {
            val adapter = viewPager!!.adapter as ViewPagerAdapter
            val frag = adapter.getRegisteredFragment(0) as ItemTabFragment
            // Locking applies only when the quantity fragment both allows it and is locked. The
            // locked quantity is kept and nothing is sent here.
            if(frag.isbAllowLock() && frag.isbLock()) {
                strQuantity = frag.getiLockedQty().toString()
            } else {
                try {
                    val iPack = Integer.parseInt(strPack!!)
                    // strQuantity still holds the running value, so repeated scans build up: with
                    // pack "6", the quantity goes 6, 12, 18. Each step is written into the new
                    // intent and reported immediately.
                    strQuantity = (Integer.parseInt(strQuantity!!) + iPack).toString()
                    setIntent(intentNew)
                    intent.putExtra("com.garrobex.mobileorder.qty", strQuantity)
                    MobileOrderApp.gLogger.putt("ItemControllerActivity.onNewIntent strQuantity1 $strQuantity\n");
                    sendMessage(true)
                    viewPager?.adapter?.notifyDataSetChanged()
                } catch (e: NumberFormatException) {
                }
            }
        } else {
            // For a different product, the starting quantity comes from the new intent.
            strQuantity = strNewQuantity
            if(iNewItemPos >=0) {
                if(bQtyAutoincrement) {
                    try {
                        val iPack = Integer.parseInt(strPack!!)
                        strQuantity = (Integer.parseInt(strQuantity!!) + iPack).toString()
                        setIntent(intentNew)
                        intent.putExtra("com.garrobex.mobileorder.qty", strQuantity)
                        sendMessage(true)
                        MobileOrderApp.gLogger.putt("ItemControllerActivity.onNewIntent strQuantity2 $strQuantity\n");
                        viewPager?.adapter?.notifyDataSetChanged()
                    } catch (e: NumberFormatException) {
                    }
                }
            } else {
                // For a product not yet in the order, the new intent is installed and the
                // fragments' current data is reported.
                setIntent( intentNew)
                sendMessage(true)
            }
        }
        // Rebuilds the tabs from the new intent when the product differs.
        if(strProdno?.contentEquals(strNewProdno) != true) {
            setIntent( intentNew)
            viewPager?.adapter?.notifyDataSetChanged()
        }
        setIntent( intentNew)
        // The quantity is not re-read here, so the value computed above is kept.
        strNewProdno = intentNew.getStringExtra("com.garrobex.mobileorder.prodno")
        strPrice = intentNew.getStringExtra("com.garrobex.mobileorder.price")
        strDescription = intentNew.getStringExtra("com.garrobex.mobileorder.description")
        strAvailable = intentNew.getStringExtra("com.garrobex.mobileorder.available")
        strPack = intentNew.getStringExtra("com.garrobex.mobileorder.pack")
        strComments = intentNew.getStringExtra("com.garrobex.mobileorder.comments")
        strQtyExtraCheck = intentNew.getStringExtra("com.garrobex.mobileorder.qtydlg_extra_checkname")
        strAllowDuplicate = intentNew.getStringExtra("com.garrobex.mobileorder.allow_duplicate")
        bQtyExtraCheck = intentNew.getBooleanExtra("com.garrobex.mobileorder.qtydlg_extra_checkvalue", bQtyExtraCheck)
        bRoundQtyToPack = intentNew.getBooleanExtra("com.garrobex.mobileorder.round_qty_to_pack", bRoundQtyToPack)
        bAllowNakedItemEntry = intentNew.getBooleanExtra("com.garrobex.mobileorder.allow_naked_item_entry", bAllowNakedItemEntry)
        bAllowEditPrice = intentNew.getBooleanExtra("com.garrobex.mobileorder.edit_price", bAllowEditPrice)
        bAllowLock = intentNew.getBooleanExtra("com.garrobex.mobileorder.allow_lock", bAllowLock)
        bQtyPromptIfInOrder = intentNew.getBooleanExtra("com.garrobex.mobileorder.qty_prompt_if_in_order", bQtyPromptIfInOrder)

        // The extra column values are replaced, as a copy, only for a different product and only
        // when the new intent carries them.
        if(strProdno?.contentEquals(strNewProdno) != true) {
            if(straNewExtraColumnsValues != null) {
                straExtraColumnsValues = straNewExtraColumnsValues!!.clone()
            }
        }
        if(strAllowDuplicate == null)
            strAllowDuplicate  = "never";
        // A failed lookup is only logged, and the rest of the display update still runs.
        if (!getItemInfo(strProdno)) {
            MobileOrderApp.gLogger.putt("ERROR: Can't load info from database\n")
            bitmapOrg = null
        }
        // Without a matching row, the app bar collapses and the image frame is hidden.
        if(strItemInfo != null) {
            loadSmallImage()
        }
        else {
            appBar?.setExpanded(false)
            val imgContainer = findViewById<FrameLayout>(R.id.image_frame)
            imgContainer.visibility = GONE
        }
    }

    fun showSnacbar(message: String?) {
        // Needs setupActivity to have set coordinatorLayout, and needs a non-null message.
        Snackbar.make(coordinatorLayout!!, message!!, Snackbar.LENGTH_LONG).show()
    }

    /**
     * While the full-screen image is showing, Back closes it and restores the toolbar, app bar and
     * OK button instead of leaving. Clearing the drawable releases the large image.
     */
    override fun onBackPressed() {
        if (fullScreenContainer!!.visibility == VISIBLE) {
            fullScreenContainer!!.setImageDrawable(null)
            fullScreenContainer!!.visibility = GONE
            btnOK!!.show()
            toolbar!!.visibility = VISIBLE
            appBar!!.visibility = VISIBLE
        } else
            super.onBackPressed()

    }
    /**
     * Closes the database opened in setupActivity.
     */
    override fun onDestroy() {
        super.onDestroy()
        m_sqlHelper!!.closeDB()
    }
}
