/*
 * Stand-in for the card-reader SDK's NFC reader client (com.cyrelio.sdk.nfc.NfcReadClient), which is not in
 * the tree and not served by any registry. The app reads cards only over Bluetooth (com.cyrelio.sdk.bt);
 * KaerReadClient names this class in instanceof checks and calls removeCallbacks() on it; nothing more.
 */
package com.cyrelio.sdk.nfc;

import com.cyrelio.sdk.KaerReadClient;

public abstract class NfcReadClient extends KaerReadClient
{
    /** Stops the reads this channel has scheduled. */
    public abstract void removeCallbacks();
}
