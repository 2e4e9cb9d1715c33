/*
 * Stand-in for the platform's metadata cache: every entity name has a type.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    public static DynamicObjectType getDataEntityType(String entityName) {
        return new DynamicObjectType(entityName);
    }
}
