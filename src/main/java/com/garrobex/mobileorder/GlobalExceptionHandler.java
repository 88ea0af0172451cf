/*
 * Handles any uncaught exception in the app. It makes sure logging is open and records the thread
 * id, message and stack trace. It then starts ForceCloseActivity with the device id and log file
 * name so the user can send the log. Finally it hands the exception to the default handler kept by
 * the app and ends the process with exit code 10.
 */
package com.garrobex.mobileorder;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garrobex.mobileorder.sdm.SDMRepository;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {
MobileOrderApp app;
	
	public GlobalExceptionHandler(MobileOrderApp pApp){
		app = pApp;
	}
	
    @Override 
    public void uncaughtException(Thread thread, Throwable ex) {
    	// If the crash comes before logging was opened, the log is started here with a header so
    	// the trace is still written.
    	if(!MobileOrderApp.gLogger.isOpened()){
    		MobileOrderApp.instance.initLogging();
    		MobileOrderApp.gLogger.putt("=== Start log ===\n");
            MobileOrderApp.gLogger.putt("OS Version: %s\n", System.getProperty("os.version"));
    	}
        MobileOrderApp.gLogger.putt("CustomUncaughtExceptionHandler.uncaughtException: \n\tThread %d \n\tMessage %s\r\n", thread.getId(), ex.getMessage());
        MobileOrderApp.gLogger.putt("Stack trace:\r\n%s\n", Log.getStackTraceString(ex));
        
        Context myContext = MobileOrderApp.MainContext;

        // Launch ForceCloseActivity so the user can send the log
        Intent intent = new Intent( myContext, ForceCloseActivity.class );
        intent.putExtra("deviceid", SDMRepository.INSTANCE.getPhoneID());
        intent.putExtra("logname", MobileOrderApp.gLogger.getFilename());

        // MainContext must already be set when a crash reaches this point, since the Intent is
        // built and started from it.
        myContext.startActivity( intent );

        // Kill off this process.
        app.androidDefaultUEH.uncaughtException(thread, ex);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);

    }
}
