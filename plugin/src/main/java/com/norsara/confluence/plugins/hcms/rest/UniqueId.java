/*
 * Holds one id string for JAXB, written as a uniqueId element with an id child; JAXB uses the
 * no-argument constructor when reading one back.
 */
package com.norsara.confluence.plugins.hcms.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The id handed out by GET /book/unique.
 */
@XmlRootElement(name = "uniqueId")
@XmlAccessorType(XmlAccessType.FIELD)
public class UniqueId {
    @XmlElement(name = "id")
    private String id;

    public UniqueId() {
    }

    public UniqueId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
