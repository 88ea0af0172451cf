/*
 * ListView adapter that draws one row per SioDevice and turns row gestures into calls on a
 * DeviceManagerInterface. getView reuses recycled rows through a ViewHolder stored as the row tag,
 * rebinds every field from the device at that position, and reattaches all listeners on each call.
 * Each listener looks the device up by the address text the row shows at event time, not by
 * position, so a recycled row acts on the device it currently displays. Device states 2 and 3
 * (connecting and connected) switch the connect button to disconnect and make removal disconnect
 * first. The listener is called without a null check, so setDeviceManagerListener must run before
 * a row is tapped.
 */
package com.garrobex.serialdevicemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.bluetoothlib.BluetoothThread;
import com.garrobex.loggerlib.Logger;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.llrp.LLRP_TYPE;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

public class ActiveDeviceAdapter extends ArrayAdapter<SioDevice> {
    /**
     * The same list backs the adapter by index and is searched by address string from the row
     * handlers.
     */
    SearchableList<SioDevice> devices = null;
    Logger logger = null;
    Activity activity  = null;

    DeviceManagerInterface deviceManagerListener = null;

    /**
     * Caches the child views of an inflated row, so a recycled row skips the findViewById calls.
     */
    static class ViewHolder {
        TextView idText = null;
        TextView nameText = null;
        TextView bleText = null;
        TextView addressText = null;
        TextView statusText = null;
        TextView bleTypeText = null;
        TextView serialText = null;
        ImageView settingsButton = null;
        ImageView connectButton = null;
    }

    public ActiveDeviceAdapter(Activity activity, SearchableList<SioDevice> devices) {
        super(activity, R.layout.device_manager_list_sdm, devices);
        SdmSingleton.getInstance();
        logger = SdmHandler.gLogger;
        this.activity = activity;
        this.devices = devices;
    }

