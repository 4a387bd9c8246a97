/*
 * The stub backend's update checks (see StubServer): the app version in the store's "app" object, the page
 * package in "page" (none: an empty reply; "updateFile" names another package file), and the downloads they
 * name, served to GET only. The package is a zip built from the www folder.
 */
package backend;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import backend.StubServer.Response;

public class UpdateApi
{
    static final String HOST = "www.server.example";

    static void register()
    {
        StubServer.route(HOST + "/mobile/index.php", request -> {
            if (!request.param("act").equals("device"))
                return null;
            JSONObject app = Store.object("app");
            JSONObject result = new JSONObject().put("strongUpdate", "0");
            if (!app.getString("version").equals(request.param("softVersion")))
            {
                result.put("strongUpdate", app.getString("strongUpdate"))
                        .put("description", app.getString("description"))
                        .put("downloadUrl", "https://" + HOST + "/download/zhjs-" + app.getString("version") + ".apk");
            }
            return Response.json(new JSONObject().put("result", result));
        });
        StubServer.route(HOST + "/updateMobile/index.php", request -> {
            if (!request.param("act").equals("index"))
                return null;
            JSONObject page = Store.object("page");
            if (page == null)
                return Response.bytes("text/html; charset=utf-8", new byte[0]);
            String newVer = page.getString("newVer");
            return Response.json(new JSONObject()
                    .put("newVer", newVer)
                    .put("update", newVer.equals(request.param("clientVer")) ? "0" : "1")
                    .put("enable", page.getString("enable"))
                    .put("updateFile", page.optString("updateFile", "https://" + HOST + "/download/page-" + newVer + ".zip"))
                    .put("enterFile", page.getString("enterFile")));
        });
        StubServer.route(HOST + "/download/", request -> {
            if (request.method.equals("POST"))
                return null;
            String name = request.path.substring("/download/".length());
            if (name.equals("zhjs-" + Store.object("app").getString("version") + ".apk"))
                return Response.bytes("application/vnd.android.package-archive",
                        zip("AndroidManifest.txt", ("version " + Store.object("app").getString("version")).getBytes(StandardCharsets.UTF_8)));
            if (name.equals("page-" + Store.object("page").getString("newVer") + ".zip"))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes))
                {
                    for (File file : Store.www.listFiles())
                    {
                        zip.putNextEntry(new ZipEntry(file.getName()));
                        zip.write(Files.readAllBytes(file.toPath()));
                        zip.closeEntry();
                    }
                }
                return Response.bytes("application/zip", bytes.toByteArray());
            }
            return null;
        });
    }

    private static byte[] zip(String entry, byte[] content) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
