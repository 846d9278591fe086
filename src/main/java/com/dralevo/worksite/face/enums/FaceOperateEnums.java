/*
 * Holds three operation codes as hex-style strings, read through getValue; nothing here parses
 * them.
 */
package com.dralevo.worksite.face.enums;

public enum FaceOperateEnums {

    FACE_ENTRY("0x0001"),//录入人员
    LOWER_EQUIPMENT("0x0002"),//下发设备
    REMOVE_PERSON("0x0003"),//删除人员
    ;

    private String value;

    FaceOperateEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
