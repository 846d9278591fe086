/*
 * Builds the service's replies through four factories: code and msg for the platform and the
 * controller, or result, success and msg for device callbacks, with null fields left out of the
 * JSON.
 */
package com.dralevo.worksite.face.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * 返回结果实体类:本服务与平台用code/msg,回复设备的回调用设备的result/success
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResponseVo extends ResponseInfo {
    private static final String SUCCESS_CODE = "0";
    private static final String ERROR_CODE = "1";

    private String code;

    public ResponseVo() {
    }

    /**
     * Used only by the factories; the parts a reply does not use stay null and NON_NULL drops
     * them, e.g. getSuccResult serializes to just code 0 and msg success.
     */
    private ResponseVo(String code, String msg, Integer result, Boolean success) {
        this.code = code;
        setMsg(msg);
        setResult(result);
        setSuccess(success);
    }

    public static ResponseVo getSuccResult() {
        return new ResponseVo(SUCCESS_CODE, "success", null, null);
    }

    public static ResponseVo getErrorResult() {
        return new ResponseVo(ERROR_CODE, "error", null, null);
    }

    public static ResponseVo getFaceRollBackSucessResult() {
        return new ResponseVo(null, "success", 1, true);
    }

    public static ResponseVo getFaceRollBackErrorResult() {
        return new ResponseVo(null, "error", 0, false);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
