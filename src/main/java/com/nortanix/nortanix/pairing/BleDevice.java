/*
 * Holds a Bluetooth device's name, address, platform device object and bond state. Instances are
 * ordered by name and then by address, and toString returns the name.
 */
package com.nortanix.nortanix.pairing;

public class BleDevice implements Comparable {
    private final String name;
    private final String address;
    /**
     * Kept as Object; the pairing code casts it back to BluetoothDevice.
     */
    private final Object device;
    private int bondState;

    public BleDevice(String name, String address, Object device, int bondState) {
        this.address = address;
        this.name = name;
        this.device = device;
        this.bondState = bondState;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public Object getDevice() {
        return device;
    }

    public String toString() {
        return this.name;
    }

    @Override
    public int compareTo(Object o) {
        return this.compareWith((BleDevice) o);
    }

    /**
     * Two devices both named "Tag" are ordered by their address strings, so "AA:01" sorts before
     * "BB:02".
     */
    public int compareWith(BleDevice d) {
        final int name_cmp = this.name.compareTo(d.getName());
        if (name_cmp == 0) {
            return this.address.compareTo(d.getAddress());
        }
        return name_cmp;
    }

    /**
     * Returns a bond state as defined in android.bluetooth.BluetoothDevice,
     * or -1 if it is unknown.
     */
    public int getBondState() {
        return bondState;
    }
}
