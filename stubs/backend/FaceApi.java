/*
 * The stub backend's face-photo uploads (see StubServer): a contract or subcontract manager uploads a
 * worker's face (upload_facefeature), a worker uploads their own (attendance_worker uploadFaceFile). The
 * picture is kept in the store's "face_files" object under a new name, that name becomes the worker's
 * face_file in the "users" list, and the image hosts serve it back by that name.
 */
package backend;

import org.json.JSONObject;

import java.util.Base64;

import backend.StubServer.Request;
import backend.StubServer.Response;

public class FaceApi
{
    static final String[] IMAGE_HOSTS = {"img.example", "img.company.example", "img.worksite.example"};

    static void register()
    {
        // Route keys are map keys: these prefixes still match /mobile/index.php and /attendance/index.php
        // without replacing another file's route for the same path.
        StubServer.route(UpdateApi.HOST + "/mobile/index", request -> {
            String act = request.param("act");
            if (!request.param("op").equals("upload_facefeature"))
                return null;
            String managerType = act.equals("faceclient_contract_project") ? "contract"
                    : act.equals("faceclient_subcontract_project") ? "subcontract" : null;
            if (managerType == null)
                return null;
            JSONObject manager = Store.find("users", "key", request.param("key"));
            if (manager == null || !manager.optString("type").equals(managerType))
                return Response.json(new JSONObject().put("result", "0").put("message", "登录已失效"));
            JSONObject worker = Store.find("users", "id", request.param("user_id"));
            if (worker == null || !worker.optString("type").equals("worker"))
                return Response.json(new JSONObject().put("result", "0").put("message", "人员不存在"));
            String name = storeFace(worker, request);
            if (name == null)
                return Response.json(new JSONObject().put("result", "0").put("message", "人脸图片无效"));
            return Response.json(new JSONObject().put("result", "1")
                    .put("data", new JSONObject().put("user_id", worker.getString("id")).put("face_file", name)));
        });
        StubServer.route(UpdateApi.HOST + "/attendance/index", request -> {
            if (!request.param("act").equals("attendance_worker") || !request.param("op").equals("uploadFaceFile"))
                return null;
            JSONObject worker = Store.find("users", "key", request.param("key"));
            if (worker == null || !worker.optString("type").equals(request.param("type")))
                return Response.json(new JSONObject().put("error", "登录已失效"));
            if (storeFace(worker, request) == null)
                return Response.json(new JSONObject().put("error", "人脸图片无效"));
            return Response.json(new JSONObject().put("error", ""));
        });
        for (String host : IMAGE_HOSTS)
        {
            StubServer.route(host + "/face/", request -> {
                String picture = faceFiles().optString(request.path.substring(1), null);
                return picture == null ? null : Response.bytes("image/jpeg", Base64.getMimeDecoder().decode(picture));
            });
        }
    }

    private static JSONObject faceFiles() throws Exception
    {
        JSONObject files = Store.data.optJSONObject("face_files");
        if (files == null)
        {
            files = new JSONObject();
            Store.data.put("face_files", files);
        }
        return files;
    }

    /** Keeps the posted JPEG under a new name and makes it the worker's face_file; null when it is no JPEG. */
    private static String storeFace(JSONObject worker, Request request) throws Exception
    {
        String picture = request.param("face_file");
        byte[] bytes;
        try
        {
            bytes = Base64.getMimeDecoder().decode(picture);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
        if (bytes.length < 3 || (bytes[0] & 0xff) != 0xff || (bytes[1] & 0xff) != 0xd8)
            return null;
        String name = "face/" + worker.getString("id") + "_" + Store.nextId() + ".jpg";
        faceFiles().put(name, picture);
        worker.put("face_file", name);
        return name;
    }
}
