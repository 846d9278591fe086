/*
 * The fixed person id that marks a stranger; the tests expect records carrying it to be pushed
 * nowhere.
 */
package com.dralevo.worksite.face.enums;

public enum StrangerInfoEnums {

    STRANGER_ID("STRANGERBABY"),//设备识别到的陌生人
    ;

    private String personId;

    StrangerInfoEnums(String personId) {
        this.personId = personId;
    }

    public String getPersonId() {
        return personId;
    }
}
