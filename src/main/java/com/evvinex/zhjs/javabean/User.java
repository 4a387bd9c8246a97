/*
 * A holder with one getter and setter per field and no logic. It implements Serializable so the
 * whole object, photo text included, can be passed between screens as one value. Every field is
 * null, or 0 for similarDegree, until its setter runs.
 */
package com.evvinex.zhjs.javabean;

import java.io.Serializable;

/** A person to clock in (extra "clock_person"): who it is, and what the face check found. */
public class User implements Serializable
{
    private String user_id;
    private String face_id;
    private String user_name;
    private String sex;
    private String idCard;
    private String group_name;
    private String phone;
    private String work_on_off;
    private String face_url;
    private String isOnLine;
    /**
     * Latitude and longitude are kept as text, so a caller must parse them before any distance or
     * range check.
     */
    private String lat;
    private String lng;
    /**
     * The face picture travels as Base64 text inside this object, so serializing a User carries
     * the whole picture along with it.
     */
    private String face_base64;
    /**
     * The face check's score. It stays 0 until setSimilarDegree runs, so a 0 can also mean that no
     * check was done.
     */
    private float similarDegree;

    public String getUser_id() { return user_id; }
    public void setUser_id(String user_id) { this.user_id = user_id; }
    public String getFace_id() { return face_id; }
    public void setFace_id(String face_id) { this.face_id = face_id; }
    public String getUser_name() { return user_name; }
    public void setUser_name(String user_name) { this.user_name = user_name; }
    public String getSex() { return sex; }
    public void setSex(String sex) { this.sex = sex; }
    public String getIdCard() { return idCard; }
    public void setIdCard(String idCard) { this.idCard = idCard; }
    public String getGroup_name() { return group_name; }
    public void setGroup_name(String group_name) { this.group_name = group_name; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getWork_on_off() { return work_on_off; }
    public void setWork_on_off(String work_on_off) { this.work_on_off = work_on_off; }
    public String getFace_url() { return face_url; }
    public void setFace_url(String face_url) { this.face_url = face_url; }
    public String getIsOnLine() { return isOnLine; }
    public void setIsOnLine(String isOnLine) { this.isOnLine = isOnLine; }
    public String getLat() { return lat; }
    public void setLat(String lat) { this.lat = lat; }
    public String getLng() { return lng; }
    public void setLng(String lng) { this.lng = lng; }
    public String getFace_base64() { return face_base64; }
    public void setFace_base64(String face_base64) { this.face_base64 = face_base64; }
    public float getSimilarDegree() { return similarDegree; }
    public void setSimilarDegree(float similarDegree) { this.similarDegree = similarDegree; }
}
