/*
 * Sets up the process when the app starts. It installs a global uncaught-exception handler, builds
 * every storage path from the app's external files directory, and opens the shared log file. The
 * companion's paths and logger are process-wide mutable state that other code reads, for example
 * DB_PATH when opening list databases. The paths only hold their final values after
 * makeFolderPathes has run, which must come before initLogging because the log file lives at
 * LOG_FULLPATH.
 */
package com.garrobex.mobileorder

import android.content.Context
import android.os.Build
import android.os.Process
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Toast
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.garrobex.loggerlib.Logger
import com.garrobex.loggerlib.LoggerSinglton

class MobileOrderApp : MultiDexApplication() {

    @JvmField
    var androidDefaultUEH: Thread.UncaughtExceptionHandler? = null
    var TAG = "SMGApp"

    companion object {
        lateinit var instance: MobileOrderApp

        @JvmField
        var MainContext: Context? = null
        @JvmField
        var EXT_STORAGE = ""
        var INTERNAL_FILES_PATH= ""
        /**
         * These initial values are computed once when the class loads and are all overwritten by
         * makeFolderPathes during onCreate.
         */
        @JvmField
        var FILES_PATH: String? = EXT_STORAGE + "MobileOrder_files/"
        var LOG_FULLPATH= FILES_PATH + "/MobileOrderLog.txt"
        @JvmField
        var DB_PATH = FILES_PATH + "databases"
        var DEVICE_DB = FILES_PATH + "devices.sql"
        @JvmField
        var PICTURE_PATH = MobileOrderApp.DB_PATH + "/pics/"
        @JvmField
        var HASHED_PICTURE_PATH = MobileOrderApp.DB_PATH + "/pics/hash"

        @JvmField
        var gLogger : Logger = LoggerSinglton.getInstance()
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // The platform's previous default handler is kept in a public field before it is replaced,
        // so other code can still reach it.
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(GlobalExceptionHandler(this))
        MultiDex.install(this)

        makeFolderPathes(this)
        initLogging()
    }

    override fun onTerminate() {
        Log.d(TAG, "onTerminate")
        super.onTerminate()
        // Android never calls onTerminate on production devices, so this teardown and the final
        // log line only run in emulated environments.
        Thread.setDefaultUncaughtExceptionHandler(null)
        gLogger.putt("=== End log ===\n")
        gLogger.close()
    }

    fun makeFolderPathes(ctx: Context) {
        // If external storage is unavailable, getExternalFilesDir returns null and the base
        // becomes an empty prefix, so FILES_PATH resolves to "/MobileOrder_files".
        INTERNAL_FILES_PATH = getExternalFilesDir(null)?.absolutePath ?: ""
        EXT_STORAGE = INTERNAL_FILES_PATH
        FILES_PATH = EXT_STORAGE + "/MobileOrder_files"
        LOG_FULLPATH = FILES_PATH + "/MobileOrderLog.txt"
        DB_PATH = FILES_PATH + "/" + "databases"
        DEVICE_DB = FILES_PATH + "/" + "devices.sql"
        PICTURE_PATH =FILES_PATH + "/pics/"
        HASHED_PICTURE_PATH = FILES_PATH + "/pics/hash"
    }

    fun initLogging() {
        // A repeat call does not reopen the log; it only refreshes the size limit from the
        // preferences.
        if (!gLogger.isOpened()) {
            gLogger.setFileLengthLimit(getLogLimit())
            if (gLogger.open(MobileOrderApp.LOG_FULLPATH, true)) {
                gLogger.putt("=== Start log PID %d ===\n", Process.myPid())
                var infos = "\nApplication-infos:"
                infos += "\n${MobileOrder.VER_INFO}"
                infos += "\nDebug-infos:"
                val os_version_incremental = "(" + Build.VERSION.INCREMENTAL + ")"
                infos += "\nOS Version: ${System.getProperty("os.version")}$os_version_incremental"
                infos += "\nOS API Level: ${Build.VERSION.SDK_INT}"
                infos += "\nDevice: ${Build.DEVICE}"
                infos += "\nModel (and Product): ${Build.MODEL} (${Build.PRODUCT})"
                gLogger.putt(infos)
            } else {
                Toast.makeText(
                    applicationContext,
                    "ERROR: log not created!",
                    Toast.LENGTH_LONG
                ).show()
            }
        } else {
            gLogger.setFileLengthLimit(getLogLimit())
        }
    }

    fun closeLog() {  if (gLogger.isOpened()) gLogger.close() }

    // get Log-Size out of preferences
    private fun getLogLimit(): Long {
        // If "logging_size" has never been stored, the limit falls back to 4096.
        return PreferenceManager.getDefaultSharedPreferences(this).getLong("logging_size", 4096);
    }


}
