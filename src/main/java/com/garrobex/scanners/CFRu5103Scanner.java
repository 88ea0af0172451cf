/*
 * Drives an RFID tag reader over a byte protocol in which every frame starts with a length byte,
 * then holds an address, a command code and parameters, and ends with a CRC-16 sent low byte
 * first. Outgoing frames are rows of the static CMD_DATA table, which every instance shares;
 * sendCommand stamps each row with a CRC before sending it. startConfig queues the setup commands
 * and sends CMD_INIT, and each reply that processCommandResponse accepts sends whatever
 * getNextCommand returns next. Incoming bytes collect in m_strSavedData, where
 * processStandardFrame cuts out one frame, checks it through Frame and posts any EPCs it holds. A
 * one-shot timer clears that buffer when the same incomplete data is seen on two calls in a row.
 */
package com.garrobex.scanners;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class CFRu5103Scanner extends RfidScanner {

    /**
     * Gates the verbose logging in Frame and processStandardFrame; being static, it applies to
     * every instance at once.
     */
    static boolean bLogging = false;

    /**
     * These constants index rows of CMD_DATA and are the values that m_iLastCmdSent is compared
     * against when a reply arrives.
     */
    protected final static byte CMD_INIT = 1;
    protected final static byte CMD_INVENTORY = CMD_INIT + 1;
    protected final static byte CMD_SET_POWER = CMD_INIT + 2;
    protected final static byte CMD_SET_BAUDRATE = CMD_INIT + 3;
    protected final static byte CMD_GET_WORKMODE = CMD_INIT + 4;
    protected final static byte CMD_SET_WORKMODE = CMD_INIT + 5;

    /**
     * Parameter codes that setBaudRate writes into the baud-rate frame; they follow the code table
     * in the block comment below, which is why 3 and 4 are skipped.
     */
    protected static final byte BAUD9600 = 0;
    protected static final byte BAUD19200 = 1;
    protected static final byte BAUD38400 = 2;
    protected static final byte BAUD57600 = 5;
    protected static final byte BAUD115200 = 6;

    /**
     * Holds the buffer contents from the previous call that found only an incomplete frame, so a
     * buffer that has stopped changing can be detected.
     */
    String lastReceivedData;

    /**
     * Each row is a complete outgoing frame: a length byte equal to the row size minus one, an
     * address, the command code, its parameters and two CRC slots. Row 0 is empty so that the
     * CMD_* values 1 to 6 index the rows directly. The rows are modified in place by applyCRC16,
     * setBaudRate, setBeep and processGetWorkMode.
     */
    protected final static byte[][] CMD_DATA = {
            {},
            {0x04, 0x00, 0x21, 0x00, 0x00},
            {0x04, 0x00, 0x01, 0x00, 0x00},                // Inventory Cmd = 0x01
            {0x05, 0, 0x2F, 30, 0, 0},   // Power setup command Cmd = 0x2F
            {0x05, 0, 0x28, BAUD38400, 0, 0},   // Set Baud Rate with  Cmd = 0x28
            {0x04, 0, 0x36, 0, 0}, // Get WorkMode
            {0x0A, 0, 0x35, 00, 00, 00, 0, 0, 0, 0, 0},     // Set WorkMode cmd = 0x35
    };


/*

Set Baud Rate Таблица 12

Operation Byte Опер код байт Код команды: 0x28 (HEX)
Parameter Options Параметр байт Задать новую скорость работы прибора :
0x00 — установкаBaud Rate 9600
0x01 — установкаBaud Rate 19200
0x02 — установкаBaud Rate 38400
0x05 — установкаBaud Rate 57600
0x06 — установкаBaud Rate 115200
CheckLo 1 байт CRC16 младший байт
CheckHi 1 байт CRC16 старший байт

*/

    CFRu5103Scanner(String hostname, String address, ScannerCallbacks cb, int delay) {
        super(hostname, address, cb, delay);
        // Type 102 takes the default startConfig path and has inventory re-queued after each
        // inventory reply.
        m_iScannerType = 102;
        ScannerHandler.gLogger.putt("CFRu5103Scanner.constructor\n");
    }

//------------------------------------------------------------------------------------------------

    public static class Frame {
        /**
         * Len is the frame's first byte and counts the bytes after it, so a whole frame is Len + 1
         * bytes. A Frame CRC-checks one such frame and, only if it is correct, hands it to the
         * handler for its command code.
         */
        int Len;
        int Adr;
        int reCmd;  //Command
        int Status;
        byte[] Data;
        int lsbCrc;
        int msbCrc;
        int scanner_type;

        boolean bFrameCorrect = false;  //true is CRC correct
        /**
         * Stays null unless an inventory handler fills it in.
         */
        String[] list_epc = null;

        Frame(int the_scanner_type, byte[] frameData)
        {
            scanner_type = the_scanner_type;

            Len = frameData[0] & 0xff;
            ScannerHandler.gLogger.putt("frame has length: %d\n", Len);

            ScannerHandler.gLogger.putt("packet has length: %d\n", frameData.length);
            // The buffer must hold at least Len + 1 bytes, and Len must be at least 4 to leave
            // room for address, command, status and CRC. Otherwise bFrameCorrect stays false.
            if (Len < frameData.length && Len >= 4) {
                Adr = frameData[1] & 0xff;
                reCmd = frameData[2] & 0xff;
                Status = frameData[3] & 0xff;

                if(Len > 5) {
                    // The payload runs from index 4 to Len - 2. For example, Len 10 gives 5 data
                    // bytes at indices 4 to 8, with the CRC at 9 and 10. When Len is 5 or less,
                    // Data stays null.
                    int DATA_LENGTH = Len - 5;
                    Data = new byte[DATA_LENGTH];
                    System.arraycopy(frameData, 4, Data, 0, DATA_LENGTH);
                }
                lsbCrc = frameData[Len - 1] & 0xff;
                msbCrc = frameData[Len] & 0xff;

                // The CRC covers every byte before the two CRC bytes, including the length byte,
                // and is compared with the received low and high bytes joined back into one value.
                int actual_crc = calcCRC16(frameData, Len - 1);
                int expect_crc = ((msbCrc << 8) & 0xff00) | lsbCrc;
                bFrameCorrect = (actual_crc == expect_crc);
                if(bLogging) {
                    ScannerHandler.gLogger.putt("Received frame for command %02X\n", reCmd);
                    ScannerHandler.gLogger.putt("Frame length %d\n", Len);
                    ScannerHandler.gLogger.putt("Command status %02X\n", Status);
                    ScannerHandler.gLogger.putt("Received CRC: %02X\n", expect_crc);
                    ScannerHandler.gLogger.putt("Calculated CRC: %02X\n", actual_crc);
                    ScannerHandler.gLogger.putt("Frame is correct: %B\n", bFrameCorrect);
                }
                if (bFrameCorrect) {
                    processCommand();
                } else {
                    ScannerHandler.gLogger.putt("Frame is incorrect - ignore\n");
                }
            } else {
                ScannerHandler.gLogger.putt("Received frame has length %d but expected %d\n", frameData.length, Len);
            }
        }


        /**
         * Each entry is a length byte followed by that many EPC bytes. For a non-103 reader, Data
         * = [02, 03, a, b, c, 02, d, e] gives two EPCs: abc copied from indices 2 to 4 with j
         * moving 1→5, then de from 6 to 7 with j moving 5→8.
         */
        void processInventory()
        {
            int i, j;

            ScannerHandler.gLogger.putt("processInventory\n");
            if(Data!=null) {
                int epsc_numbers = Data[0] & 0xff;
                // Type 103 puts an antenna id before the count, so entries start one byte later.
                if(scanner_type == 103)
                {
                    //[06ff][01][bb][12 f0 0c 30 30 88 12 47 06 08 35 07]
                    // first byte is the antenna id, second is the EPC count
                    if (Data.length < 2) {
                        ScannerHandler.gLogger.putt("No EPC packets detected or packet is not full\n");
                        return;
                    }
                    int ant_id = epsc_numbers;
                    epsc_numbers = Data[1] & 0xff;
                    ScannerHandler.gLogger.putt("Detected %d EPC packets [ant=%d]\n", epsc_numbers, ant_id);
                    j=2;
                } else {
                    ScannerHandler.gLogger.putt("Detected %d EPC packets\n", epsc_numbers);
                    j=1;
                }
                list_epc = new String[epsc_numbers];
                for(i=0; i < epsc_numbers; i++) {
                    // Parsing stops at the first entry whose length byte or bytes would run past
                    // Data, and the list is then trimmed to the entries read.
                    if (j >= Data.length) {
                        break;
                    }
                    int epc_length = Data[j] & 0xff;
                    if (1 + j + epc_length > Data.length) {
                        break;
                    }
                    byte[] epc_data = new byte[epc_length];
                    System.arraycopy(Data, 1 + j, epc_data, 0, epc_length);
                    list_epc[i] = RfidScanner.arrayToString(epc_data, epc_length);
                    j+=1+epc_length;
                }
                if (i < epsc_numbers) {
                    ScannerHandler.gLogger.putt("EPC packets are not full\n");
                    list_epc = Arrays.copyOf(list_epc, i);
                }
            }
            else
                ScannerHandler.gLogger.putt("No EPC packets detected\n");
        }

        /**
         * The whole payload becomes one EPC, and only when it has at least 4 bytes.
         */
        void processInventory6C()
        {
            ScannerHandler.gLogger.putt("processInventory6C\n");
            ScannerHandler.gLogger.putHex(Data);

            if(Data!=null && Data.length >= 4)
            {
                list_epc = new String[1];
                list_epc[0]= RfidScanner.arrayToString(Data, Data.length);
            }
            else
                ScannerHandler.gLogger.putt("No EPC packets detected or packet is not full\n");
        }

        void processInvalidCommand()
        {
            ScannerHandler.gLogger.putt("processInvalidCommand\n");
        }

        void processGetReaderInfo()
        {
            ScannerHandler.gLogger.putt("processGetReaderInfo\n");
        }

        void processSetWorkMode()
        {
            ScannerHandler.gLogger.putt("processSetWorkMode\n");
        }

        void processGetWorkMode()
        {
            ScannerHandler.gLogger.putt("processGetWorkMode\n");

            // The six work-mode bytes are copied into indices 3 to 8 of the CMD_SET_WORKMODE row.
            // A later CMD_SET_WORKMODE therefore sends back the reader's current settings, with
            // only the beep bit changed by setBeep at index 4, which is where Data[1] lands.
            if (Data!=null && Data.length == 6) {

                    ScannerHandler.gLogger.putt("Read_mode : 0x%X\n", Data[0]);
                    ScannerHandler.gLogger.putt("Mode_state : 0x%X\n", Data[1]);
                    ScannerHandler.gLogger.putt("Mem_Inven : 0x%X\n", Data[2]);
                    ScannerHandler.gLogger.putt("First_Adr : 0x%X\n", Data[3]);
                    ScannerHandler.gLogger.putt("Word_Num : 0x%X\n", Data[4]);
                    ScannerHandler.gLogger.putt("Tag_Time : 0x%X\n", Data[5]);

                    // Beep is bit 2 of Mode_state; a set bit means off.
                    ScannerHandler.gLogger.putt("Beep (0-on 1-off): %d\n", (Data[1] >> 2) & 0x01);

                    // Copy to our array
                    System.arraycopy(Data, 0, CMD_DATA[CMD_SET_WORKMODE], 3, 6);
            } else {
                ScannerHandler.gLogger.putt("No EPC packets detected\n");
            }
        }

        byte[] getData() {
            return Data;
        }

        public boolean isFrameCorrect() {
            return bFrameCorrect;
        }
        public String[] getEpcList() {
            return list_epc;
        }

        void processPower() {
            ScannerHandler.gLogger.putt("processPower\n");
        }
        void processSetBaudRate()
        {
            ScannerHandler.gLogger.putt("processSetBaudRate\n");
        }

        void processCommand(){
            // Command codes not listed here are ignored, so such a frame keeps its Data but
            // list_epc stays null.
            switch (reCmd)
            {
                case 0x00:
                    processInvalidCommand();
                    break;
                case 0x01: // Inventory
                    processInventory();
                    break;
                case 0x21: // Get Reader Info
                    processGetReaderInfo();
                    break;
                case 0x28: // Set Baud
                    processSetBaudRate();
                    break;
                case 0x2F: // Power setting
                    processPower();
                    break;
                case 0x35: // Set WorkMode
                    processSetWorkMode();
                    break;
                case 0x36: // Get WorkMode
                    processGetWorkMode();
                    break;
                case 0xEE: //6C
                    processInventory6C();
                    break;
            }
        }
    }

//------------------------------------------------------------------------------------------------

    static protected int calcCRC16(byte[] data, int len) {
        // Computes a bit-reflected CRC-16 over data[0] to data[len - 1], with initial value
        // 0xFFFF, polynomial 0x8408 and no final inversion; when len is 0 the result is 0xFFFF.
        int crc = 0xFFFF;
        int polynom = 0x8408;
        int i, j;
        for (j = 0; j < len; j++) {
            crc = (crc & 0xffff) ^ (data[j] & 0xff);
            for (i = 0; i < 8; i++) {
                if ((crc & 1) == 1) {
                    crc = ((crc >> 1) ^ polynom) & 0xFFFF;
                } else
                    crc = (crc >> 1) & 0xFFFF;
            }
        }
        return crc & 0xffff;
    }

    static protected byte[] applyCRC16(byte[] cmd_array)
    {
        // Works in place: the last two elements are overwritten with the CRC of everything before
        // them, low byte first, so the array must end with two spare slots.
        int crc = calcCRC16(cmd_array, cmd_array.length-2);

        cmd_array[cmd_array.length-2] = (byte)(crc & 0xff);
        cmd_array[cmd_array.length-1] = (byte)((crc >> 8)& 0xff);

        return cmd_array;
    }

//------------------------------------------------------------------------------------------------

    public static Frame instantiateFrame(int the_scanner_type, byte[] frameData)
    {
        return new Frame(the_scanner_type, frameData);
    }

    @Override
    protected boolean parsePacket(ByteArrayBuffer m_strSavedData)
    {
        ScannerHandler.gLogger.putt("CFRu5103Scanner.parsePacket\n");
        // Every buffered packet goes through the same reply handling, which is based on the last
        // command sent.
        return processCommandResponse(m_strSavedData);
    }

    @Override
    public void startConfig()
    {
        ScannerHandler.gLogger.putt("CFRu5103Scanner.startConfig\n");

        super.startConfig();

        // Type 106 sends no setup commands.
        if(m_iScannerType != 106) {

            // Only CMD_INIT goes out now. The commands queued here go out one at a time as each
            // reply is accepted, and the GET_WORKMODE reply later adds SET_WORKMODE through
            // setBeep.
            putCommand(CMD_GET_WORKMODE);

            if (m_iScannerType == 103 || m_iScannerType == 105) {
                putCommand(CMD_SET_POWER);
                putCommand(CMD_INVENTORY);
            } else
                putCommand(CMD_INVENTORY);

            sendCommand(CMD_INIT);
        }
    }

    @Override
    protected void sendCommand(int iCmd)
    {
        ScannerHandler.gLogger.putt("CFRu5103Scanner.sendCommand\n");
        super.sendCommand(iCmd);
        // The CRC is stamped into the shared row just before each send, so changes made by
        // setBaudRate, setBeep or processGetWorkMode are covered.
        sendData(applyCRC16(CMD_DATA[iCmd]));
    }

    @Override
    protected boolean processCommandResponse(ByteArrayBuffer the_command_response)
    {
        boolean ok;
        ok = super.processCommandResponse(the_command_response);
        ScannerHandler.gLogger.putt("CFRu5103Scanner.processCommandResponse. m_iLastCmdSent:%d\n", m_iLastCmdSent);

        // A reply is handled according to the command last sent. Only a CRC-valid frame sets ok,
        // apart from whatever the superclass returned.
        switch (m_iLastCmdSent){
            case CMD_INIT:
                if(processStandardFrame()) {
                    // Replies to INIT, SET_BAUDRATE and SET_POWER end the current mode through
                    // finishMode; replies to SET_WORKMODE and GET_WORKMODE do not.
                    finishMode();
                    ok = true;
                }
                break;
            case CMD_SET_BAUDRATE:
                if(processStandardFrame()){
                    finishMode();
                    ok = true;
                }
                break;
            case CMD_INVENTORY:
                if(processStandardFrame()){
                    // These types keep polling by queuing another inventory after every inventory
                    // reply.
                    if(m_iScannerType == 102 || m_iScannerType == 105 ||
                            m_iScannerType == 107 || m_iScannerType == 108) {
                        putCommand(CMD_INVENTORY);
                    }
                    ok = true;
                }
                break;
            case CMD_SET_POWER:
                if(processStandardFrame()){
                    finishMode();
                    ok = true;
                }
                break;
            case CMD_SET_WORKMODE:
                if(processStandardFrame()){
                    ok = true;
                }
                break;
            case CMD_GET_WORKMODE:
                if(processStandardFrame()){
                    // Frame has already copied the work-mode bytes into the SET_WORKMODE row, so
                    // setBeep only adjusts the beep bit and queues the command.
                    setBeep();
                    ok = true;
                }
                break;
        }

        if(ok){
            int iCmd = getNextCommand();
            if(iCmd > -1)
                sendCommand(iCmd);
            else {
                // With the queue empty, mode 3 is closed. Types 103, 105 and 106 then treat all
                // later frames as inventory replies.
                if(m_iMode == 3)
                    finishMode();
                if(m_iScannerType == 103 || m_iScannerType == 105 || m_iScannerType == 106)
                    m_iLastCmdSent = CMD_INVENTORY;
            }
        }

        return ok;
    }




    public void releaseResource()
    {
        super.releaseResource();

        // Also stops the clear timer, so no clear runs after the resource is released.
        stopClearDataTimer();
    }

    TimerTask taskClearData;
    Timer timerClearData;

    protected void stopClearDataTimer()
    {
        ScannerHandler.gLogger.putt("CFRu5103Scanner.stopClearDataTimer\n");
        if (taskClearData != null) {
            taskClearData.cancel();
            taskClearData = null;
        }
        if (timerClearData != null) {
            timerClearData.cancel();
            timerClearData = null;
        }
    }

    /**
     * Schedules one run, delay milliseconds from now, that empties m_strSavedData.
     */
    protected void startClearDataTimer(int delay, int period)
    {
        ScannerHandler.gLogger.putt("CFRu5103Scanner.startClearDataTimer\n");
        taskClearData = new TimerTask() {
            public void run() {
                synchronized (CFRu5103Scanner.this) {
                    // A task that was stopped or replaced no longer matches taskClearData and does
                    // nothing. Locking the scanner, the same monitor as processStandardFrame,
                    // keeps a clear from interleaving with frame parsing.
                    if (taskClearData != this)
                        return;
                    ScannerHandler.gLogger.putt("CFRu5103Scanner.startClearDataTimer CLEAR\n");
                    m_strSavedData.clear();
                }
            }
        };
        timerClearData = new Timer();
        timerClearData.schedule(taskClearData, delay);
    }


    /**
     * Consumes at most one frame per call from the front of m_strSavedData and returns true only
     * when that frame passes the CRC check; any EPCs it holds are posted.
     */
    synchronized boolean processStandardFrame()
    {
        int len;
        boolean bResult = false;
        String[] list=null;

        if(bLogging)
            ScannerHandler.gLogger.putt("CFRu5103Scanner.processStandardFrame\n");

        if (m_strSavedData.length() >= 5) {
            //0x0c02485354440c12f10c12f06c12f19a06
            //сначала передается обратный CRC
            //12 0d 01 F2 0D 12 F1 7A1A 0A (2 EPSC)
            // 	A0 0B 01 23 0F 0D E4 0D 04 00 00 3E 05 (1 EPSC) [06ff]
            len = m_strSavedData.byteAt(0) & 0xff;
            // The length byte is read unsigned; a negative length is treated as garbage, and the
            // whole buffer is dropped.
            if (len < 0) {
                ScannerHandler.gLogger.putt("Packet has wrong length. clear it\n");
                m_strSavedData.clear();
                return bResult;
            }
            // The frame size includes the length byte itself; a first byte of 0x04 means 5 bytes.
            int true_lenth = len + 1;
            if (true_lenth > m_strSavedData.length()){
                // If the same incomplete bytes are seen twice in a row, a clear is scheduled one
                // second later. Any change cancels it, so only data that has stopped growing is
                // dropped.
                if(lastReceivedData != null && lastReceivedData.equals(m_strSavedData.toString())){
                    if(taskClearData == null)
                        startClearDataTimer(1*1000, 1000*1000);
                }
                else{
                    stopClearDataTimer();
                }
                lastReceivedData = m_strSavedData.toString();
                if(bLogging)
                    ScannerHandler.gLogger.putt("CFRu5103Scanner.processStandardFrame len > m_strSavedData.length exit\n");
                return bResult;
            }

            // A complete frame is present, so any pending clear is cancelled.
            stopClearDataTimer();

            byte[] raw_packet = new byte[true_lenth];
            System.arraycopy(m_strSavedData.toByteArray(), 0, raw_packet, 0, true_lenth);
            // Bytes after this frame belong to the next frame and are kept at the front of the
            // buffer.
            if (m_strSavedData.length() > true_lenth) {
                //we must remove frame from received data
                ScannerHandler.gLogger.putt("CFRu5103Scanner.processStandardFrame remove frame from received data[%d] frame len: %d\n", m_strSavedData.length(), true_lenth);
                int leave_len = m_strSavedData.length() - true_lenth;
                byte[] true_data = new byte[leave_len];
                System.arraycopy(m_strSavedData.toByteArray(), true_lenth, true_data, 0,
                        m_strSavedData.length() - true_lenth);
                m_strSavedData.clear();
                m_strSavedData.append(true_data,0,leave_len);
                if (bLogging) {
                    ScannerHandler.gLogger.putt("CFRu5103Scanner.processStandardFrame remove frame from received data. We leave[%d]:\n", leave_len);
                }
            } else
                m_strSavedData.clear();

            // The frame has already been removed from the buffer, so a frame that fails the CRC
            // check is dropped rather than blocking later data.
            Frame frame = new Frame(m_iScannerType, raw_packet);

            if (frame.isFrameCorrect()) {
                if(bLogging)
                    ScannerHandler.gLogger.putt("CFRu5103Scanner.processStandardFrame frame correct!!!\n");
                if(frame.getData() != null) {
                    if (bLogging)
                        ScannerHandler.gLogger.putt("CFRu5103Scanner.processStandardFrame frame correct payload NOT null!!!\n");
                    list = frame.getEpcList();
                    if (list!=null){
                        String strData;
                        if(bLogging)
                            ScannerHandler.gLogger.putt("CFRu5103Scanner.processStandardFrame frame correct epc_list NOT null!!!\n");
                        int epc_count = list.length;
                        for(int i=0; i<epc_count; i++) {
                            // Each EPC is formatted using the posting format and byte order from
                            // scan_params before it is posted.
                            strData=RfidScanner.formatEPC_TID_CSNData(list[i], m_strEpcPostingFormat, scan_params.byteOrderPost);
                            postData(strData);
                        }
                    }
                }
                m_baTrueData.clear();
                bResult = true;
            } else {
                ScannerHandler.gLogger.putt("CFRu5103Scanner.processStandardFrame frame not correct\n");
            }
        }
        else {
            // The same stall detection applies while fewer than the 5 bytes of a minimal frame
            // have arrived.
            if(lastReceivedData != null && lastReceivedData.equals(m_strSavedData.toString())){
                if(taskClearData == null)
                    startClearDataTimer(1*1000, 1000*1000);
            }
            else{
                stopClearDataTimer();
            }
            lastReceivedData = m_strSavedData.toString();
            ScannerHandler.gLogger.putt("CFRu5103Scanner.processStandardFrame m_strSavedData.length()<5\n");
        }
        return bResult;
    }

    protected void setBaudRate(byte mode)
    {
        // Sets only the parameter byte; the change takes effect the next time CMD_SET_BAUDRATE is
        // sent, and it affects every instance because the row is static.
        CMD_DATA[CMD_SET_BAUDRATE][3] = mode;
    }

    private void setBeep(){
        ScannerHandler.gLogger.putt("CFRu5103Scanner.setBeep: %B\n", scan_params.bBeep);
        // Setting bit 2 of Mode_state turns the beep off and clearing it turns the beep on,
        // matching the bit that processGetWorkMode reports.
        if(!scan_params.bBeep) {
            // Off
            CMD_DATA[CMD_SET_WORKMODE][4] = (byte) (CMD_DATA[CMD_SET_WORKMODE][4]   | (1 << 2));
        } else {
            // On
            CMD_DATA[CMD_SET_WORKMODE][4] = (byte) (CMD_DATA[CMD_SET_WORKMODE][4]   & (~(1 << 2)));
        }
        ScannerHandler.gLogger.putt("setBeep. Mode_state : 0x%X\n",CMD_DATA[CMD_SET_WORKMODE][4]);
        putCommand(CMD_SET_WORKMODE);
    }

}
