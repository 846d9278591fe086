/*
 * A plain bean for a person sent to a device; the all-arguments constructor takes name, id-card
 * number and id, in that order.
 */
package com.dralevo.worksite.face.model;

/**
 * 下发到人脸识别设备的人员
 */
public class Person {

    private String name;
    private String idcardNum;
    private String id;

    /**
     * The no-argument constructor lets JSON libraries build it and fill it through the setters.
     */
    public Person() {
    }

    public Person(String name, String idcardNum, String id) {
        this.name = name;
        this.idcardNum = idcardNum;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdcardNum() {
        return idcardNum;
    }

    public void setIdcardNum(String idcardNum) {
        this.idcardNum = idcardNum;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
