/*
 * A plain holder filled one setter at a time, with no logic. String fields stay null and the
 * numeric ones stay 0 until they are set, so a reader can't tell an unset signal from a reading of
 * 0.
 */
package com.evvinex.zhjs.javabean;

/** A Bluetooth device found by discovery, as the reader list shows it. */
public class BlueDevice
{
    private String deviceName;
    private String deviceMac;
    /**
     * Signal strength is kept as a short, so a caller holding an int has to narrow it before
     * calling setRssi.
     */
    private short rssi;
    private int bondState;
    private int type;

    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public String getDeviceMac() { return deviceMac; }
    public void setDeviceMac(String deviceMac) { this.deviceMac = deviceMac; }
    public short getRssi() { return rssi; }
    public void setRssi(short rssi) { this.rssi = rssi; }
    public int getBondState() { return bondState; }
    public void setBondState(int bondState) { this.bondState = bondState; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
}