    public void setDeviceManagerListener(DeviceManagerInterface deviceManagerListener) {
        this.deviceManagerListener = deviceManagerListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            holder = new ViewHolder();
            row = inflater.inflate(R.layout.device_manager_field_sdm, null);
            holder.idText = (TextView) row.findViewById(R.id.txtId);
            holder.nameText = (TextView) row.findViewById(R.id.txtName);
            holder.bleText = (TextView) row.findViewById(R.id.device_namger_ble);
            holder.addressText = (TextView) row.findViewById(R.id.txtAddr);
            holder.statusText = (TextView) row.findViewById(R.id.txtStatus);
            holder.bleTypeText = (TextView) row.findViewById(R.id.ble_type_name);
            holder.serialText = (TextView) row.findViewById(R.id.device_sn);
            holder.settingsButton = (ImageView) row.findViewById(R.id.btnSettings);
            holder.connectButton = (ImageView) row.findViewById(R.id.btnConnectDisconnect);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // holder is assigned in both branches, so it is not effectively final; the lambdas capture
        // this final copy instead.
        final ViewHolder holderRef = holder;
        // If the address was not detected, the row shows a placeholder label, the lookup fails,
        // and this handler and the click, connect and status handlers do nothing.
        row.setOnLongClickListener( view -> {
            String address = holderRef.addressText.getText().toString();
            SioDevice device = devices.get(address);
            if(device == null){
                return true;
            }

            // The dialog's checkbox starts checked, so by default the device is also removed from
            // the database.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View dialetView = LayoutInflater.from(activity).inflate(R.layout.remove_device, null);
            builder.setView(dialetView);
            CheckBox chbRemove = (CheckBox) dialetView.findViewById(R.id.chb_remove_from_db);
            chbRemove.setText("Also remove from device database");
            chbRemove.setChecked(true);

            builder.setTitle(R.string.remove_from_active_list_sdm);
            // The address was found in devices, so device is not null here.
            String msg = String.format("Remove this device\n%s[%s] ?", device.getDeviceName(), address);
            builder.setMessage(msg);
            String finalMsg = msg;
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                boolean removeFromDb = chbRemove.isChecked();
                SdmHandler.gLogger.putt("DeviceAdapter. %s = %B  RemoveFromDB=%B\n", finalMsg, true, removeFromDb);
                // Removal waits 1 ms for an idle device. For states 2 and 3 a disconnect is sent
                // first and removal waits 200 ms, so the disconnect is requested before the device
                // is removed.
                int delay = 1;
                int state = device.getDeviceState();
                // 3 = connected, 2 = connecting: disconnect first and delay the removal
                if( (state == 3 ) ||
                        (state == 2)){

                    deviceManagerListener.onConnectToggle(device.getDeviceAddr(), 0);
                    delay = 200;
                }
                // Posted on the main looper, so the removal callback runs on the UI thread after
                // the delay.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    SdmHandler.gLogger.putt("DeviceAdapter.postDelayed[200].deleteDevice \n");
                    deviceManagerListener.onRemoveDevice(device.getDeviceAddr(), removeFromDb);
                }, delay);
            });
            builder.setNegativeButton(android.R.string.no, (dialog, which) -> SdmHandler.gLogger.putt("DeviceAdapter. %s = %B\n", finalMsg, false));
            builder.show();

            // Returning true consumes the long press, so the row's click listener does not also
            // run when the press is released.
            return true;
        });

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = holderRef.addressText.getText().toString();
                SioDevice device = devices.get(address);
                if(device != null){
                    deviceManagerListener.onItemClick(device.getDeviceAddr());
                }
            }
        });

        // Action 0 disconnects a connecting or connected device; any other state sends 1 to
        // connect.
        holder.connectButton.setOnClickListener(view -> {
            String address = holderRef.addressText.getText().toString();
            SioDevice device = devices.get(address);
            if(device != null){
                int action = 1;
                int state = device.getDeviceState();
                if( (state == 3 ) ||
                        (state == 2)){
                    action = 0;
                }

                deviceManagerListener.onConnectToggle(device.getDeviceAddr(), action);
            }
        });

        // Forwards the displayed address without looking up the device, so the settings callback
        // can receive the placeholder label.
        holder.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = holderRef.addressText.getText().toString();
                if(address != null){
                    deviceManagerListener.onSettings(address);
                }
            }
        });

        // Tapping the status only acts when the state is 3; in any other state it does nothing.
        holder.statusText.setOnClickListener(view -> {
            String address = holderRef.addressText.getText().toString();
            SioDevice device = devices.get(address);
            if(device != null){
                int state = device.getDeviceState();

                if(state == 3){
                    deviceManagerListener.onDisconnect(device.getDeviceAddr());
                }
            }
        });

        // Display data is read by list index, while the handlers above find devices by address.
        SioDevice device = devices.get(position);

        String name = device.getDeviceName();
        String addr = device.getDeviceAddr();
        int state = device.getDeviceState();
        String statusText = BluetoothThread.getStateName(state);
        device.getBleName();
        String serialNumber = device.getDeviceSN();

        int battLevel = device.getLastBattLevel();
        // Levels above 100 are shown as 100. A negative level means no battery figure is appended
        // below.
        battLevel = battLevel > 100 ? 100 : battLevel;
        boolean isGroup = device.getDeviceGroup();

        // The type column is reset first because a recycled row may still hold text, colour or bold
        // style from another device.
        holder.bleTypeText.setText("");
        holder.bleTypeText.setTextColor(activity.getResources().getColor(R.color.day_black_night_white));
        holder.bleTypeText.setTypeface(null, Typeface.NORMAL);

        // Type codes set the label: 2 BLE, 4 USB with the BLE name in the type column, 1 SPP, 11
        // HID, 5 LLRP. An LLRP reader that is not plain LLRP shows its reader type in the serial
        // column and its Octane type in the type column. Any other code blanks both.
        if(device.getDeviceType() == 2){
            holder.bleText.setText("BLE");
        } else if(device.getDeviceType() == 4){
            holder.bleText.setText(activity.getString(R.string.usb_sdm));
            holder.bleTypeText.setText(device.getBleName());
        } else if(device.getDeviceType() == 1){
            holder.bleText.setText(activity.getString(R.string.spp_sdm));
        } else if(device.getDeviceType() == 11){
            holder.bleText.setText(activity.getString(R.string.hid_sdm));
        } else if(device.getDeviceType() == 5){
            holder.bleText.setText(activity.getString(R.string.llrp_sdm));
            if(device.getLlrpReaderParams().llrpType != LLRP_TYPE.LLRP){
                serialNumber = device.getLlrpReaderParams().llrpType.toString();
                holder.bleTypeText.setText(device.getLlrpReaderParams().octaneLlrpType.toString());
            } else {
                holder.bleTypeText.setText("");
            }
        } else{
            holder.bleText.setText("");
            holder.bleTypeText.setText("");
        }

        // The group flag overrides whatever the type switch wrote with a bold green "T".
        if(isGroup){
            holder.bleTypeText.setText("T");
            holder.bleTypeText.setTextColor(Color.GREEN);
            holder.bleTypeText.setTypeface(null, Typeface.BOLD);
        }

        if((state == 3 ) ||
                (state == 2)){
            holder.connectButton.setImageResource(R.drawable.ic_menu_disconnect_vector);
        }else{
            holder.connectButton.setImageResource(R.drawable.ic_menu_connect_vector);
        }

        // The shown index is one-based: position 0 displays "1".
        holder.idText.setText(String.valueOf(position + 1));

        if (name != null) {
            holder.nameText.setText(name);
        } else {
            holder.nameText.setText(activity.getResources().getString(R.string.name_not_detected_sdm));
        }

        if (addr != null) {
            holder.addressText.setText(addr);
            holder.addressText.setTextColor(activity.getResources().getColor(R.color.day_black_night_white));
        } else {
            holder.addressText.setText(activity.getResources().getString(R.string.address_not_detected_sdm));
        }

        if(serialNumber != null) {
            holder.serialText.setText(serialNumber);
        } else {
            holder.serialText.setText("");
        }

        // The battery level is appended only when connected (state 3) and the level is known.
        // Example: level 18 gives "<state name> 18%" in red, while 60 keeps the default colour.
        if (statusText != null) {
            if((state == 3 ) && battLevel >= 0){
                if( battLevel > 100){
                    battLevel = 100;
                }
                statusText += String.format(" %d%%", battLevel);
                if(battLevel < 25){
                    holder.statusText.setTextColor(Color.RED);
                } else {
                    holder.statusText.setTextColor(activity.getResources().getColor(R.color.day_black_night_white));
                }
            } else {
                holder.statusText.setTextColor(activity.getResources().getColor(R.color.day_black_night_white));
            }
            holder.statusText.setText(statusText);
        } else {
            holder.statusText.setText(activity.getResources().getString(R.string.status_not_detected_sdm));
        }

        return (row);
    }

    /**
     * Callbacks for row actions, each keyed by device address. In onConnectToggle, 1 asks to
     * connect and 0 asks to disconnect, as the adapter passes them.
     */
    public interface DeviceManagerInterface{
        void onItemClick(String address);
        void onConnectToggle(String address, int isConnect);
        void onRemoveDevice(String address, boolean removeFromDb);
        void onSettings(String address);
        void onDisconnect(String address);
    }
}
