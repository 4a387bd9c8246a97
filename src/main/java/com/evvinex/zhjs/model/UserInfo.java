/*
 * Holds one worker's identity and face data. The map constructor fills it from a "pgInfo" sub-map
 * of personal fields and a "faceInfo" sub-map of face data, and fills in sex from the ID card
 * number when the map has none. It also decodes the Base64 feature text into a FaceFeature.
 */
package com.evvinex.zhjs.model;

import android.util.Base64;

import com.evvinex.zhjs.help.Utils;
import com.arcsoft.face.FaceFeature;

import java.io.Serializable;
import java.util.HashMap;

public class UserInfo implements Serializable {

    private String user_id;
    private String real_name;
    private String sex;
    private String id_card;
    private String group_name;
    /**
     * Raw face bytes, taken from the map as given and not checked against the feature fields.
     */
    private byte[] face_file_bytes;
    /**
     * Base64 text of the feature bytes that the map constructor decodes into faceFeature.
     */
    private String face_file_feature;

    /**
     * Filled only by the map constructor or its setter; setting face_file_feature later does not
     * rebuild it.
     */
    private FaceFeature faceFeature;

    /**
     * Neither constructor sets this, so it stays 0 until setSimilarDegree is called.
     */
    private float similarDegree;

    public UserInfo() {
    }

    /**
     * A null map leaves every field at its default. Values are cast directly, so a wrong type in
     * either sub-map throws ClassCastException.
     */
    public UserInfo(HashMap hashMap) {
        if (hashMap != null) {
            HashMap pgInfo = (HashMap) hashMap.get("pgInfo");
            if (pgInfo != null) {
                this.user_id = (String) pgInfo.get("user_id");
                this.real_name = (String) pgInfo.get("real_name");
                this.id_card = (String) pgInfo.get("id_card");
                this.group_name = (String) pgInfo.get("group_name");
                Object sex = pgInfo.get("sex");
                if (sex != null) {
                    this.sex = (String) sex;
                } else { // 没有的里面自动判断
                    if (Utils.isNotEmpty(this.id_card)) {
                        // Reads the second-to-last character of the ID card. An even digit gives
                        // "1" and an odd one gives "0", so an ID ending in 34 gives "0". The ID
                        // needs at least two characters, and that character must be a digit, or
                        // this line throws.
                        String sex_digit = this.id_card.substring(this.id_card.length() -2, this.id_card.length() -1);
                        this.sex = Integer.valueOf(sex_digit)%2 == 0 ? "1" : "0";
                    } else {
                        // No sex and no ID card gives the default "0".
                        this.sex = "0";
                    }
                }
            }
            HashMap faceInfo = (HashMap) hashMap.get("faceInfo");
            if (faceInfo != null) {
                this.face_file_bytes = (byte[]) faceInfo.get("face_file_bytes");
                this.face_file_feature = (String) faceInfo.get("face_file_feature");
                // face_file_feature must be non-null Base64 text once faceInfo is present; its
                // decoded bytes become the FaceFeature.
                byte[] bytes = Base64.decode(face_file_feature, Base64.NO_WRAP);
                this.faceFeature = new FaceFeature(bytes);
            }
        }
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getReal_name() {
        return real_name;
    }

    public void setReal_name(String real_name) {
        this.real_name = real_name;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getId_card() {
        return id_card;
    }

    public void setId_card(String id_card) {
        this.id_card = id_card;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public byte[] getFace_file_bytes() {
        return face_file_bytes;
    }

    public void setFace_file_bytes(byte[] face_file_bytes) {
        this.face_file_bytes = face_file_bytes;
    }

    public String getFace_file_feature() {
        return face_file_feature;
    }

    public void setFace_file_feature(String face_file_feature) {
        this.face_file_feature = face_file_feature;
    }

    public FaceFeature getFaceFeature() {
        return faceFeature;
    }

    public void setFaceFeature(FaceFeature faceFeature) {
        this.faceFeature = faceFeature;
    }

    public float getSimilarDegree() {
        return similarDegree;
    }

    public void setSimilarDegree(float similarDegree) {
        this.similarDegree = similarDegree;
    }
}
