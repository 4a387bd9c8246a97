/*
 * Stand-in for the card-reader SDK's client of its second Bluetooth reader family (com.cyrelio.sdk.union.BtReadClient), which is not in
 * the tree and not served by any registry. The app reads cards only over Bluetooth (com.cyrelio.sdk.bt);
 * KaerReadClient names this class only in instanceof checks, so it holds nothing more.
 */
package com.cyrelio.sdk.union;

import com.cyrelio.sdk.KaerReadClient;

public abstract class BtReadClient extends KaerReadClient
{}
