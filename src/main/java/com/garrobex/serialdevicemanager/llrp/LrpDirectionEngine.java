/*
 * Tracks RFID tags moving past an LLRP reader, keeping one record per EPC and turning records into
 * text for posting. After init registers the receiver, each local "llrp_direction_report_event"
 * broadcast for this engine's address becomes an entry, update or exit on the record for its EPC.
 * The new record is then passed to the iDirectionEngine callback with EVENT_ENTRY, EVENT_UPDATE or
 * EVENT_EXIT. directionDataToString formats such a record using the post mode and sector labels
 * read from default shared preferences. deinit unregisters the receiver and broadcasts that
 * direction reports are no longer wanted for this address.
 */
package com.garrobex.serialdevicemanager.llrp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LrpDirectionEngine {
    /**
     * Display label for each sector number, indexed directly by sector values 0 to 9.
     * fillSectorLabels rewrites it before each formatting pass.
     */
    String[] sSectorLabels = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Both patterns use "hh", the 12-hour clock with no AM/PM marker, so 14:05:09 prints as
     * 02:05:09. The millisecond pattern is only used in log lines.
     */
    SimpleDateFormat simpleDateFormatMs = new SimpleDateFormat("hh:mm:ss.SSS"), simpleDateFormatSec = new SimpleDateFormat("hh:mm:ss");
    /**
     * One record per EPC, with the newest entries at index 0. The receiver looks records up and
     * replaces them by their EPC string.
     */
    SearchableList<DirectionReportItem> listDirectItem;
    /**
     * Event codes passed to the callback and accepted by directionDataToString. The receiver maps
     * incoming ReportType values 0, 1 and 2 to them, and an update for an unknown EPC is reported
     * as an entry.
     */
    public static final int EVENT_ENTRY = 0, EVENT_UPDATE = 1, EVENT_EXIT = 2;
    iDirectionEngine mDirectionEngine;
    String sAddress;
    Context mContext;

    /**
     * Post modes chosen from the preference text by getPostMode.
     */
    public static final int POST_TYPE_EPC = 0, POST_TYPE_EPC_SECTORS = 1, POST_TYPE_EPC_SECTORS_TIMESATMP = 2, POST_TYPE_EPC_ENTER_EXIT = 3;
    int postingType;

    public interface iDirectionEngine {
        public void OnDirectionData(int cmd, DirectionReportItem directionReportItem);
    }

    /**
     * Post mode text as stored in preferences. It is loaded by updatePreferences, so a change in
     * settings only takes effect after that method runs again.
     */
    String sPostMode = "";

    /**
     * After clearing, a later update for a cleared EPC is reported as a fresh entry, and a later
     * exit for it is dropped.
     */
    public void clearDirectionEngineList() {
        listDirectItem.clear();
    }

    /**
     * The receiver field is nulled after unregistering, so a second call skips that step. The
     * disable broadcast is sent on every call.
     */
    public void deinit() {
        SdmHandler.gLogger.putt("LrpDirectionEngine.deinit()\n");
        if (mMessageReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
            mMessageReceiver = null;
        }
        disableAbilityReceiveLlrpDirection();
    }

    /**
     * Returns "" when dirItem is null or cmd is outside 0 to 2. Sector labels are refreshed from
     * preferences on every call, so label edits show at once. The post mode, however, is the one
     * last loaded by updatePreferences.
     */
    public String directionDataToString(int cmd, DirectionReportItem dirItem) {
        String sData = "";
        int postMode = getPostMode(sPostMode);
        fillSectorLabels();
        if (dirItem != null) {
            if (cmd < EVENT_ENTRY || cmd > EVENT_EXIT || postMode < POST_TYPE_EPC || postMode > POST_TYPE_EPC_ENTER_EXIT) {
                return sData;
            }
            switch (postMode) {
                case POST_TYPE_EPC:
                    sData = dirItem.getEpc_data();
                    break;
                case POST_TYPE_EPC_SECTORS:
                    // The second sector is the current one unless cmd is EVENT_EXIT. For example,
                    // an update with entry 2 and current 4 gives "EPC:x Entry:2 Exit:4" with
                    // default labels.
                    String sEntrySector = sSectorLabels[dirItem.getEntrySector()], sExitSector = sSectorLabels[cmd == EVENT_EXIT ? dirItem.getExitSector() : dirItem.getCurrentSector()];
                    sData = String.format("EPC:%s Entry:%s Exit:%s", dirItem.getEpc_data(), sEntrySector, sExitSector);
                    break;
                case POST_TYPE_EPC_SECTORS_TIMESATMP:
                    sEntrySector = sSectorLabels[dirItem.getEntrySector()];
                    sExitSector = sSectorLabels[cmd == EVENT_EXIT ? dirItem.getExitSector() : dirItem.getCurrentSector()];
                    // Here the time goes in the brackets and the sector label after the colon, the
                    // reverse of the enter/exit mode below.
                    sData = String.format("EPC:%s Entry[%s]:%s Exit[%s]:%s", dirItem.getEpc_data(),
                            simpleDateFormatSec.format(dirItem.getEntryDate()), sEntrySector,
                            simpleDateFormatSec.format(cmd == EVENT_EXIT ? dirItem.getExitDate() : dirItem.getCurrentDate()), sExitSector
                    );
                    break;
                // This mode yields text only for entries, and for exits that ended in a different
                // sector than they started; updates, and exits back into the entry sector, give
                // "". For example, entry sector 2 and exit sector 6 give "EPC:x Entry[2]:hh:mm:ss
                // Exit[6]:hh:mm:ss", with the sector in brackets and the time after.
                case POST_TYPE_EPC_ENTER_EXIT:
                    if (cmd == EVENT_ENTRY) {
                        sEntrySector = sSectorLabels[dirItem.getEntrySector()];
                        sData = String.format("EPC:%s Entry[%s]:%s", dirItem.getEpc_data(), sEntrySector, simpleDateFormatSec.format(dirItem.getEntryDate()));
                    } else if (cmd == EVENT_EXIT) {
                        int iEntrySector = dirItem.getEntrySector(), iExitSector = dirItem.getExitSector();
                        if (iEntrySector != iExitSector) {
                            sEntrySector = sSectorLabels[iEntrySector];
                            sExitSector = sSectorLabels[iExitSector];
                            sData = String.format("EPC:%s Entry[%s]:%s Exit[%s]:%s", dirItem.getEpc_data(),
                                    sEntrySector, simpleDateFormatSec.format(dirItem.getEntryDate()),
                                    sExitSector, simpleDateFormatSec.format(dirItem.getExitDate())
                            );
                        }
                    }
                    break;
            }
        }
        return sData;
    }

    /**
     * Any unmatched string, including the empty preference default, lands on the default label and
     * falls through to POST_TYPE_EPC.
     */
    private int getPostMode(String sMode) {
        int postMode = 0;
        switch (sMode) {
            default:
            case "EPC":
                postMode = POST_TYPE_EPC;
                break;
            case "EPC+Sector":
                postMode = POST_TYPE_EPC_SECTORS;
                break;
            case "EPC+Sector+Timestamp":
                postMode = POST_TYPE_EPC_SECTORS_TIMESATMP;
                break;
            case "EPC+Enter+Exit":
                postMode = POST_TYPE_EPC_ENTER_EXIT;
                break;
        }
        return postMode;
    }

    /**
     * Announces on the app-local broadcast bus, with is_opened false and this engine's address,
     * that direction reports for sAddress are no longer wanted.
     */
    public void disableAbilityReceiveLlrpDirection() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        Intent dublicatingIntent = new Intent("ability_to_receive_llrp_direction");
        dublicatingIntent.putExtra("is_opened", false);
        dublicatingIntent.putExtra("address", sAddress);
        localBroadcastManager.sendBroadcast(dublicatingIntent);
    }

    /**
     * Sends the same intent as the disable method, with is_opened set to true.
     */
    public void enableAbilityReceiveLlrpDirection() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        Intent dublicatingIntent = new Intent("ability_to_receive_llrp_direction");
        dublicatingIntent.putExtra("is_opened", true);
        dublicatingIntent.putExtra("address", sAddress);
        localBroadcastManager.sendBroadcast(dublicatingIntent);
    }

    /**
     * Registered only by init. It reads the tag's EPC, report type, and first and last sector and
     * time from the intent, then passes them to recordDirectionEvent. An absent type defaults to
     * -1, and absent sectors and times default to 0. Reports for other reader addresses are
     * ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sAction = intent.getAction();
            if ("llrp_direction_report_event".equals(sAction)) {
                String sAddressParam = intent.getStringExtra("address");
                if (sAddressParam.equals(sAddress)) {
                    String epc = intent.getStringExtra("epc");
                    int cmdValue = intent.getIntExtra("ReportType", -1);
                    short shFirstSeenSectorTotal = intent.getShortExtra("FirstSeenSector", (short) 0);
                    // A missing time extra becomes the epoch date, not the current time.
                    Date dtFstSeenTime = new Date(intent.getLongExtra("FirstSeenTime", 0));
                    short shLastSeenSectorTotal = intent.getShortExtra("LastReadSector", (short) 0);
                    Date date = new Date(intent.getLongExtra("LastReadTime", 0));
                    recordDirectionEvent(sAddressParam, epc, cmdValue, dtFstSeenTime, shFirstSeenSectorTotal, date, shLastSeenSectorTotal);
                }
            }
        }

        // Records are rebuilt rather than edited: each event creates a new DirectionReportItem and
        // stores it under the EPC, so the callback receives a fresh object each time. Report types
        // other than 0, 1 and 2 are only logged.
        private void recordDirectionEvent(String addressParam, String epc, int subCmd, Date dateFirstSeen, int iFirstSector, Date dateLastSeen, int iLastSeenSector) {
            DirectionReportItem oldDirectionReportItem = listDirectItem.get(epc);
            SdmHandler.gLogger.putt("DirectionNewItem:(size:%d) epc:%s\nReportType:%d Sectors:[%d, %d]\nEntry:%s\nCurrent:%s\n",
                    listDirectItem.size(), epc, subCmd, iFirstSector, iLastSeenSector,
                    simpleDateFormatMs.format(dateFirstSeen),
                    simpleDateFormatMs.format(dateLastSeen)
            );
            switch (subCmd) {
                // An entry starts a new record at the front of the list, with its current position
                // set to the last read. It does not check for an existing record with the same
                // EPC.
                case 0: {
                    DirectionReportItem directItem = new DirectionReportItem(addressParam, epc, dateFirstSeen, iFirstSector);
                    directItem.setCurrentDate(dateLastSeen);
                    directItem.setCurrentSector(iLastSeenSector);
                    listDirectItem.add(0, directItem);
                    mDirectionEngine.OnDirectionData(EVENT_ENTRY, directItem);
                    SdmHandler.gLogger.putt("Direction - Entry\n");
                    break;
                }
                // Keeps the entry date and sector of the stored record and moves only the current
                // position. With no stored record, the update is handled as an entry.
                case 1:
                    if (oldDirectionReportItem != null) {
                        DirectionReportItem directItem = new DirectionReportItem(addressParam, epc, oldDirectionReportItem.getEntryDate(), oldDirectionReportItem.getEntrySector());
                        directItem.setCurrentDate(dateLastSeen);
                        directItem.setCurrentSector(iLastSeenSector);
                        listDirectItem.set(epc, directItem);
                        mDirectionEngine.OnDirectionData(EVENT_UPDATE, directItem);
                        SdmHandler.gLogger.putt("Direction - Update\n");
                    } else {
                        DirectionReportItem directItem = new DirectionReportItem(addressParam, epc, dateFirstSeen, iFirstSector);
                        directItem.setCurrentDate(dateLastSeen);
                        directItem.setCurrentSector(iLastSeenSector);
                        listDirectItem.add(0, directItem);
                        mDirectionEngine.OnDirectionData(EVENT_ENTRY, directItem);
                        SdmHandler.gLogger.putt("Direction - Entry (when  Update)\n");
                    }
                    break;
                // An exit for an EPC with no stored record is dropped with no callback. Otherwise
                // the exit is taken from the last read, the current position is carried over, and
                // status is set to 1.
                case 2:
                    if (oldDirectionReportItem != null) {
                        DirectionReportItem directItem = new DirectionReportItem(addressParam, epc, oldDirectionReportItem.getEntryDate(), oldDirectionReportItem.getEntrySector());
                        directItem.setCurrentDate(oldDirectionReportItem.getCurrentDate());
                        directItem.setCurrentSector(oldDirectionReportItem.getCurrentSector());
                        directItem.setExitDate(dateLastSeen);
                        directItem.setExitSector(iLastSeenSector);
                        directItem.setStatus(1);
                        listDirectItem.set(epc, directItem);
                        mDirectionEngine.OnDirectionData(EVENT_EXIT, directItem);
                        SdmHandler.gLogger.putt("Direction - Exit\n");
                        // The toast test uses the first-seen sector from this report, not the
                        // stored entry sector. A tag first seen in sector 6 and last read in
                        // sector 2 qualifies, as does the reverse.
                        if ((iFirstSector == 2 && iLastSeenSector == 6) ||
                                (iFirstSector == 6 && iLastSeenSector == 2)) {
                            String sMes = String.format("%s\nEnter:%s Exit:%s", epc,
                                    simpleDateFormatSec.format(directItem.getEntryDate()), simpleDateFormatSec.format(directItem.getExitDate()));
                            // bToatNotification is a Boolean loaded by updatePreferences, which
                            // the constructor runs, so it is set before any report can arrive. The
                            // toast is posted to the main looper so it runs on the UI thread.
                            if (bToatNotification)
                                new Handler(Looper.getMainLooper()).post(() -> ToastSdm.toastInfo(mContext, sMes, Toast.LENGTH_LONG));
                            SdmHandler.gLogger.putt("Direction Exit Message:\n %s\n", sMes);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Loads preferences but does not register the receiver. init must be called for reports to
     * arrive, and deinit to stop them.
     */
    public LrpDirectionEngine(Context context, String addressParam, int postingType, iDirectionEngine directionEngine) {
        SdmHandler.gLogger.putt("LrpDirectionEngine.Constructor\n");
        listDirectItem = new SearchableList<>();
        sAddress = addressParam;
        mContext = context;
        this.postingType = postingType;
        mDirectionEngine = directionEngine;
        updatePreferences();
    }

    void updateSettings() {
    }

    /**
     * Returns the live list itself, so callers see, and can change, the engine's records.
     */
    public SearchableList<DirectionReportItem> getDirectionEngineList() {
        return listDirectItem;
    }

    /**
     * Registers with the app-local broadcast manager only, so broadcasts sent through
     * Context.sendBroadcast do not reach this receiver.
     */
    public void init() {
        SdmHandler.gLogger.putt("LrpDirectionEngine.init()\n");
        IntentFilter intentLLRP;
        intentLLRP = new IntentFilter("llrp_direction_report_event");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver, intentLLRP);
    }

    /**
     * Called from the constructor. Call it again after settings change to pick up a new post mode
     * or toast setting.
     */
    public void updatePreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        sPostMode = prefs.getString("pref_data_post_mode_llrp_octane", "");
        bToatNotification = prefs.getBoolean("cb_toast_notification_sdm", false);
    }

    Boolean bToatNotification;

    /**
     * With labels off, every slot returns to its digit. With labels on, only sectors 2, 4, 6 and 8
     * take stored names, and an empty stored name keeps the slot's previous label; the other slots
     * keep their digits.
     */
    private void fillSectorLabels() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean bLabels = prefs.getBoolean("cb_sector_labels_preference", false);
        if (!bLabels) {
            for (int i = 0; i < 10; i++) {
                sSectorLabels[i] = String.valueOf(i);
            }
        } else {
            String sLabel = prefs.getString("preference_sector2", "2");
            if (sLabel.length() > 0) sSectorLabels[2] = sLabel;
            sLabel = prefs.getString("preference_sector4", "4");
            if (sLabel.length() > 0) sSectorLabels[4] = sLabel;
            sLabel = prefs.getString("preference_sector6", "6");
            if (sLabel.length() > 0) sSectorLabels[6] = sLabel;
            sLabel = prefs.getString("preference_sector8", "8");
            if (sLabel.length() > 0) sSectorLabels[8] = sLabel;
        }
    }

}
