/*
 * A NanoHTTPD server that only answers on the loopback address and starts itself in the
 * constructor. Each request's path is taken as an absolute file path. The file is served only when
 * it is a regular file under save_Path/Html; anything else gets 404. HTML files are sent with a
 * UTF-8 charset, and I/O errors become a 500 with the exception text.
 */
package com.evvinex.zhjs.service;

import com.evvinex.zhjs.AppLication;
import com.evvinex.zhjs.help.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * 本地网页服务：以文件的绝对路径作为URL路径，提供 save_Path/Html 下的页面，
 * 供 Main_WebPage 以 http://127.0.0.1:PORT 打开（页面的cookies都在这个源下）。
 */
public class HttpServer extends NanoHTTPD
{
    public HttpServer()
    {
        super("127.0.0.1", AppLication.PORT);
        try
        {
            // The second argument makes the server's threads daemons, so they don't keep the
            // process alive on their own.
            start(SOCKET_READ_TIMEOUT, true);
        }
        catch (IOException e)
        {
            // A failed start is only logged. The object is still built, but it serves nothing, and
            // the caller is not told.
            Utils.logDebugError(HttpServer.class, "本地网页服务启动失败：" + e);
        }
    }

    @Override
    public Response serve(IHTTPSession session)
    {
        // save_Path is read per request: it is still empty when the server is built.
        String path = session.getUri().replaceAll("/{2,}", "/");
        File root = new File(AppLication.save_Path, "Html");
        // The request path itself is the file's absolute path; repeated slashes are collapsed
        // before this, so "//a" and "/a" name the same file.
        File file = new File(path);
        try
        {
            // Canonical paths resolve ".." and links before the prefix test. For example,
            // ".../Html/../x" becomes ".../x" and gets 404. The trailing separator keeps a sibling
            // folder such as "Html2" from passing, and a directory fails isFile.
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile())
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            String type = getMimeTypeForFile(file.getName());
            // Every HTML type is replaced so that pages are decoded as UTF-8 whatever the browser
            // would assume.
            if (type.startsWith("text/html"))
                type = "text/html; charset=utf-8";
            return newFixedLengthResponse(Response.Status.OK, type, new FileInputStream(file), file.length());
        }
        catch (IOException e)
        {
            // Reached when the canonical path can't be resolved or the file can't be opened.
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }
}
