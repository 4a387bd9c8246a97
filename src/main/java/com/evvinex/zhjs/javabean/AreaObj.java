package com.evvinex.zhjs.javabean;

import org.json.JSONObject;

/** One entry of a pick list: a region from area_list, a work type, or a fixed choice (name only, no id). */
public class AreaObj
{
    private String area_id;
    private String area_name;

    /**
     * area_id stays null for a fixed choice.
     */
    public AreaObj(String area_name)
    {
        this.area_name = area_name;
    }

    public AreaObj(String area_id, String area_name)
    {
        this.area_id = area_id;
        this.area_name = area_name;
    }

    /** An element of datas.area_list. */
    public AreaObj(JSONObject json)
    {
        // optString gives an empty string, not null, for a missing key.
        this(json.optString("area_id"), json.optString("area_name"));
    }

    public String getArea_id() { return area_id; }
    public String getArea_name() { return area_name; }
}
