/*
 * Two fixed string fragments, a scheme prefix and a colon, read through getValue.
 */
package com.dralevo.worksite.face.enums;

public enum CommonConstantEnmus {

    HTTP_PREFIX("http://"),
    COLON(":"),
    ;

    private String value;

    CommonConstantEnmus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
