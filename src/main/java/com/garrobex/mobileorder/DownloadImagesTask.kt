/*
 * Downloads the images listed in one column of a local database into on-device storage, showing a
 * progress dialog and then a summary. Call setContext before download, because both dialogs and
 * the follow-up activity need m_context. download stores the database name and column, then starts
 * the AsyncTask. onPreExecute records the start time and shows a stoppable dialog. doInBackground
 * walks the cursor and downloads each file that is not yet on disk, updating the counters and the
 * missed list. onPostExecute reads those counters and the list to build the summary.
 */
package com.garrobex.mobileorder

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.os.AsyncTask
import android.os.Bundle
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.Calendar
import java.util.Date

class DownloadImagesTask: AsyncTask<Void, Void, Boolean>() {

    /**
     * Holds the path part, including the trailing slash, of the most recent entry that contained a
     * slash. Later bare file names are appended to it.
     */
    private var m_strLastUsedURL = ""
    var m_context: Context? = null
    var dlgProgress: ProgressDialog? = null
    private var m_strDbname: String? = null
    private var m_strImageField: String? = null
    var isWorking = false
        private set
    private var m_iDownloadedNum = 0
    /**
     * Counts every non-empty entry, including files already on disk, so it can exceed the
     * downloaded count.
     */
    private var m_iTotalFiles = 0
    /**
     * Collects the resolved URLs that failed to download, for MissedImagesActivity.
     */
    private val m_arMissedFiles: ArrayList<String>
    /**
     * Incremented once for each exception in downloadImage, and shown as the "Not found" figure.
     */
    private var m_iErrorDownload = 0
    var m_BeginTime: Date? = null

    init {
        m_arMissedFiles = ArrayList<String>()
    }

    fun setContext(context: Context?) {
        m_context = context
    }

    /**
     * A null or empty name does nothing. An AsyncTask instance can be executed only once, so each
     * run needs a new task.
     */
    fun download(strDbname: String?, strImageField: String?) {
        if (strDbname != null && strDbname.length > 0) {
            MobileOrderApp.gLogger.putt("DownloadImagesTask.download\n")

            m_strDbname = strDbname
            m_strImageField = strImageField

            execute()
        }
    }

    override fun doInBackground(vararg arg0: Void): Boolean? {
        val sqlHelper: SQLiteHelper
        val imageCursor: Cursor?
        MobileOrderApp.gLogger.putt("try to download images from DB\n")

        sqlHelper = SQLiteHelper(m_strDbname, false)
        if (!sqlHelper.isOpened()) {
            sqlHelper!!.openDB(MobileOrderApp.DB_PATH + "/" + m_strDbname)
        }
        // getString(0) below relies on the image field being the first column of this cursor.
        imageCursor = sqlHelper.selectColumnCursor("mainFTS", m_strImageField, null)
        // When the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so no
        // summary dialog appears.
        if (isCancelled()) {
            MobileOrderApp.gLogger.putt("downloading images canceled\n")

            imageCursor?.close()
            sqlHelper!!.closeDB()
            return true
        }
        if (imageCursor == null) {
            MobileOrderApp.gLogger.putt("no items to download\n")

            sqlHelper!!.closeDB()
            return false
        }

        if (imageCursor.getCount() > 0) {

            // The maximum is the row count, and progress is the row index.
            dlgProgress!!.setMax(imageCursor.getCount())
            MobileOrderApp.gLogger.putt("DB has %d images\n", imageCursor.getCount())

            imageCursor.moveToFirst()
            m_iTotalFiles = 0
            var iNum = 0
            // The loop ends at the last row or as soon as Stop cancels the task.
            while (!imageCursor.isAfterLast() && !isCancelled()) {
                val strImage = imageCursor.getString(0)
                MobileOrderApp.gLogger.putt("image from DB %s\n", strImage)

                var strImageURL: String? = strImage
                if (strImage != null && strImage!!.length > 0) m_iTotalFiles++
                if (strImage != null && !isFilepresent(strImage!!)) {
                    dlgProgress!!.setProgress(iNum)
                    MobileOrderApp.gLogger.putt("file is not found on SD\n")

                    // an entry with a path sets the base URL used for the following bare file names
                    if (isUrlPresent(strImage!!)) m_strLastUsedURL = getURLPath(strImage!!)
                    else
                        strImageURL = m_strLastUsedURL + strImage
                    val res = downloadImage(strImageURL!!)
                    if (res == true) {
                        MobileOrderApp.gLogger.putt("image downloaded\n")
                        m_iDownloadedNum++
                    } else {
                        MobileOrderApp.gLogger.putt("image NOT downloaded\n")

                        m_arMissedFiles.add(strImageURL)
                    }
                }
                imageCursor.moveToNext()
                iNum++
            }
            // Sets progress to the number of rows processed, so a full pass fills the bar even
            // when the last files were skipped.
            dlgProgress!!.setProgress(iNum)
        }
        imageCursor.close()
        sqlHelper!!.closeDB()

        return true
    }

    override fun onPreExecute() {
        isWorking = true
        val todaysDate = Calendar.getInstance()
        val currentDate = Date(todaysDate.getTimeInMillis())
        m_BeginTime = currentDate

        m_iErrorDownload = 0

        dlgProgress = ProgressDialog(m_context)
        dlgProgress!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        dlgProgress!!.setMessage("Downloading images...")
        dlgProgress!!.setIndeterminate(false)
        dlgProgress!!.setCancelable(false)

        // Stop cancels the task with interruption and closes the dialog; the background loop also
        // polls isCancelled.
        dlgProgress!!.setButton("Stop", DialogInterface.OnClickListener { dialog, which ->
            MobileOrderApp.gLogger.putt("user canceled downloading\n")
            this@DownloadImagesTask.cancel(true)
            dlgProgress!!.cancel()
        })

        dlgProgress!!.show()
    }

