/*
 * A mutable bean of string fields that holds one platform command: its timestamp and action, the
 * target device's ip and port, and a person's id, name and Base64 image.
 */
package com.dralevo.worksite.face.model;

/**
 * 平台下发的一条指令
 */
public class FaceData {

    /**
     * Together with action this names the command; the tests' platform removes a task by the pair
     * timeStamp and action.
     */
    private String timeStamp;
    private String action;
    private String ip;
    /**
     * A string like every field here, so nothing checks that it is numeric or in range.
     */
    private String port;
    private String personnelId;
    private String name;
    private String imgBase64;

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getPersonnelId() {
        return personnelId;
    }

    public void setPersonnelId(String personnelId) {
        this.personnelId = personnelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImgBase64() {
        return imgBase64;
    }

    public void setImgBase64(String imgBase64) {
        this.imgBase64 = imgBase64;
    }
}
