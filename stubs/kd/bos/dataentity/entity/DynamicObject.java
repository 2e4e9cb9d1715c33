/*
 * Stand-in for the platform's DynamicObject: one entity row as a map of field values. A nested
 * DynamicObject is a reference to another row, a DynamicObjectCollection an entry collection.
 * Dotted paths read through references ("parentorg.number"), and "x_id" reads and writes the id
 * of reference x.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> getDataStorage() {
        return values;
    }

    /**
     * A property the entity does not define gives null in this stub, whatever its name, while the
     * platform's DynamicObject checks the name against the entity's metadata and throws for one it
     * lacks.
     */
    public Object get(String prop) {
        if (values.containsKey(prop)) {
            return values.get(prop);
        }
        int dot = prop.indexOf('.');
        if (dot > 0) {
            DynamicObject ref = getDynamicObject(prop.substring(0, dot));
            return ref == null ? null : ref.get(prop.substring(dot + 1));
        }
        if (prop.endsWith("_id")) {
            DynamicObject ref = getDynamicObject(prop.substring(0, prop.length() - 3));
            return ref == null ? null : ref.get("id");
        }
        return null;
    }

    public void set(String prop, Object value) {
        if (prop.endsWith("_id") && !values.containsKey(prop)) {
            String refName = prop.substring(0, prop.length() - 3);
            DynamicObject ref = getDynamicObject(refName);
            if (ref == null) {
                ref = new DynamicObject(new DynamicObjectType(refName));
                values.put(refName, ref);
            }
            ref.set("id", value);
            return;
        }
        values.put(prop, value);
    }

    public String getString(String prop) {
        Object value = get(prop);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String prop) {
        Object value = get(prop);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public Date getDate(String prop) {
        return (Date) get(prop);
    }

    public boolean getBoolean(String prop) {
        Object value = get(prop);
        return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value);
    }

    public DynamicObject getDynamicObject(String prop) {
        Object value = get(prop);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object value = get(prop);
        // A property holding no collection gives a new empty collection that this row does not
        // keep, so rows added to it are lost, unlike an entry collection on the platform, which
        // belongs to the row.
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : new DynamicObjectCollection();
    }

    /** A deep copy: references and entry rows are copied too, so a reader can change it freely. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((key, value) -> copy.values.put(key, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
            return rows;
        }
        return value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
