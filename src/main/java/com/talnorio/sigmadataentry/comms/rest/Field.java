/*
 * Holds one typed value decoded from a server field attribute. fieldFrom resolves the type name
 * through FieldType and converts the text to match. The typed accessors below cast the stored
 * value, so calling the wrong one throws ClassCastException.
 */
package com.talnorio.sigmadataentry.comms.rest;

public class Field<T> {
    public FieldType fieldType;

    private T field;

    public Field() {

    }

    public Field(T field) {
        this.field = field;
    }

    public FieldType getType() {
        return fieldType;
    }

    public T getField() {
        return field;
    }

    public void setField(T o) {
        this.field = o;
    }

    public double doubleValue() {
        return ((Double)field);
    }

    public int intValue() {
        return ((Integer)field);
    }

    public String stringValue() {
        return ((String)field);
    }

    public boolean booleanValue() {
        return ((Boolean)field);
    }

    public float floatValue() {
        return ((Float)field);
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public static final Field fieldFrom(Object data, String typeName) {
        Field f = new Field();
        f.setFieldType(FieldType.getFieldTypeForName(typeName));
        // Parses the text for the four numeric and boolean types and keeps it as text for STRING.
        // Any other type, including unrecognised names, keeps data unchanged. For example, ("2.5",
        // "Double") stores 2.5, while ("abc", "Integer") throws NumberFormatException.
        f.setField(f!=null ?
                           (f.getType().equals(FieldType.STRING) ? data.toString() :
                            f.getType().equals(FieldType.DOUBLE) ? Double.parseDouble(data.toString()) :
                            f.getType().equals(FieldType.FLOAT) ? Float.parseFloat(data.toString()) :
                            f.getType().equals(FieldType.INTEGER) ? Integer.parseInt(data.toString()) :
                            f.getType().equals(FieldType.BOOLEAN) ? Boolean.parseBoolean(data.toString()) : data)
                              : null);
        return f;
    }
}
