/*
 * Stand-in for the card-reader SDK's serial-port reader client (com.cyrelio.sdk.serial.SerialReadClient), which is not in
 * the tree and not served by any registry. The app reads cards only over Bluetooth (com.cyrelio.sdk.bt);
 * KaerReadClient names this class only in instanceof checks, so it holds nothing more.
 */
package com.cyrelio.sdk.serial;

import com.cyrelio.sdk.KaerReadClient;

public abstract class SerialReadClient extends KaerReadClient
{}
