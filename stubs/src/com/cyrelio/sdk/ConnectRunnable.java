/*
 * Stand-in for the card-reader SDK's connect task (com.cyrelio.sdk.ConnectRunnable), not in the tree and not
 * served by any registry. KaerReadClient.init() runs it on its own thread and waits for the connection;
 * when the address cannot be connected to, the wait ends at once and init() returns its "not connected" code.
 */
package com.cyrelio.sdk;

import com.cyrelio.sdk.utils.LogUtils;

public class ConnectRunnable implements Runnable
{
    private final KaerReadClient client;
    private final String server;
    private final int port;
    private final boolean https;

    public ConnectRunnable(KaerReadClient client, String server, int port, boolean https)
    {
        this.client = client;
        this.server = server;
        this.port = port;
        this.https = https;
    }

    @Override
    public void run()
    {
        try
        {
            client.connectServer(server, port, https);
        }
        catch (RuntimeException e)
        {
            LogUtils.w("connect failed: " + e);
            client.cancelLatch();
        }
    }
}
