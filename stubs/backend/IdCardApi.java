/*
 * The stub backend's ID-card registration calls (see StubServer): regions from the store's "areas", the ID
 * check and worker registration by a contract (act=contract_new_info) or subcontract (subcontract_new_info)
 * manager's key, the work types in "skills", and a worker's employment details. A registered worker is a
 * "users" entry (type worker) in the group and its project, which the manager's worker list reads.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

import backend.StubServer.Request;
import backend.StubServer.Response;

public class IdCardApi
{
    static final String HOST = "www.server.example";

    static void register()
    {
        // "/mobile/index.php" is UpdateApi's key; this prefix matches the same path.
        StubServer.route(HOST + "/mobile/index", request -> {
            String act = request.param("act"), op = request.param("op");
            if (act.equals("area") && op.equals("area_list"))
                return areaList(request.param("area_id"));
            String type = act.equals("contract_new_info") ? "contract" : act.equals("subcontract_new_info") ? "subcontract" : null;
            if (type == null)
                return null;
            JSONObject manager = Store.find("users", "key", request.param("key"));
            if (manager == null || !manager.optString("type").equals(type))
                return error(401, "登录已失效，请重新登录");
            JSONObject group = Store.find("groups", "id", request.param("group_id"));
            if (group == null || !has(manager.optJSONArray("project_ids"), group.optString("project_id")))
                return error(400, "班组不存在或不属于当前项目");
            switch (op)
            {
                case "verify_idcard": return verify(request, group);
                case "worker_info_add": return addWorker(request, manager, group);
                case "getskill": return skills(request.param("parent_id"));
                case "group_user_add": return employ(request, group);
                default: return null;
            }
        });
    }

    private static Response areaList(String parent) throws Exception
    {
        JSONArray list = new JSONArray();
        JSONArray areas = Store.list("areas");
        for (int i = 0; i < areas.length(); i++)
        {
            JSONObject area = areas.getJSONObject(i);
            if (area.optString("parent").equals(parent.isEmpty() ? "0" : parent))
                list.put(new JSONObject().put("area_id", area.optString("id")).put("area_name", area.optString("name")));
        }
        return ok(list.length() > 0 ? new JSONObject().put("area_list", list) : new JSONObject());
    }

    /** The worker with this ID number already in the group's project, or null. */
    private static JSONObject registered(String idCard, JSONObject group) throws Exception
    {
        JSONObject user = Store.find("users", "idcard", idCard);
        return user != null && has(user.optJSONArray("project_ids"), group.optString("project_id")) ? user : null;
    }

    private static Response verify(Request request, JSONObject group) throws Exception
    {
        String idCard = request.param("id_card");
        JSONObject user = registered(idCard, group);
        if (user != null)
            return error(400, user.optString("name") + "已在" + projectName(group) + "中登记");
        // The first two digits of the ID number are the province: its area is NN0000.
        return ok(new JSONObject().put("area_id", idCard.length() >= 2 ? idCard.substring(0, 2) + "0000" : ""));
    }

    private static Response addWorker(Request request, JSONObject manager, JSONObject group) throws Exception
    {
        String idCard = request.param("id_card");
        if (registered(idCard, group) != null)
            return error(400, "注册人员已存在该项目中");
        if (request.param("real_name").isEmpty() || idCard.length() != 18 || request.param("tel").isEmpty())
            return error(400, "姓名、身份证号或手机号码不全");
        JSONObject user = Store.find("users", "idcard", idCard);
        if (user == null)
        {
            String id = Store.nextId();
            user = new JSONObject().put("id", id).put("user_uuid", "u-" + id).put("type", "worker")
                    .put("key", "wk-key-" + id).put("project_ids", new JSONArray()).put("face_file", "");
            Store.list("users").put(user);
        }
        // The 17th digit is odd for a man: sex "1", else "2".
        user.put("name", request.param("real_name")).put("idcard", idCard)
                .put("sex", (idCard.charAt(16) - '0') % 2 == 1 ? "1" : "2")
                .put("phone", request.param("tel")).put("email", request.param("admin_email"))
                .put("address", request.param("address")).put("cert_org", request.param("sfz_qfjg"))
                .put("nation", request.param("id_nation")).put("education", request.param("education"))
                .put("political", request.param("political")).put("province", request.param("province"))
                .put("city", request.param("city")).put("county", request.param("county"))
                .put("idcard_photo", request.param("photo")).put("group_id", group.optString("id"));
        user.getJSONArray("project_ids").put(group.optString("project_id"));
        return Response.json(new JSONObject().put("code", 200).put("key", manager.optString("key"))
                .put("group_id", group.optString("id")).put("user_id", user.optString("id")));
    }

    private static Response skills(String parent) throws Exception
    {
        JSONArray list = new JSONArray();
        JSONArray skills = Store.list("skills");
        for (int i = 0; i < skills.length(); i++)
        {
            JSONObject skill = skills.getJSONObject(i);
            if (skill.optString("parent").equals(parent.isEmpty() ? "0" : parent))
                list.put(new JSONObject().put("id", skill.optString("id")).put("name", skill.optString("name")));
        }
        return ok(list.length() > 0 ? new JSONObject().put("list", list) : new JSONObject());
    }

    /** Stores the worker's employment details (every form field) on the worker. */
    private static Response employ(Request request, JSONObject group) throws Exception
    {
        JSONObject user = Store.find("users", "id", request.param("user_id"));
        if (user == null || !user.optString("group_id").equals(group.optString("id")))
            return error(400, "该人员不在此班组");
        if (request.param("position_id").isEmpty() || request.param("skill_type").isEmpty() || request.param("wage_standard").isEmpty())
            return error(400, "职位、工种或工资标准未填写");
        JSONObject employment = new JSONObject();
        for (Iterator<String> names = request.params.keySet().iterator(); names.hasNext(); )
        {
            String name = names.next();
            if (!name.equals("act") && !name.equals("op") && !name.equals("key") && !name.equals("user_id"))
                employment.put(name, request.param(name));
        }
        user.put("employment", employment);
        return ok(new JSONObject());
    }

    private static String projectName(JSONObject group) throws Exception
    {
        JSONObject project = Store.find("projects", "id", group.optString("project_id"));
        return project != null ? project.optString("name") : "该项目";
    }

    private static boolean has(JSONArray list, String value)
    {
        for (int i = 0; list != null && i < list.length(); i++)
            if (list.optString(i).equals(value))
                return true;
        return false;
    }

    /** An empty result (no areas, no work types, nothing to report) is sent as PHP encodes an empty array: "datas":[]. */
    private static Response ok(JSONObject datas) throws Exception
    {
        return Response.json(new JSONObject().put("code", 200).put("datas", datas.length() > 0 ? datas : new JSONArray()));
    }

    private static Response error(int code, String message) throws Exception
    {
        return Response.json(new JSONObject().put("code", code).put("datas", new JSONObject().put("error", message)));
    }
}
