package com.garrobex.mobileorder

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import java.util.Calendar

/**
 * Builds a form at runtime from the "data" bundle and returns the entered values under the
 * "result" extra. The bundle holds "number_of_controls" and one child bundle per control, keyed
 * "0", "1", and so on.
 */
class FormUiActivity : AppCompatActivity() {

    private var orderNum : String
    private  var linearLayoutParent                // the ScrollView is added to this layout at runtime
            : LinearLayout ?= null
    private lateinit var linearLayout : LinearLayout   // the controls are added to this layout at runtime

    init {
        orderNum = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_layout)
        initUI()
        // Set after the UI is built, so Cancel or Back returns RESULT_CANCELED unless done() has
        // replaced the result.
        setResult(RESULT_CANCELED)
    }

    fun initUI() {
        val bundle = intent.getBundleExtra("data")
        // With no "data" bundle the loop runs zero times and the form stays empty.
        val numberOfControls = bundle?.getInt("number_of_controls") ?: 0

        orderNum = intent.getStringExtra("order_num") ?: ""

        val okay_text = findViewById<TextView>(R.id.done)
        val cancel_text = findViewById<TextView>(R.id.cancel)

        // create a LinearLayout inside a ScrollView
        val scrollView = ScrollView(this)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        scrollView.layoutParams = layoutParams

        // create a LinearLayout
        linearLayout = LinearLayout(this)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.gravity = Gravity.RIGHT
        scrollView.addView(linearLayout)

        // add the ScrollView to the existing layout (child of LinearLayout)
        linearLayoutParent = this.findViewById(R.id.linear_layout)
        linearLayoutParent!!.addView(scrollView)

        //region Init buttons
        okay_text.setOnClickListener {
            // The result must be set before finish(), otherwise the caller gets RESULT_CANCELED.
            done(getResultBundle())
            finish()                                // dialog can be closed now
        }
        cancel_text.setOnClickListener {
            finish()                                // dialog can be closed now
        }
        //endregion

        //region Fill the UI with controls depending form the bundle data
        for (i in 0 until numberOfControls) {
            val childBundle = bundle?.getBundle(i.toString())
            // A missing child bundle or an unknown ui_name adds nothing for that index.
            when (childBundle?.getString("ui_name")) {
                EditUi.getUiName() -> {
                    // Each label is added before its control, so it sits above the control in the
                    // vertical layout. Labels carry no tag, so getResultBundle skips them.
                    addLabelForEdit(childBundle!!, "message")
                    addEdit(childBundle)
                }
                PickListUi.getUiName() -> {
                    addLabelForList(childBundle!!, "title")
                    addPickList(childBundle)
                }
                PickDateUi.getUiName() -> {
                    addLabelForCalendar(childBundle!!, "title")
                    addPickDate(childBundle)
                }
            }
        }
        //endregion
    }

    //region Labels
    // Add an label for LabelEdit
    fun addLabelForEdit(bundle: Bundle, name : String) {
        val strMessage = bundle.getString(name) ?: ""

        // create a TextView control
        val txtView = TextView(this)
        txtView.text = strMessage

        // add control to parent layout
        linearLayout.addView(txtView)
    }

    // Add an label for LabelCalendar
    fun addLabelForCalendar(bundle: Bundle, name : String) {
        val strMessage = bundle.getString(name) ?: ""
        val strVar : String = bundle.getString("result_var") ?: ""

        // create a TextView control
        val txtView = TextView(this)
        // add a calendar icon
        val strIconMark = "%icon%"
        val spannable = createSpanForLabel(
            "$strMessage $strIconMark (YYYY-MM-DD)",
            strIconMark, R.drawable.ic_calendar
        )
        txtView.text = spannable
        // set call back
        txtView.setOnClickListener {
            // The picker writes into the control whose tag equals result_var.
            doShowPickDate(strMessage, strVar)
        }
        // add control to parent layout
        linearLayout.addView(txtView)
    }

    // Add an label for LabelList
    fun addLabelForList(bundle: Bundle, name : String) {
        val strMessage = bundle.getString(name) ?: ""

        // create a TextView control
        val txtView = TextView(this)
        // add a list icon
        val strIconMark = "%icon%"
        val spannable = createSpanForLabel(
            "$strMessage $strIconMark",
            strIconMark, R.drawable.list_24
        )
        txtView.text = spannable
        // set call back
        txtView.setOnClickListener { doShowPickList(bundle, name) }

        // add control to parent layout
        linearLayout.addView(txtView)
    }

    fun createSpanForLabel (strMessage: String, strIconMark: String, resIconId: Int): SpannableString {
        var spannable : SpannableString = SpannableString(strMessage)

        val drail = ResourcesCompat.getDrawable(resources, resIconId, null)
        // An ImageSpan drawable needs bounds; with empty bounds the icon would draw nothing.
        drail?.setBounds(0, 0, drail.intrinsicWidth, drail.intrinsicHeight)
        val span = ImageSpan(drail!!, ImageSpan.ALIGN_BOTTOM)
        // Callers always embed the marker, so iFirst is not -1. If the message itself contains
        // "%icon%", that first occurrence gets the icon.
        val iFirst = strMessage.indexOf(strIconMark)
        spannable.setSpan(span, iFirst, iFirst + strIconMark.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        return spannable
    }
    //endregion




    // region Controls (edits of calendar, lists and edits)
    // Add an edit
    fun addEdit(bundle: Bundle) {
        var strDefaultValue = bundle.getString("default_value") ?: ""
        val strVariable = bundle.getString("result_var")

        // create an EditText control
        val edtView = EditText(this)

        if (strVariable == "order_num") {
            if (strDefaultValue == "auto") {
                try {
                    // Normalises a numeric order number, so "007" becomes "7". Non-numeric text,
                    // or a value outside the Int range, is used unchanged.
                    val iValue = orderNum.toInt()
                    strDefaultValue = iValue.toString()
                } catch (e: NumberFormatException) {
                    strDefaultValue = orderNum
                }
            }
        }

        // set the attributes and add the edit to the layout
        edtView.setTag(strVariable)
        edtView.setText(strDefaultValue)
        linearLayout.addView(edtView)
    }

    // Add an Calendar edit
    fun addPickDate(bundle: Bundle) {
        // A missing default means today's date.
        var strDefaultValue = bundle.getString("default_value") ?: "current_date"
        val strVariable = bundle.getString("result_var")

        // create an EditText control
        val edtView = EditText(this)

        if (strDefaultValue == "current_date") {
            strDefaultValue = getDefaultDate()
        }

        // set the attributes and add the edit to the layout
        edtView.setTag(strVariable)
        edtView.setText(strDefaultValue)
        linearLayout.addView(edtView)
    }

    // Add an list edit
    fun addPickList(bundle: Bundle) {
        var strDefaultValue = bundle.getString("default_value") ?: ""
        val strVariable = bundle.getString("result_var")

        // create an EditText control
        val edtView = EditText(this)

        // With an empty default, the first database value is used. If the list is empty, the field
        // stays blank.
        if (strDefaultValue == "") {
            // use first value as default
            val valueArray = getListValuesFromDb(bundle)
            if (valueArray.isNotEmpty()) {
                strDefaultValue = valueArray[0]
            }
        }
        // final init of the edit
        edtView.setTag(strVariable)
        edtView.setText(strDefaultValue)
        linearLayout.addView(edtView)
    }
    //endregion

    //region Actions, CallBacks
    fun doShowPickDate(strTitle : String, strResultVar : String?) {
        MobileOrderApp.gLogger.putt("doShowPickDate: %s\n", strTitle)
        // Init the alert dialog
        val dlgBuilder = AlertDialog.Builder(this)
        val datePicker = DatePicker(this)
        // The dialog is not cancelable and has no other button, so it closes only through OK.
        dlgBuilder.setCancelable(false)
        dlgBuilder.setView(datePicker)
        dlgBuilder.setMessage(strTitle)
        dlgBuilder.setPositiveButton("OK") {_, _ ->
            // pressed OK, get result
            val iYear = datePicker.year
            val iMonth = datePicker.month
            val iDay = datePicker.dayOfMonth
            // DatePicker months are zero-based. The numbers are not zero-padded, so March 5 gives
            // "3" and "5", not "03" and "05".
            var strValue = String.format("%d-%d-%d", iYear, iMonth+1, iDay)
            setValueToControl(strResultVar!!, strValue)
        }
        // open calendar dialog
        dlgBuilder.show()
    }

    fun doShowPickList(bundle : Bundle, name : String) {
        val strTitle = bundle.getString(name) ?: ""
        val strResultVar : String = bundle.getString("result_var") ?: ""

        // A value of 1 means single choice. Any other value, including a missing key (0), gives
        // multi choice.
        var iSelection = bundle.getInt("selection")
        MobileOrderApp.gLogger.putt("doShowPickList: %s\n", strTitle)

        // get list of possible values from db
        val values = getListValuesFromDb(bundle)

        // With no values, no dialog opens and the field keeps its text.
        if (values.size > 0) {
            val alertDialog = AlertDialog.Builder(this)
            val selectedItems = ArrayList<Int>(0)
            alertDialog.setTitle(strTitle)

            // load values
            if (iSelection == 1) {                  // Single choice
                // This matches the checked index 0 below, so pressing OK without touching the list
                // returns the first value.
                selectedItems.add(0)                // first item is preselected
                alertDialog.setSingleChoiceItems(values, 0
                ) { _, which ->
                    if (!selectedItems.isEmpty()) {
                        // Keeps exactly one entry, the latest pick.
                        selectedItems.clear()
                    }
                    selectedItems.add(which)
                }
            } else {                                // Multi choice
                alertDialog.setMultiChoiceItems(values, null
                ) { _, which, isChecked ->
                    if (isChecked) {
                        selectedItems.add(which)
                    } else if (selectedItems.contains(which)) {
                        selectedItems.remove(which)
                    }
                }
            }
            // callback if user pressed 'OK'
            alertDialog.setPositiveButton("OK") { _, _ ->
                // nothing selected, nothing to set
                if (selectedItems.isEmpty()) return@setPositiveButton
                // pressed OK, get result
                var strResult = values[selectedItems[0]]
                // Values are joined with ":" in the order they were checked, not list order. With
                // values A, B, C, checking C and then A gives "C:A".
                for ( i in 1 until selectedItems.size) {
                    strResult = strResult + ":" + values[selectedItems[i]]
                }
                setValueToControl(strResultVar, strResult)
            }
            // init the dialog and open it
            alertDialog.setCancelable(false)
            // Cancel is disabled on both the builder and the dialog, so Back and outside taps do
            // not dismiss it. Only OK closes it.
            val each = alertDialog.create()
            each.setCanceledOnTouchOutside(false)
            each.setCancelable(false)
            each.show()
        }
    }
    //endregion

    //region Helpers
    fun getListValuesFromDb(bundle : Bundle) : Array<String> {
        val strDbName = bundle.getString("db_name")
        val strDbTable = bundle.getString("db_table")
        val strDbDescField = bundle.getString("db_desc_field")
        var values = arrayOf<String>()

        MobileOrderApp.gLogger.putt("getListValuesFromDb: %s\n", strDbName)
        // DB_PATH is valid only after MobileOrderApp.makeFolderPathes has run. If the database
        // does not open, an empty array is returned.
        val sqlDb = SQLiteHelper(MobileOrderApp.DB_PATH + "/" + strDbName , false)
        if (sqlDb.isOpened()) {
            values = sqlDb.selectColumn(strDbTable, strDbDescField, null, null)
            sqlDb.closeDB()
        }
        return values
    }

    fun getDefaultDate() : String {
        val cal = Calendar.getInstance()
        // Calendar.MONTH is zero-based, hence +1. The output uses the same unpadded format as the
        // date picker.
        val strDate = String.format("%d-%d-%d",
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH)+1,
            cal.get(Calendar.DAY_OF_MONTH),
        )
        return strDate
    }
    //endregion

    //region Values from controls
    fun getResultBundle() : Bundle {
        val hashMapForValues : HashMap<String, String> = HashMap()
        val resultBundle = Bundle()

        // Only direct children are scanned. Controls with the same tag overwrite each other, so
        // the last one wins.
        for (control in linearLayout.children) {
            if (control.tag != null) {
                if (control.tag as String != "") {
                    hashMapForValues[control.tag as String] = getValueFromControl(control)
                }
            }
        }
        // HashMap is Serializable, which lets the whole map travel in one bundle entry.
        resultBundle.putSerializable("variableMapHeader", hashMapForValues)
        return resultBundle
    }

    fun getValueFromControl(control: View) : String {
        var strValue = ""
        // Any control other than an EditText contributes an empty string.
        if (control is EditText) {
            strValue = control.text.toString()
        }
        return strValue
    }

    fun setValueToControl(tagName : String, value : String) {
        for (control in linearLayout.children) {
            if (control.tag != null) {
                // Every EditText with a matching tag is updated, not just the first.
                if (control.tag == tagName) {
                    if (control is EditText) {
                        control.setText(value)
                    }
                }
            }
        }
    }
    //endregion



    fun done(bundle: Bundle) {
        val intent = Intent()
        intent.putExtra("result", bundle)
        setResult(RESULT_OK, intent)
    }
}