    override fun onCancelled() {
        super.onCancelled()
        isWorking = false
    }

    override fun onPostExecute(result: Boolean) {
        super.onPostExecute(result)
        isWorking = false

        dlgProgress!!.dismiss()
        val todaysDate = Calendar.getInstance()
        val currentDate = Date(todaysDate.getTimeInMillis())

        // Gives the elapsed milliseconds since onPreExecute.
        val different = currentDate.getTime() - m_BeginTime!!.getTime()

        val secondsInMilli = (1000).toLong()
        val minutesInMilli = secondsInMilli * 60
        val hoursInMilli = minutesInMilli * 60

        // For example, 3,725,000 ms gives 5 s, 2 min and 1 h, shown as "01:02:05". Hours wrap at
        // 24.
        val elapsedSeconds = (different / secondsInMilli).toInt() % 60
        val elapsedMinutes = (different / minutesInMilli % 60).toInt()
        val elapsedHours = (different / hoursInMilli % 24).toInt()

        var totalString = String.format("Image download: %02d:%02d:%02d\nTotal: %d\nDownloaded: %d", elapsedHours, elapsedMinutes, elapsedSeconds, m_iTotalFiles, m_iDownloadedNum)
        if (m_iErrorDownload > 0) totalString = totalString + "\nNot found: " + m_iErrorDownload

        showDownloadFinish("MobileOrder", totalString)
    }

    private fun showDownloadFinish(strTitle: String, strContent: String) {
        val alertDialog = AlertDialog.Builder(m_context)
        alertDialog.setTitle(strTitle)
        alertDialog.setMessage(strContent)
        alertDialog.setPositiveButton("OK", null)
        // Offers the list of failed URLs only when at least one download threw an exception.
        if (m_iErrorDownload > 0)
            alertDialog.setNeutralButton("Show not found", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    val mIntent = Intent(m_context, MissedImagesActivity::class.java)
                    val mBundle = Bundle()
                    mBundle.putStringArrayList("missed_files", m_arMissedFiles)
                    mIntent.putExtras(mBundle)
                    m_context!!.startActivity(mIntent)
                }
            })
        alertDialog.show()
    }

    /**
     * Appends the same string iCnt times; an iCnt of zero or less adds nothing.
     */
    private fun fillMissedFiles(strTest: String, iCnt: Int) {
        for (i in 0 until iCnt) {
            m_arMissedFiles.add(strTest)
        }
    }

    /**
     * Any slash anywhere in the name counts as a URL.
     */
    private fun isUrlPresent(strFilename: String): Boolean {
        return strFilename.contains("/")

    }

    /**
     * Compares only the part after the last slash with local storage. A name whose only slash is
     * at index 0 is passed unchanged.
     */
    private fun isFilepresent(strFilename: String): Boolean {
        var strFilename = strFilename
        val iPos = strFilename.lastIndexOf('/')
        if (iPos > 0)
            strFilename = strFilename.substring(iPos + 1)

        return HashImageTool.isFilePresent(strFilename)

    }

    private fun getURLPath(strFilename: String): String {
        val iLastPos = strFilename.lastIndexOf('/')
        val strPath = strFilename.substring(0, iLastPos + 1)

        return strPath
    }

    /**
     * With no slash, the whole string is returned.
     */
    private fun getURLFile(strURL: String): String {
        val iLastPos = strURL.lastIndexOf('/')
        val strPath = strURL.substring(iLastPos + 1)

        return strPath
    }

    private fun downloadImage(strURL: String): Boolean {
        var bRes = false
        // Rewrites only the first "http:" to "https:".
        val strNewUrl = strURL.replaceFirst("http:", "https:")
        MobileOrderApp.gLogger.putt("try to download file: %s\n", strNewUrl)

        val strPureFile = getURLFile(strNewUrl)
        // The folder from HashImageTool is joined directly to the bare file name.
        val fileImage = File(HashImageTool.getOutputFolderForFile(strPureFile) + strPureFile)

        try {
            // use closes both streams. bRes becomes true only after copyTo finishes without
            // throwing.
            URL(strNewUrl).openStream().use { input ->
                FileOutputStream(fileImage).use { output ->
                    input.copyTo(output)
                    bRes = true
                }
            }
        } catch (ex: Exception) {
            MobileOrderApp.gLogger.putt("exception during downloading image: %s\n", ex.toString())
            // Deleting the partial file keeps isFilepresent from treating it as complete on a
            // later run.
            m_iErrorDownload++
            fileImage.delete()
        }

        return bRes
    }


    /**
     * Parses the timestamp with Date.parse and compares it with the local file's modification
     * date. It returns true when the remote date is later.
     */
    private fun isFileNew(strFilename: String, strTimestamp: String): Boolean {

        val date = Date(Date.parse(strTimestamp))
        val iPos = strFilename.lastIndexOf('/')
        val strFile = strFilename.substring(iPos + 1)
        val filedate = HashImageTool.getLastMidifiedDate(strFile)
        MobileOrderApp.gLogger.putt("local file date: %s, remote file date: %s\n", filedate.toString(), date.toString())

        return date.after(filedate)
    }
}
