/*
 * Holds one punch record as plain strings. Name, date, device, work state and work group are
 * public fields, while the punch position and user ID are private and read through getters. Values
 * are stored exactly as given, with no parsing or checks.
 */
package com.evvinex.zhjs.adapter;

/**
 * One punch record of the manager's location tab (attendance_log list), as PunchMsgAdapter shows it.
 */
public class PunchInfoData {
    public String name, date, device, WorkState, WorkGroup;
    private String punchPosition, userID;

    public PunchInfoData(String name, String date, String device, String WorkState, String WorkGroup, String punchPosition, String userID) {
        this.name = name;
        this.date = date;
        this.device = device;
        this.WorkState = WorkState;
        this.WorkGroup = WorkGroup;
        this.punchPosition = punchPosition;
        this.userID = userID;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getPunchPosition() {
        return punchPosition;
    }

    public String getUserID() {
        return userID;
    }
}
