/*
 * Backs the device picker list with BleDevice rows. Any device whose address was already added is
 * dropped, and each row shows the device's name and address from a list item layout.
 */
package com.nortanix.nortanix.pairing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nortanix.nortanix.box.R;

import java.util.ArrayList;

public class DeviceListAdapter extends ArrayAdapter {

    private final Context context;
    /**
     * Every address ever added is kept here and never cleared, so the same address with another
     * name is ignored.
     */
    private ArrayList<String> seenAddresses = new ArrayList<>();

    @Override
    public void add(Object object) {
        BleDevice d = (BleDevice) object;
        addDevice(d);
    }

    public DeviceListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
    }

    public void addDevice(BleDevice blueDevice) {
        final String address = blueDevice.getAddress();
        // This will prevent duplicates
        if (!seenAddresses.contains(address)) {
            seenAddresses.add(address);
            super.add(blueDevice);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        BleDevice d = (BleDevice) getItem(position);

        // A recycled row is reused as it is; a new one is inflated only when the list has none to
        // give.
        if (row == null) {
            try {
                LayoutInflater inflater = getInflater();
                row = inflater.inflate(R.layout.list_item_wearable_device, parent, false);
            } catch (Exception e) {
                return null;
            }
        }

        // Each text view is filled only when both the item and that view exist.
        if (d != null) {
            TextView nameText = row.findViewById(R.id.item_name);
            if (nameText != null) {
                nameText.setText(d.getName());
            }

            TextView keyText = row.findViewById(R.id.item_key);
            if (keyText != null) {
                keyText.setText(d.getAddress());
            }
        }

        return (row);
    }

    private LayoutInflater getInflater() {
        return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
}
