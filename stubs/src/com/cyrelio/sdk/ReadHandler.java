/*
 * Stand-in for the card-reader SDK's handler of websocket events (com.cyrelio.sdk.ReadHandler), not in the
 * tree and not served by any registry. It runs on KaerReadClient's "read_card" thread: on OPEN the client is
 * connected (init() returns 0), each TEXT goes to onMessage, CLOSE leaves the client disconnected.
 */
package com.cyrelio.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyrelio.sdk.utils.LogUtils;
import com.cyrelio.websockets.WebSocketClient;

import java.io.IOException;

public class ReadHandler extends Handler
{
    private final KaerReadClient client;

    public ReadHandler(KaerReadClient client, Looper looper)
    {
        super(looper);
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case WebSocketClient.OPEN:
                client.STATE = client.Connected;
                client.initCode = 0;
                client.cancelLatch();
                break;
            case WebSocketClient.TEXT:
                try
                {
                    client.onMessage((String) msg.obj);
                }
                catch (IOException e)
                {
                    LogUtils.w("message: " + e);
                }
                break;
            case WebSocketClient.CLOSE:
                client.STATE = client.Disconnect;
                if (client.clientCallback != null)
                    client.clientCallback.onConnectChange(client.Disconnect);
                break;
        }
    }
}
