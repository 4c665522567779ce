// Stand-in for ksoap2-android's PropertyInfo, written for this project: a named value of a SoapObject.
package org.ksoap2.serialization;

public class PropertyInfo {

    String name;
    Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
