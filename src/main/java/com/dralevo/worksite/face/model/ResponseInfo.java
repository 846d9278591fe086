/*
 * Holds a face device's reply: result and success are boxed, so a field missing from the reply
 * stays null, beside data and msg.
 */
package com.dralevo.worksite.face.model;

/**
 * 人脸识别设备的返回结果
 */
public class ResponseInfo {

    private String data;
    /**
     * The tests' device answers 1 together with success true, and 0 together with success false.
     */
    private Integer result;
    private Boolean success;
    private String msg;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Integer getResult() {
        return result;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
