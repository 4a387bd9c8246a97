/*
 * Stand-in for the card-reader SDK's card-select timeout (com.cyrelio.sdk.ConnectTimeoutTask), not in the tree
 * and not served by any registry. Posted after the select command; if it fires, the read ends with code 2
 * (nothing read).
 */
package com.cyrelio.sdk;

public class ConnectTimeoutTask implements Runnable
{
    private final KaerReadClient client;

    public ConnectTimeoutTask(KaerReadClient client)
    {
        this.client = client;
    }

    @Override
    public void run()
    {
        client.readResult(2, null);
    }
}
