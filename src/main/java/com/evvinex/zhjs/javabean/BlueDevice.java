package com.evvinex.zhjs.javabean;

/** A Bluetooth device found by discovery, as the reader list shows it. */
public class BlueDevice
{
    private String deviceName;
    private String deviceMac;
    private short EXTRA_RSSI;
    private int bondState;
    private int type;

    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public String getDeviceMac() { return deviceMac; }
    public void setDeviceMac(String deviceMac) { this.deviceMac = deviceMac; }
    public short getEXTRA_RSSI() { return EXTRA_RSSI; }
    public void setEXTRA_RSSI(short EXTRA_RSSI) { this.EXTRA_RSSI = EXTRA_RSSI; }
    public int getBondState() { return bondState; }
    public void setBondState(int bondState) { this.bondState = bondState; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
}
