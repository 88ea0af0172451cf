/*
 * Lets a user work out where a card number sits inside a raw PAC read, then saves that start bit
 * and bit count into the PAC profile. Raw reads arrive as local broadcasts while the screen is in
 * front, or can be typed once the checkbox is ticked. The calculate button turns the hex into a
 * padded bit string and finds the decimal number's bits in it, storing startBit and bitCount. It
 * may also offer a wider match that takes in zero bits just before the found bits. The save button
 * takes the bit type from the card type text and writes the format through saveProfileFormat,
 * which closes the activity.
 */
package com.garrobex.serialdevicemanager.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.scanners.Constants;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.MainBroadcastActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.pacsprofiles.BaseFormat;
import com.garrobex.serialdevicemanager.pacsprofiles.PACSProfileEngine;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Pattern;

public class NF4PacWizardActivity extends MainBroadcastActivity {
    /**
     * Static, so isVisible reports the foreground state of the most recently paused or resumed
     * instance. It is true between onResume and onPause.
     */
    private static boolean resumed = false;
    private static final Pattern hexPattern = Pattern.compile("\\p{XDigit}+");
    protected final static char[] hexDigits = "0123456789ABCDEF".toCharArray();
    /**
     * Expects "raw_pac" as either "type,hex" or just "hex". Only the two-part form fills the card
     * type text, and saving needs that text. Any other number of parts hides the type and puts the
     * first part in the edit box.
     */
    private BroadcastReceiver rawPacReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String scan = intent.getStringExtra("raw_pac");
            if (scan != null) {
                String[] dataFormat = scan.split(",");
                if (dataFormat.length == 2) {
                    idTypeView.setVisibility(View.VISIBLE);
                    idTypeView.setText("Card Type: " + dataFormat[0]);
                    rawPacEdit.setText(dataFormat[1]);
                } else {
                    idTypeView.setVisibility(View.GONE);
                    idTypeView.setText("");
                    rawPacEdit.setText(dataFormat[0]);
                }
            }
        }
    };
    EditText rawPacEdit;
    EditText decValueEdit;
    TextView resultView;
    TextView idTypeView;
    Button calculateButton;
    /**
     * Pads on the left so every hex digit gives four bits and bit positions line up with the raw
     * data. For example, "0F" is 15, toString(2) gives "1111", and "%8s" pads it to "00001111".
     * Without padding, leading zero digits would be dropped and every start bit would shift.
     */
    public static String hexToBinaryPadded(String hexData) {
        BigInteger bigInt = new BigInteger(hexData, 16);
        String res = bigInt.toString(2);
        String r = String.format("%" + hexData.length()*4 + "s", res)
                .replace(" ", "0");
        return r;
    }
    /**
     * matches() needs the whole string to be hex digits, and "+" rejects an empty string.
     */
    private boolean isHexData(final String sTest) {
        return hexPattern.matcher(sTest).matches();
    }
    /**
     * Not cancelable, so posting is switched off only when the user presses Ok.
     */
    private void showUserDataWarning(final String address) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setTitle("'PAC WIZARD' used so 'User Data Post' was set to OFF")
                .setCancelable(false)
                .setNegativeButton("Ok", (dialog, id) -> disableUserDataPosting(address));
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public static boolean isVisible() {
        return resumed;
    }

    /**
     * Writes the first entry of USER_DATA_POSTING_FORMAT_LIST, the same value onCreate compares
     * against, so the warning is not shown again for this device. The address must be in the known
     * device list; otherwise only a toast is shown.
     */
    void disableUserDataPosting(final String address) {
        SdmHandler sdmHandler = SdmSingleton.getInstance();
        if (sdmHandler == null) return;
        SioDevice device = Objects.requireNonNull(sdmHandler.getKnownDeviceList()).get(address);
        if (device != null) {
            ScannerParams s = sdmHandler.getScannerSettings(address);
            s.userdata_posting_format = Constants.USER_DATA_POSTING_FORMAT_LIST[0];
            sdmHandler.setScannerSettings(address, s);
        } else {
            ToastSdm.toastInfo(NF4PacWizardActivity.this, "Unknown device", Toast.LENGTH_LONG);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nf4_pac_wizard_sdm);
        Intent intent = getIntent();
        String connectedDeviceAddress = intent.getStringExtra("connected_device_address");
        // The posting check runs only when the caller passed a device address and the handler and
        // its settings exist.
        if (connectedDeviceAddress != null) {
            SdmHandler sdmHandler = SdmSingleton.getInstance();
            if (sdmHandler != null) {
                ScannerParams s = sdmHandler.getScannerSettings(connectedDeviceAddress);
                if (s != null) {
                    if (!s.userdata_posting_format.equals(Constants.USER_DATA_POSTING_FORMAT_LIST[0])) {
                        showUserDataWarning(connectedDeviceAddress);
                    }
                }
            }
        }
        rawPacEdit = findViewById(R.id.edt_raw_pac);
        // The raw field starts read-only, so its text normally comes from rawPacReceiver. Ticking
        // the checkbox makes it editable.
        rawPacEdit.setEnabled(false);
        rawPacEdit.setFocusable(false);
        CheckBox rawPacCheckBox = findViewById(R.id.chb_raw_pac);
        rawPacCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                rawPacEdit.setEnabled(true);
                rawPacEdit.setFocusable(true);
                rawPacEdit.setFocusableInTouchMode(true);
            } else {
                rawPacEdit.setEnabled(false);
                rawPacEdit.setFocusable(false);
            }
        });
        decValueEdit = findViewById(R.id.edt_dec_value);
        resultView = findViewById(R.id.result);
        idTypeView = findViewById(R.id.idType);
        calculateButton = findViewById(R.id.btnCalculate);
        setSettingsButton = findViewById(R.id.btnSetSettings);
        // Takes the two characters just before "-bit" as the bit type, so card type text ending
        // "26-bit" gives 26. Saving needs at least two characters before "-bit" and both values to
        // be at or above zero, since -1 means nothing was calculated yet. A bit type that is not a
        // number is ignored and nothing is saved.
        setSettingsButton.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(idTypeView.getText().toString())) {
                String idType = idTypeView.getText().toString();
                int perPlace = idType.indexOf("-bit");
                if (perPlace >= 2) {
                    if (startBit >= 0 && bitCount >= 0) {
                        String bitType = idType.substring(perPlace - 2, perPlace);
                        try {
                            int bitTypeInt = Integer.parseInt(bitType);
                            saveProfileFormat(bitTypeInt, startBit, bitCount);
                        } catch (NumberFormatException e) {
                        }

                    } else {
                        resultView.setVisibility(View.VISIBLE);
                        resultView.setTextColor(Color.RED);
                        resultView.setText("Start bit or bit count not correct!");
                    }
                }
            }
        });
        // Finds the decimal value's binary digits inside the padded raw bits. For raw "0F" and
        // decimal 3, "00001111".indexOf("11") is 4, giving start bit 4 and bit length 2. The hex
        // bits must be longer than the decimal bits. A failed step shows a red message and hides
        // the save button.
        calculateButton.setOnClickListener(v -> {
            long decImValue = -1;
            if (!TextUtils.isEmpty(decValueEdit.getText())
                    && !TextUtils.isEmpty(rawPacEdit.getText())) {
                if (isHexData(rawPacEdit.getText().toString())) {
                    try {
                        String dec = decValueEdit.getText().toString();
                        SdmHandler.gLogger.putt("NF4PacWizardActivity btnCloneId.setOnClickListener: edt_dec:%s  edt_raw:%s\n", dec, rawPacEdit.getText());
                        decImValue = Long.parseLong(decValueEdit.getText().toString(), 10);
                    } catch (NumberFormatException e) {
                        resultView.setVisibility(View.VISIBLE);
                        resultView.setTextColor(Color.RED);
                        resultView.setText("Please enter correct dec data");
                        setSettingsButton.setVisibility(View.GONE);
                        return;
                    }
                    // Long.parseLong does not return -1 for well-formed input other than "-1"
                    // itself, so this check stops only an entered value of -1 from being used.
                    if (decImValue != -1) {
                        String hexBin = hexToBinaryPadded(rawPacEdit.getText().toString());
                        String decBin = Long.toBinaryString(decImValue);
                        if (hexBin.length() > decBin.length()) {
                            int ind = hexBin.indexOf(decBin);
                            // A match may begin at bit 0.
                            if (ind >= 0) {
                                startBit = ind;
                                bitCount = decBin.length();
                                resultView.setVisibility(View.VISIBLE);
                                resultView.setTextColor(Color.GREEN);
                                resultView.setText("Start bit: " + startBit + ", bit length: " + bitCount);
                                //verify start bit and end bit
                                if (!TextUtils.isEmpty(idTypeView.getText().toString())
                                        && startBit != -1 && bitCount != -1) {
                                    setSettingsButton.setVisibility(View.VISIBLE);
                                    // In the example above, the four '0' bits before index 4 give
                                    // 4, so the dialog offers start bit 0 and bit count 6.
                                    int noOfPrevZeros = countLeadingZeros(hexBin, startBit);
                                    if (noOfPrevZeros > 0) {
                                        offerAlternativeMatch(startBit, bitCount, noOfPrevZeros);
                                    }
                                }
                            } else {
                                resultView.setVisibility(View.VISIBLE);
                                resultView.setTextColor(Color.RED);
                                resultView.setText("Match not found. Verify badge number entered");
                                setSettingsButton.setVisibility(View.GONE);
                            }
                        } else {
                            resultView.setVisibility(View.VISIBLE);
                            resultView.setTextColor(Color.RED);
                            resultView.setText("Please enter correct data (hex data is less then dec data)");
                            setSettingsButton.setVisibility(View.GONE);
                        }
                    }
                } else {
                    resultView.setVisibility(View.VISIBLE);
                    resultView.setTextColor(Color.RED);
                    resultView.setText("Please enter correct hex data");
                    setSettingsButton.setVisibility(View.GONE);
                }

            } else {
                resultView.setVisibility(View.VISIBLE);
                resultView.setTextColor(Color.RED);
                resultView.setText("Please enter correct data");
                setSettingsButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rawPacReceiver);
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The receiver is registered only while the screen is in front and removed in onPause, so
        // broadcasts never update views of a paused screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(rawPacReceiver, new IntentFilter("raw_pac_data_event"));
        resumed = true;
        super.onResume();
    }

    Button setSettingsButton;
    /**
     * -1 marks "not calculated". A successful calculation or an applied alternative match sets
     * these values, and the save button reads them.
     */
    int  startBit = -1;
    int bitCount = -1;

    /**
     * Every stored format with the same bit type is updated and saved. A new format is added only
     * when none matched. When the profile has no formats at all, the new format is the first one
     * added. The activity then finishes.
     */
    private void saveProfileFormat(int bitType, int startBit, int bitCount) {
        // When getFormats returns null, nothing is saved, but the activity still finishes.
        // saveProfile runs once for each matching format. A new format carries its values as
        // strings under "bit_count" and "start_bit".
        SdmHandler.gLogger.putt("NF4PacWizardActivity bitType %d, startBit %d, bitCount %d\n", bitType, startBit, bitCount);
        PACSProfileEngine pe = PACSProfileEngine.getInstance(this);
        pe.loadProfile();
        boolean updateExists = false;
        ArrayList<BaseFormat> pf = pe.m_profile.getFormats();
        if (pf != null) {
            for (int i = 0; i < pf.size(); i++) {
                if (pf.get(i).getBitType() == bitType) {
                    SdmHandler.gLogger.putt("NF4PacWizardActivity saveProfile update exist\n");
                    updateExists = true;
                    pf.get(i).setBitCount(bitCount);
                    pf.get(i).setStartBit(startBit);
                    pe.saveProfile();
                    ToastSdm.toastInfo(NF4PacWizardActivity.this, "PAC Profile " + bitType + "-bit updated", Toast.LENGTH_LONG);
                    SdmHandler.gLogger.putt("NF4PacWizardActivity profiler updated\n");
                }
            }
            if (!updateExists) {
                SdmHandler.gLogger.putt("NF4PacWizardActivity saveProfile addNew\n");
                HashMap<String, String> attiributes = new HashMap<String, String>();
                attiributes.put("bit_count", String.valueOf(bitCount));
                attiributes.put("start_bit", String.valueOf(startBit));
                BaseFormat newProfile = new BaseFormat(bitType,attiributes);
                pe.addFormat(newProfile);
                pe.saveProfile();
                ToastSdm.toastInfo(NF4PacWizardActivity.this, "PAC Profile " + bitType + "-bit added", Toast.LENGTH_LONG);
            }
        }
        // Finishing returns to the settings fragment, whose onActivityResult then rebuilds the
        // profile list.
        finish();
    }
    /**
     * Counts consecutive '0' characters going left from just before indexOfPAC, stopping at a '1'
     * or at the start. An index of 0 gives 0.
     */
    private static int countLeadingZeros(String string, int indexOfPAC) {
        if (string != null)
            SdmHandler.gLogger.putt("NF4PacWizardActivity calculateLeadingZeroBeforeIndex: %s[%d] ind:%d\n", string, string.length(), indexOfPAC);
        int questionNumerIndex = indexOfPAC - 1;
        int leadingZerosCount = 0;
        while ((questionNumerIndex >= 0) && Objects.requireNonNull(string).charAt(questionNumerIndex) == '0') {
            leadingZerosCount++;
            questionNumerIndex--;
        }
        SdmHandler.gLogger.putt("NF4PacWizardActivity calculateLeadingZeroBeforeIndex res: %d\n", leadingZerosCount);
        return leadingZerosCount;
    }
    /**
     * Widening moves the start left by the zero count and adds the same number to the length, so
     * the window still ends at the same bit. Apply updates only the fields and the text; the save
     * button then stores the new values. Cancel leaves the first match in place.
     */
    private void offerAlternativeMatch(int startBit, int bitCount, int noOfLeadingZeroBits) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setTitle("Note")
                .setMessage("PAC wizard found also matching with start bit: " + (startBit - noOfLeadingZeroBits) +
                        " ,bit count: " + (bitCount + noOfLeadingZeroBits) + " .Do you want to apply it?")
                .setCancelable(false)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Apply", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        NF4PacWizardActivity.this.bitCount = bitCount + noOfLeadingZeroBits;
                        NF4PacWizardActivity.this.startBit = startBit - noOfLeadingZeroBits;
                        resultView.setText("Start bit: " + NF4PacWizardActivity.this.startBit + ", bit length: "
                                + NF4PacWizardActivity.this.bitCount);
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
