package com.midevan.commerce.model;

/**
 * The value a line item holds for one product attribute. Field type 1 (photo) is not shown.
 */
public class LineItemAttribute {

	int		fieldType;
	String	name;
	String	stringValue;

	public int getFieldType() { return fieldType; }
	public void setFieldType(int fieldType) { this.fieldType = fieldType; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getStringValue() { return stringValue; }
	public void setStringValue(String stringValue) { this.stringValue = stringValue; }
}
