/*
 * Stand-in for the card-reader SDK's USB-OTG reader client (com.cyrelio.sdk.otg.OtgReadClient), which is not in
 * the tree and not served by any registry. The app reads cards only over Bluetooth (com.cyrelio.sdk.bt);
 * KaerReadClient names this class only in instanceof checks, so it holds nothing more.
 */
package com.cyrelio.sdk.otg;

import com.cyrelio.sdk.KaerReadClient;

public abstract class OtgReadClient extends KaerReadClient
{}
