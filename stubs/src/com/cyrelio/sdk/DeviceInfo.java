/*
 * Stand-in for the card-reader SDK's reader-information bean (com.cyrelio.sdk.DeviceInfo), not in the tree and
 * not served by any registry: the constructor and fields KaerReadClient.getDeviceInfo() fills.
 */
package com.cyrelio.sdk;

public class DeviceInfo
{
    /** The channel the reader is on: 1 Bluetooth, 2 NFC, 3 OTG, 4 serial, 5 other. */
    public final byte channel;
    public int retCode;
    public String data, deviceType, softVersion, hardwareVersion;
    public byte[] id;

    public DeviceInfo(byte channel)
    {
        this.channel = channel;
    }
}
