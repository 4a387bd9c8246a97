/*
 * The stub backend's second labour portal ("dyg"): departments, clock-in ranges, face clock-ins and tracks on
 * the hosts the dyg screens name (attend.example, api.example, dyg.example, api.attendance.example,
 * track-service.example). Every call is keyed by the portal's token (the user's "key"). The store holds
 * dyg_users, dyg_companies, dyg_departments, dyg_ranges, dyg_clockins and dyg_tracks: what the manager sets
 * is what the worker reads, and each clock-in adds a point to the worker's track.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import backend.StubServer.Request;
import backend.StubServer.Response;

public class DygApi
{
    static final int PAGE_SIZE = 5;

    interface Handler
    {
        JSONObject handle(Request request, JSONObject user) throws Exception;
    }

    static void register()
    {
        route(new String[]{"attend.example", "api.example"}, "/mobile_attend/showRange", (request, user) -> {
            JSONObject range = Store.find("dyg_ranges", "department_id", request.param("department_id"));
            if (range == null)
                return fail("400", "该部门未设置打卡范围");
            return ok(new JSONObject(range.toString()));
        });
        route(new String[]{"attend.example"}, "/mobile_attend/setRange", (request, user) -> {
            if (!isManager(user))
                return fail("403", "没有权限");
            String department = request.param("department_id");
            String type = request.param("type");
            if (department(user, department) == null)
                return fail("400", "部门不存在");
            if (Store.find("dyg_ranges", "department_id", department) != null)
                return fail("400", "该部门已设置打卡范围");
            if (!type.equals("1") && !type.equals("2"))
                return fail("400", "范围类型错误");
            Object position = type.equals("1") ? new JSONObject(request.param("position")) : new JSONArray(request.param("position"));
            Store.list("dyg_ranges").put(new JSONObject().put("id", Store.nextId()).put("department_id", department)
                    .put("type", type).put("position", position.toString()));
            return ok(null);
        });
        route(new String[]{"attend.example"}, "/mobile_attend/delRange", (request, user) -> {
            if (!isManager(user))
                return fail("403", "没有权限");
            JSONArray ranges = Store.list("dyg_ranges");
            for (int i = 0; i < ranges.length(); i++)
            {
                JSONObject range = ranges.getJSONObject(i);
                if (range.optString("id").equals(request.param("id")) && department(user, range.optString("department_id")) != null)
                {
                    ranges.remove(i);
                    return ok(null);
                }
            }
            return fail("400", "范围不存在");
        });
        route(new String[]{"api.example"}, "/mobile_attend/getUserFaceFile", (request, user) -> {
            if (user.optString("face_file").isEmpty())
                return fail("400", "未上传人脸照片");
            return ok(new JSONObject().put("real_name", user.optString("real_name")).put("face_file", user.optString("face_file")));
        });
        route(new String[]{"api.example"}, "/mobile_attend/upload_attend", (request, user) -> {
            String lat = request.param("lat"), lng = request.param("lng");
            String face = request.param("face_file_list[face_file]");
            if (lat.isEmpty() || lng.isEmpty() || face.isEmpty())
                return fail("400", "考勤信息不完整");
            Double.parseDouble(lat);
            Double.parseDouble(lng);
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            Store.list("dyg_clockins").put(new JSONObject().put("id", Store.nextId()).put("user_id", user.optString("user_id"))
                    .put("department_id", user.optString("department_id")).put("lat", lat).put("lng", lng)
                    .put("similar_degree", request.param("face_file_list[similar_degree]")).put("face_file", face).put("created_at", now));
            Store.list("dyg_tracks").put(new JSONObject().put("user_id", user.optString("user_id")).put("lat", lat).put("lng", lng)
                    .put("created_at", now));
            return ok(null);
        });
        route(new String[]{"api.attendance.example", "track-service.example"}, "/mobile_attend/track", (request, user) -> {
            String userId = user.optString("user_id");
            if (!request.param("u_id").isEmpty() && !request.param("u_id").equals(userId))
            {
                JSONObject other = Store.find("dyg_users", "user_id", request.param("u_id"));
                if (!isManager(user) || other == null || !other.optString("company_id").equals(user.optString("company_id")))
                    return fail("403", "没有权限");
                userId = other.optString("user_id");
            }
            String begin = request.param("beging_time"), end = request.param("end_time");
            JSONArray points = new JSONArray();
            JSONArray tracks = Store.list("dyg_tracks");
            for (int i = 0; i < tracks.length(); i++)
            {
                JSONObject point = tracks.getJSONObject(i);
                String at = point.optString("created_at");
                if (point.optString("user_id").equals(userId) && at.compareTo(begin) >= 0 && at.compareTo(end) <= 0)
                    points.put(new JSONObject().put("lat", point.optString("lat")).put("lng", point.optString("lng")).put("created_at", at));
            }
            return ok(points);
        });
        route(new String[]{"api.example"}, "/mobile_attend/companyDepartmentList", (request, user) -> {
            JSONObject company = Store.find("dyg_companies", "company_id", user.optString("company_id"));
            JSONArray list = new JSONArray();
            for (JSONObject department : departments(user))
                list.put(new JSONObject(department.toString()).put("company_name", company == null ? "" : company.optString("company_name")));
            return ok(list);
        });
        route(new String[]{"dyg.example"}, "/company/departments", (request, user) -> {
            if (!isManager(user))
                return fail("403", "没有权限");
            JSONArray list = new JSONArray();
            for (JSONObject department : departments(user))
                list.put(new JSONObject(department.toString()));
            return ok(list);
        });
        route(new String[]{"dyg.example"}, "/mobile_attend/switch_mobile_attend", (request, user) -> {
            if (!isManager(user))
                return fail("403", "没有权限");
            String type = request.param("type");
            JSONObject department = department(user, request.param("department_id"));
            if (department == null)
                return fail("400", "部门不存在");
            if (!type.equals("0") && !type.equals("1"))
                return fail("400", "参数错误");
            department.put("is_mobile_attend", type);
            return ok(null).put("msg", type.equals("1") ? "已开启远程打卡" : "已关闭远程打卡");
        });
        route(new String[]{"api.example"}, "/company/users", (request, user) -> {
            if (!isManager(user))
                return fail("403", "没有权限");
            JSONArray all = new JSONArray();
            JSONArray users = Store.list("dyg_users");
            for (int i = 0; i < users.length(); i++)
            {
                JSONObject one = users.getJSONObject(i);
                if (!one.optString("company_id").equals(user.optString("company_id")))
                    continue;
                JSONObject department = Store.find("dyg_departments", "department_id", one.optString("department_id"));
                all.put(new JSONObject().put("user_id", one.optString("user_id")).put("real_name", one.optString("real_name"))
                        .put("sex", one.optString("sex")).put("phone", one.optString("phone"))
                        .put("department_name", department == null ? "" : department.optString("department_name")));
            }
            int countPage = Math.max(1, (all.length() + PAGE_SIZE - 1) / PAGE_SIZE);
            int page = request.param("page").isEmpty() ? 1 : Integer.parseInt(request.param("page"));
            JSONArray data = new JSONArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.length(), page * PAGE_SIZE); i++)
                data.put(all.get(i));
            return ok(data).put("countPage", String.valueOf(countPage)).put("currentPage", String.valueOf(page));
        });
    }

    private static void route(String[] hosts, String path, Handler handler)
    {
        for (String host : hosts)
            StubServer.route(host + path, request -> {
                JSONObject user = Store.find("dyg_users", "key", request.param("token"));
                if (user == null || request.param("token").isEmpty())
                    return Response.json(fail("401", "登录已失效，请重新登录"));
                return Response.json(handler.handle(request, user));
            });
    }

    private static boolean isManager(JSONObject user)
    {
        return user.optString("role").equals("manager");
    }

    private static java.util.List<JSONObject> departments(JSONObject user) throws Exception
    {
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        JSONArray all = Store.list("dyg_departments");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).optString("company_id").equals(user.optString("company_id")))
                found.add(all.getJSONObject(i));
        return found;
    }

    /** The user's company's department with that id, or null. */
    private static JSONObject department(JSONObject user, String id) throws Exception
    {
        for (JSONObject department : departments(user))
            if (department.optString("department_id").equals(id))
                return department;
        return null;
    }

    private static JSONObject ok(Object data) throws Exception
    {
        JSONObject reply = new JSONObject().put("status", "200").put("msg", "成功");
        return data == null ? reply : reply.put("data", data);
    }

    private static JSONObject fail(String status, String msg) throws Exception
    {
        return new JSONObject().put("status", status).put("msg", msg);
    }
}
