/*
 * Stand-in for the card-reader SDK's callback interface (com.cyrelio.sdk.OnClientCallback), not in the tree and
 * not served by any registry: the three methods KaerReadCardActivity implements and KaerReadClient calls.
 */
package com.cyrelio.sdk;

public interface OnClientCallback
{
    void onConnectChange(int state);

    void preExcute(long time);

    void updateProgress(int progress);
}
