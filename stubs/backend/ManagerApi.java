/*
 * The stub backend's calls of the attendance manager (see StubServer), act/op on
 * www.server.example/attendance/index.php sent with a manager's key (a "contract" or "subcontract" user):
 * the manager's projects and their remote clock-in switch, a project's ranges ("ranges", the same list the
 * worker's range tab reads) with add_range/del_range, the project's workers with their face pictures,
 * online positions and tracks ("positions"), a clock-in made for a worker and the paged punch records
 * ("attendance_records"). Requests carrying any other key pass on (the worker's calls are AttendApi's).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import backend.StubServer.Request;
import backend.StubServer.Response;

public class ManagerApi
{
    static final String HOST = "www.server.example";
    static final int PAGE_SIZE = 10;

    static void register()
    {
        StubServer.route(HOST + "/attendance/index.php", request -> {
            JSONObject manager = Store.find("users", "key", request.param("key"));
            if (manager == null || !(manager.optString("type").equals("contract") || manager.optString("type").equals("subcontract")))
                return null;
            String call = request.param("act") + "/" + request.param("op");
            if (call.equals("attendance_project/list"))
                return Response.json(new JSONObject().put("data", AttendApi.projects(manager)));
            String projectId = call.equals("attendance_upload/upload") ? request.param("attendance[CompanyID]") : request.param("project_id");
            if (!AttendApi.inProject(manager, projectId))
                return Response.json(new JSONObject().put("data", "").put("error", "不是该项目的管理人员"));
            switch (call)
            {
                case "attendance_upload/set_long_attend":
                {
                    String value = request.param("long_attend");
                    if (!value.equals("0") && !value.equals("1"))
                        return Response.json(new JSONObject().put("data", "设置失败"));
                    Store.find("projects", "id", projectId).put("long_attend", value);
                    return Response.json(new JSONObject().put("data", "设置成功"));
                }
                case "attendance_range/view_range":
                    return Response.json(new JSONObject().put("data", AttendApi.ranges(projectId)));
                case "attendance_range/add_range":
                {
                    String type = request.param("range_type");
                    try
                    {
                        if (type.equals("1"))
                            new JSONObject(request.param("position")).getDouble("radius");
                        else if (!type.equals("2") || new JSONArray(request.param("position")).length() < 3)
                            return Response.json(new JSONObject().put("data", "添加失败"));
                    }
                    catch (Exception e)
                    {
                        return Response.json(new JSONObject().put("data", "添加失败"));
                    }
                    Store.list("ranges").put(new JSONObject().put("id", Store.nextId()).put("project_id", projectId)
                            .put("type", type).put("position", request.param("position")));
                    return Response.json(new JSONObject().put("data", "添加成功"));
                }
                case "attendance_range/del_range":
                {
                    JSONArray ranges = Store.list("ranges");
                    for (int i = 0; i < ranges.length(); i++)
                    {
                        JSONObject range = ranges.getJSONObject(i);
                        if (range.optString("id").equals(request.param("range_id")) && range.optString("project_id").equals(projectId))
                        {
                            ranges.remove(i);
                            return Response.json(new JSONObject().put("data", "删除成功"));
                        }
                    }
                    return Response.json(new JSONObject().put("data", "删除失败"));
                }
                case "attendance_worker/list":
                {
                    JSONArray list = new JSONArray();
                    for (JSONObject worker : workers(projectId))
                    {
                        JSONObject group = Store.find("groups", "id", worker.optString("group_id"));
                        list.put(new JSONObject().put("user_id", worker.getString("id"))
                                .put("user_uuid", worker.optString("user_uuid")).put("real_name", worker.optString("name"))
                                .put("sex", worker.optString("sex")).put("id_card", worker.optString("idcard"))
                                .put("group_name", group == null ? "" : group.optString("name"))
                                .put("tel", worker.optString("phone")).put("work_on_off", todayPunches(worker.getString("id"), projectId)));
                    }
                    return Response.json(new JSONObject().put("data", list));
                }
                case "attendance_worker/getUserFaceList":
                {
                    // The list names workers by user_uuid; each answer carries that same id back.
                    JSONArray asked = new JSONArray(request.param("user_id_list"));
                    JSONArray list = new JSONArray();
                    for (int i = 0; i < asked.length(); i++)
                    {
                        JSONObject worker = Store.find("users", "user_uuid", asked.getJSONObject(i).optString("user_uuid"));
                        if (worker != null && AttendApi.inProject(worker, projectId) && !worker.optString("face_file").isEmpty())
                            list.put(new JSONObject().put("user_id", worker.getString("user_uuid")).put("face_file", worker.getString("face_file")));
                    }
                    return Response.json(new JSONObject().put("data", list));
                }
                case "attendance_worker/get_online_workers":
                {
                    // A worker's latest position of the project within the last 10 minutes.
                    long since = System.currentTimeMillis() / 1000 - 600;
                    JSONArray list = new JSONArray();
                    JSONArray positions = Store.list("positions");
                    for (JSONObject worker : workers(projectId))
                    {
                        JSONObject latest = null;
                        for (int i = 0; i < positions.length(); i++)
                        {
                            JSONObject p = positions.getJSONObject(i);
                            if (p.optString("user_id").equals(worker.getString("id")) && p.optString("project_id").equals(projectId)
                                    && p.optLong("add_dt") >= since)
                                latest = p;
                        }
                        if (latest != null)
                            list.put(new JSONObject().put("user_id", worker.getString("id"))
                                    .put("position", new JSONObject().put("lat", latest.get("lat")).put("lng", latest.get("lng"))));
                    }
                    return Response.json(new JSONObject().put("data", list));
                }
                case "attendance_worker/single":
                    return Response.json(new JSONObject().put("data", new JSONObject().put("path", AttendApi.track(
                            request.param("user_id"), projectId, request.param("begin_time"), request.param("end_time")))));
                case "attendance_upload/upload":
                {
                    // A clock-in the manager makes for one of the project's workers after the face check.
                    JSONObject worker = Store.find("users", "id", request.param("attendance[EmployeeID]"));
                    String workOnOff = request.param("attendance[work_on_off]");
                    if (worker == null || !AttendApi.inProject(worker, projectId) || !(workOnOff.equals("1") || workOnOff.equals("2")))
                        return Response.json(new JSONObject().put("data", "").put("error", "人员或考勤类型不符"));
                    return Response.json(new JSONObject().put("data", AttendApi.record(request, worker, projectId, workOnOff)));
                }
                case "attendance_log/list":
                    return logList(request, projectId);
                default:
                    return null;
            }
        });
    }

    /** The project's punch records, newest first, filtered by ID number, name and time, one page. */
    private static Response logList(Request request, String projectId) throws Exception
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String idCard = request.param("id_card"), realName = request.param("real_name");
        String start = request.param("start_time"), end = request.param("end_time");
        JSONArray records = Store.list("attendance_records");
        JSONArray found = new JSONArray();
        for (int i = records.length() - 1; i >= 0; i--)
        {
            JSONObject r = records.getJSONObject(i);
            if (!r.optString("project_id").equals(projectId))
                continue;
            if (!realName.isEmpty() && !r.optString("real_name").contains(realName))
                continue;
            if (!idCard.isEmpty())
            {
                JSONObject worker = Store.find("users", "id", r.optString("user_id"));
                if (worker == null || !worker.optString("idcard").toLowerCase().contains(idCard.toLowerCase()))
                    continue;
            }
            if (!start.isEmpty() && !end.isEmpty())
            {
                long at = format.parse(r.getString("LogTime")).getTime() / 1000;
                if (at < Long.parseLong(start) || at > Long.parseLong(end))
                    continue;
            }
            found.put(r);
        }
        int totalPage = Math.max(1, (found.length() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.min(Math.max(1, Integer.parseInt(request.param("curpage").isEmpty() ? "1" : request.param("curpage"))), totalPage);
        JSONArray info = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.length(), page * PAGE_SIZE); i++)
        {
            JSONObject r = found.getJSONObject(i);
            info.put(new JSONObject().put("real_name", r.optString("real_name")).put("LogTime", r.optString("LogTime"))
                    .put("DeviceID", r.optString("DeviceID")).put("work_on_off", r.optString("work_on_off"))
                    .put("group_name", r.optString("group_name")).put("position", r.optString("position"))
                    .put("user_id", r.optString("user_id")));
        }
        return Response.json(new JSONObject().put("data", new JSONObject()
                .put("curpage", String.valueOf(page)).put("totalpage", String.valueOf(totalPage)).put("info", info)));
    }

    /** The workers of the project. */
    private static java.util.List<JSONObject> workers(String projectId) throws Exception
    {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        JSONArray users = Store.list("users");
        for (int i = 0; i < users.length(); i++)
        {
            JSONObject user = users.getJSONObject(i);
            if (user.optString("type").equals("worker") && AttendApi.inProject(user, projectId))
                list.add(user);
        }
        return list;
    }

    /** Today's clock-ins of a worker on the project: 0 none, 1 on duty, 2 off duty, 3 both. */
    private static String todayPunches(String userId, String projectId) throws Exception
    {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        int state = 0;
        JSONArray records = Store.list("attendance_records");
        for (int i = 0; i < records.length(); i++)
        {
            JSONObject r = records.getJSONObject(i);
            if (r.optString("user_id").equals(userId) && r.optString("project_id").equals(projectId)
                    && r.optString("LogTime").startsWith(today))
                state |= r.optString("work_on_off").equals("1") ? 1 : r.optString("work_on_off").equals("2") ? 2 : 0;
        }
        return String.valueOf(state);
    }
}
