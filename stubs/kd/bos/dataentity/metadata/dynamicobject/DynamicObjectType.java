/*
 * Stand-in for the platform's entity type: an entity's name and its table name (alias).
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The entity's table: "t_" before the entity name. */
    public String getAlias() {
        return "t_" + name;
    }
}
