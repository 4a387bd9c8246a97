package com.evvinex.zhjs.javabean;

/**
 * One attendance range of a project as attendance_range view_range gives it: its id, its shape type
 * (1 circle, 2 polygon) and its position text (a {lat,lng,radius} object or a [{lat,lng}] array).
 */
public class PositionObj {
    private String id;
    private int type;
    /**
     * Kept as raw JSON text, and the caller parses it according to type.
     */
    private String position;

    public PositionObj(String id, int type, String position) {
        this.id = id;
        this.type = type;
        this.position = position;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getPosition() {
        return position;
    }
}
