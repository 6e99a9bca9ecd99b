/*
 * Lists the kinds of value a server field can carry. Each constant's name is the exact text sent
 * in the fieldType attribute.
 */
package com.talnorio.sigmadataentry.comms.rest;

import com.talnorio.sigmadataentry.comms.proxies.ItemProxy;

public enum FieldType {
    STRING("String", 1, String.class),
    DOUBLE("Double", 2, Double.class),
    INTEGER("Integer", 3, Integer.class),
    FLOAT("Float", 4, Float.class),
    BOOLEAN("Boolean", 5, Boolean.class),
    ITEM("Item", 6, ItemProxy.class),
    BASEITEM("BaseItem",7,ItemProxy.class),
    UNKNOWN("Custom",999,Object.class);

    private final int id;
    private final String name;
    private final Class classType;

    FieldType(String name, int id, Class classType) {
        this.id = id;
        this.name = name;
        this.classType = classType;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public Class getClassType() {
        return classType;
    }

    /**
     * The match is exact and case-sensitive, so "string" does not match STRING. Any name with no
     * match, including null, gives UNKNOWN, which Field.fieldFrom stores without conversion.
     */
    public static final FieldType getFieldTypeForName(String fieldName) {
        for(FieldType type : values()) {
            if(type.getName().equals(fieldName)) {
                return type;
            }
        }

        return UNKNOWN;
    }
}
