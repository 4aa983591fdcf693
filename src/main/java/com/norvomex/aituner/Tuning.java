package com.norvomex.aituner;

import org.simpleframework.xml.Attribute;

/**
 * XML element with name and value attributes. The value holds the strings' notes separated by
 * single spaces, for example "E2 A2 D3 G3 B3 E4".
 */
class Tuning {

    private String  name;

    private String  value;

    @Attribute(name = "name")
    public String getName() {
        return name;
    }

    @Attribute(name = "name")
    public void setName(String name) {
        this.name = name;
    }

    @Attribute(name = "value")
    public String getValue() {
        return value;
    }

    @Attribute(name = "value")
    public void setValue(String value) {
        this.value = value;
    }
}
