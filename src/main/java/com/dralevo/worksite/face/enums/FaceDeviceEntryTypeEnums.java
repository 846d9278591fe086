/*
 * Maps numeric device entry outcomes to a display message and a string code. The static lookups
 * scan every constant and compare by value, returning an empty string for null or unmatched input;
 * CallBackServiceImpl compares the codes with an incoming type string.
 */
package com.dralevo.worksite.face.enums;

public enum FaceDeviceEntryTypeEnums {

    FACE_RECOGNITION_ENTRY(0,"刷脸成功","face_0"),
    CARD_ENTRY(1,"刷卡成功","card_1"),
    FACE_RECOGNITION_FAIL_ENTRY(2,"刷脸失败","face_2"),
    ;
    /**
     * The setters below change these fields on the shared enum constant, so every caller sees the
     * change, including the static lookups.
     */
    private Integer value;
    private String msg;
    private String code;

    FaceDeviceEntryTypeEnums(Integer value, String msg,String code) {
        this.value = value;
        this.msg = msg;
        this.code = code;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public static String getMsg(Integer value)
    {
        if (value == null)
        {
            return "";
        }
        FaceDeviceEntryTypeEnums[] values = values();
        for (FaceDeviceEntryTypeEnums enmus : values)
        {
            if (enmus.getValue().equals(value))
            {
                return enmus.getMsg();
            }
        }
        return "";
    }

    /**
     * For example getCode(1) matches CARD_ENTRY and returns "card_1", while getCode(7) falls
     * through the loop and returns an empty string.
     */
    public static String getCode(Integer value)
    {
        if (value == null)
        {
            return "";
        }
        FaceDeviceEntryTypeEnums[] values = values();
        for (FaceDeviceEntryTypeEnums enmus : values)
        {
            if (enmus.getValue().equals(value))
            {
                return enmus.getCode();
            }
        }
        return "";
    }
}
