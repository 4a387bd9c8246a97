package com.evvinex.zhjs.itang_libs.sharedispose;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** Sharing to WeChat through the WeChat OpenSDK. */
public class ShareDispose
{
    /**
     * Set by regToWx, which must run before shareToWxUrl.
     */
    private IWXAPI api;

    /** Registers the app with WeChat under its WeChat app id; false when WeChat does not take it. */
    public boolean regToWx(Context context, String appId)
    {
        // The last argument makes the SDK check WeChat's signature.
        api = WXAPIFactory.createWXAPI(context, appId, true);
        return api.registerApp(appId);
    }

    /**
     * Sends a web page link to WeChat: scene 0 (SendMessageToWX.Req.WXSceneSession) to a friend,
     * 1 (WXSceneTimeline) to the moments. Returns the SDK's answer: false when WeChat could not take it.
     */
    public boolean shareToWxUrl(String url, String title, String description, Bitmap thumb, int scene)
    {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = title;
        message.description = description;
        // Without a thumbnail the link goes out with no picture.
        if (thumb != null)
            message.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The send time sets this request's transaction apart from earlier ones. Two requests in
        // the same millisecond would share it.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        return api.sendReq(req);
    }
}
