/*
 * Stand-in for the platform's metadata service.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class MetadataServiceHelper {
    public static DynamicObjectType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }
}
