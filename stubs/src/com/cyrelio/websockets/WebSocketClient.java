/*
 * Stand-in for the card-reader SDK's websocket client (com.cyrelio.websockets.WebSocketClient) and for the
 * cloud decoding service it talks to, neither of which is in the tree or can be had here. The client reports
 * its events to the Handler it is given (ReadHandler): OPEN when connected, TEXT with each message the
 * service sends, CLOSE when closed. The service's stand-in accepts the app's login (SEND_LOGIN is answered
 * with RESP_LOGIN, resultCode 0, and a new session token) and answers nothing else.
 */
package com.cyrelio.websockets;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.TrustManager;

public class WebSocketClient
{
    public static final int OPEN = 1, TEXT = 2, CLOSE = 3;

    private final URI uri;
    private final Handler handler;
    private volatile boolean open;

    public WebSocketClient(URI uri, Handler handler, List<String> extraHeaders)
    {
        this.uri = uri;
        this.handler = handler;
    }

    public void setTrustManagers(TrustManager[] trustManagers)
    {
    }

    public void connect()
    {
        open = true;
        handler.obtainMessage(OPEN, uri).sendToTarget();
    }

    public boolean isOpen()
    {
        return open;
    }

    public void send(String text)
    {
        try
        {
            JSONObject message = new JSONObject(text);
            if ("SEND_LOGIN".equals(message.optString("cmd")))
            {
                JSONObject reply = new JSONObject().put("cmd", "RESP_LOGIN")
                        .put("sessionToken", UUID.randomUUID().toString()).put("resultCode", 0);
                handler.obtainMessage(TEXT, reply.toString()).sendToTarget();
            }
        }
        catch (JSONException e)
        {
            // not a message the service reads
        }
    }

    public void close()
    {
        if (open)
        {
            open = false;
            handler.obtainMessage(CLOSE).sendToTarget();
        }
    }
}
