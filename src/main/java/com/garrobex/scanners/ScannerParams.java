/*
 * Holds one scanner's settings as public fields, each starting at the default shown, and can copy
 * them from another instance. The copy constructor walks every public field that getFields
 * returns, so a public field added later is copied with no change there, while a field that is not
 * public keeps its default in the copy. Each value is assigned as it stands, so a copy shares its
 * String references with the source.
 */
package com.garrobex.scanners;

import java.lang.reflect.Field;

/**
 * A scanner's settings as the device manager stores them and hands them to
 * ScannerHandler.StartConfig. Text settings never start null.
 */
public class ScannerParams {
    // RFID posting
    public boolean rfid_constant_read = false;
    public boolean rfid_rssi_post = false;
    public int rfid_scanning_time = 0;
    public int rfid_interval_time = 0;
    public int rfid_reader_power = 19;
    public String rfid_scanfob_nfc_mode = "";
    public String tag_type = "EPC";
    public String epc_posting_format = Constants.DATA_POSTING_FORMAT_LIST[1];
    public String pc_posting_format = Constants.DATA_POSTING_FORMAT_LIST[0];
    public String crc_posting_format = Constants.DATA_POSTING_FORMAT_LIST[0];
    public String tid_posting_format = Constants.DATA_POSTING_FORMAT_LIST[0];
    public String utidu_posting_format = Constants.DATA_POSTING_FORMAT_LIST[0];
    public String userdata_posting_format = Constants.USER_DATA_POSTING_FORMAT_LIST[0];
    public String userdata_size = "64";
    public String write_id_format = Constants.DATA_POSTING_FORMAT_LIST[1];
    public String rfid_delimiter = "comma";
    public String byteOrderPost = Constants.DATA_POSTING_BYTE_ORDER[0];
    public int id_bit_count = 0;
    public boolean id_bit_count_side = false;
    public int antennas = 0;
    public int antenna_post_type = 0;
    public int fixed_number_digits = 0;
    // framing of plain scanners: start byte (0 = none) and end byte of a packet
    public int iStartByte = 0;
    public int iActionByte = 13;
    public int packet_by_timer = 0;
    // scanner behaviour
    public boolean bBeep = true;
    public boolean show_batt = false;
    public boolean batch_mode = false;
    public boolean autoclear_batch = false;
    public boolean setup_time = false;
    public boolean bRawMode = false;
    public boolean bGroup = false;
    public boolean bAutoReconnect = false;
    public boolean keyboard_mode = false;
    public boolean show_tech_info = false;
    public int auto_off_time = 300;
    public int watch_dog_timer = 0;
    public int stream_monitor_time = 0;
    public int delay_ble_block = 0;
    public int bleServiceType = -1;
    public int iNeed_to_read_ble_name = 0;
    public String scanner_working_mode = "";
    // RS4 / NF4 readers
    public boolean RS4BLEMode = false;
    public String RS4PACSCredentialFormat = "";
    public boolean nf4_fac_post = false;
    public int nf4_search_tag_delay = 0;

    public ScannerParams() {
    }

    public ScannerParams(ScannerParams src) {
        try {
            // Field.set assigns the source's value by reference; a public final field added to
            // this class would make set throw IllegalAccessException, which is rethrown as
            // IllegalStateException.
            for (Field f : ScannerParams.class.getFields()) f.set(this, f.get(src));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
