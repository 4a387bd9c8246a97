/*
 * The stub backend's worker attendance calls (see StubServer), act/op on www.server.example/attendance/index.php
 * with type=worker: who a key belongs to, the worker's projects, a project's ranges ("ranges"), clock-ins
 * ("attendance_records"), on-duty positions and the track read back from them ("positions"). The face
 * pictures that face_file names are served by FaceApi from "face_files".
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import backend.StubServer.Request;
import backend.StubServer.Response;

public class AttendApi
{
    static final String HOST = "www.server.example";

    static void register()
    {
        StubServer.route(HOST + "/attendance/", request -> {
            if (!request.param("type").equals("worker"))
                return null;
            String call = request.param("act") + "/" + request.param("op");
            switch (call)
            {
                case "attendance_login/get_info_from_key":
                case "attendance_project/list":
                case "attendance_range/view_range":
                case "attendance_upload/upload":
                case "attendance_worker/upload_position":
                case "attendance_worker/single":
                    break;
                default:
                    return null;
            }
            JSONObject worker = Store.find("users", "key", request.param("key"));
            if (worker == null || !worker.optString("type").equals("worker"))
                return fail("key 无效");
            switch (call)
            {
                case "attendance_login/get_info_from_key":
                    return Response.json(new JSONObject().put("data", new JSONObject()
                            .put("id", worker.getString("id"))
                            .put("name", worker.optString("name"))
                            .put("face_file", worker.optString("face_file"))));
                case "attendance_project/list":
                    return Response.json(new JSONObject().put("data", projects(worker)));
                case "attendance_range/view_range":
                {
                    String projectId = request.param("project_id");
                    if (!inProject(worker, projectId))
                        return fail("不是该项目的工人");
                    return Response.json(new JSONObject().put("data", ranges(projectId)));
                }
                case "attendance_upload/upload":
                    return upload(request, worker);
                case "attendance_worker/upload_position":
                {
                    String projectId = request.param("project_id");
                    if (!inProject(worker, projectId))
                        return fail("不是该项目的工人");
                    String id = Store.nextId();
                    Store.list("positions").put(new JSONObject().put("id", id)
                            .put("user_id", worker.getString("id")).put("project_id", projectId)
                            .put("lat", request.param("lat")).put("lng", request.param("lng"))
                            .put("add_dt", String.valueOf(System.currentTimeMillis() / 1000)));
                    return Response.json(new JSONObject().put("data", id));
                }
                default: // attendance_worker/single
                {
                    String projectId = request.param("project_id");
                    if (!inProject(worker, projectId))
                        return fail("不是该项目的工人");
                    return Response.json(new JSONObject().put("data", new JSONObject().put("path",
                            track(worker.getString("id"), projectId, request.param("begin_time"), request.param("end_time")))));
                }
            }
        });
    }

    /** A clock-in: the worker's own id, one of the worker's projects, on (1) or off (2) duty. */
    private static Response upload(Request request, JSONObject worker) throws Exception
    {
        String projectId = request.param("attendance[CompanyID]");
        String workOnOff = request.param("attendance[work_on_off]");
        if (!request.param("attendance[EmployeeID]").equals(worker.getString("id")))
            return fail("人员不符");
        if (!inProject(worker, projectId))
            return fail("不是该项目的工人");
        if (!workOnOff.equals("1") && !workOnOff.equals("2"))
            return fail("考勤类型错误");
        return Response.json(new JSONObject().put("data", record(request, worker, projectId, workOnOff)));
    }

    /** The user's projects with their remote clock-in switch. */
    static JSONArray projects(JSONObject user) throws Exception
    {
        JSONArray list = new JSONArray();
        JSONArray ids = user.optJSONArray("project_ids");
        for (int i = 0; ids != null && i < ids.length(); i++)
        {
            JSONObject project = Store.find("projects", "id", ids.getString(i));
            if (project != null)
                list.put(new JSONObject().put("project_id", project.getString("id"))
                        .put("project_name", project.optString("name"))
                        .put("long_attend", project.optString("long_attend", "0")));
        }
        return list;
    }

    /** The project's ranges: type 1 a circle, 2 a polygon, with their position text. */
    static JSONArray ranges(String projectId) throws Exception
    {
        JSONArray list = new JSONArray();
        JSONArray ranges = Store.list("ranges");
        for (int i = 0; i < ranges.length(); i++)
        {
            JSONObject range = ranges.getJSONObject(i);
            if (range.optString("project_id").equals(projectId))
                list.put(new JSONObject().put("id", range.optString("id"))
                        .put("type", range.optString("type"))
                        .put("position", range.get("position").toString()));
        }
        return list;
    }

    /** The positions a worker uploaded on the project between begin and end (seconds). */
    static JSONArray track(String userId, String projectId, String begin, String end) throws Exception
    {
        JSONArray path = new JSONArray();
        JSONArray positions = Store.list("positions");
        for (int i = 0; i < positions.length(); i++)
        {
            JSONObject p = positions.getJSONObject(i);
            long at = p.optLong("add_dt");
            if (p.optString("user_id").equals(userId) && p.optString("project_id").equals(projectId)
                    && at >= Long.parseLong(begin) && at <= Long.parseLong(end))
                path.put(new JSONObject().put("lat", p.get("lat")).put("lng", p.get("lng")).put("add_dt", p.getString("add_dt")));
        }
        return path;
    }

    /** Stores a clock-in of the worker with what the upload sent; returns its id. */
    static String record(Request request, JSONObject worker, String projectId, String workOnOff) throws Exception
    {
        JSONObject group = Store.find("groups", "id", worker.optString("group_id"));
        String id = Store.nextId();
        Store.list("attendance_records").put(new JSONObject().put("id", id)
                .put("user_id", worker.getString("id")).put("real_name", worker.optString("name"))
                .put("project_id", projectId).put("group_name", group == null ? "" : group.optString("name"))
                .put("DeviceID", request.param("attendance[DeviceID]")).put("work_on_off", workOnOff)
                .put("position", request.param("attendance[position]"))
                .put("similar_degree", request.param("face_file_list[similar_degree]"))
                .put("face_file", request.param("face_file_list[face_file]"))
                .put("LogTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        return id;
    }

    static boolean inProject(JSONObject worker, String projectId)
    {
        JSONArray ids = worker.optJSONArray("project_ids");
        for (int i = 0; ids != null && i < ids.length(); i++)
            if (ids.optString(i).equals(projectId))
                return true;
        return false;
    }

    private static Response fail(String error) throws Exception
    {
        return Response.json(new JSONObject().put("data", "").put("error", error));
    }
}
