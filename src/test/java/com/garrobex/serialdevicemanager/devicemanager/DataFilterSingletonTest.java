/*
 * Tests DataFilterSingleton against a SQLite table of tag filters written to the path in
 * ConstantsSdm.TABLES_WITH_TAGS_DB, together with preferences that enable table filtering and a 60
 * second see-as-new window. The database and preferences are set up before getInstance is called.
 * The test then checks table matching, filter counts per mode, and duplicate suppression kept per
 * antenna, and ends with deinit.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.garrobex.loggerlib.LoggerSinglton;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataFilterSingletonTest {

    @Test
    public void tagFilterTableAndDuplicatesPerAntenna() {
        Application app = RuntimeEnvironment.getApplication();
        // The static logger is set before any filter code runs.
        SdmHandler.gLogger = LoggerSinglton.getInstance();
        ConstantsSdm.TABLES_WITH_TAGS_DB = new File(app.getFilesDir(), "table_and_tag_filters.sql").getPath();
        // try-with-resources closes the database before the singleton opens the same file.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(ConstantsSdm.TABLES_WITH_TAGS_DB, null)) {
            db.execSQL("CREATE TABLE tag_filters (tag TEXT, mode TEXT, enabled INTEGER)");
            db.execSQL("INSERT INTO tag_filters VALUES ('E200', 'ALLOW_START_WITH', 1), ('E2001234', 'IGNORE', 1), "
                    + "('E2009', 'IGNORE_START_WITH', 1), ('3000', 'ALLOW_START_WITH', 0)");
        }
        // commit() writes synchronously, so the preferences are in place by the time getInstance
        // runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_tag_type_filters_enable_sdm", true)
                .putBoolean("filter_see_as_new_sdm", true).putInt("filter_see_as_new_value_sdm", 60).commit();
        DataFilterSingleton filter = DataFilterSingleton.getInstance(app);

        assertFalse(filter.isDataFilteredByFilterTable("E2005678"));  // allowed by its start
        assertTrue(filter.isDataFilteredByFilterTable("E2001234"));   // ignored exactly
        assertTrue(filter.isDataFilteredByFilterTable("E2009999"));   // ignored by its start
        assertTrue(filter.isDataFilteredByFilterTable("30001111"));   // an allow filter exists, and a disabled one does not count
        // Of the two ALLOW_START_WITH rows, only 'E200' is enabled, which gives an enabled count
        // of 1 against a total of 2.
        assertEquals(1, filter.getFilterEnabledCount(com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterMode.ALLOW_START_WITH));
        assertEquals(2, filter.getFilterCount(com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterMode.ALLOW_START_WITH));

        // The first call on an antenna records the tag, and that record is what makes the next
        // call within the window a duplicate.
        assertFalse(filter.isScanDataFiltered("E2005678", 1));
        assertTrue(filter.isScanDataFiltered("E2005678", 1));   // a duplicate within 60 s
        assertFalse(filter.isScanDataFiltered("E2005678", 2));  // the same tag on another antenna
        filter.removeData("E2005678");
        assertFalse(filter.isScanDataFiltered("E2005678", 1));  // removed, so new again on that antenna
        filter.deinit();
    }
}
