/*
 * Stand-in for the platform's base organizations, kept in the store as "bos_org" rows (id,
 * number, name, parent reference, enable). The platform root org 100000 ships with the host's
 * preset.
 */
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {
    public static final String ORG_ENTITY = "bos_org";

    /** Adds the base orgs, or updates those whose id is stored; a parent id of 0 means none. */
    public static void save(List<OrgParam> orgParams) {
        for (OrgParam param : orgParams) {
            List<DynamicObject> stored = DB.query(ORG_ENTITY, new QFilter[]{new QFilter("id", "=", param.getId())});
            DynamicObject org = stored.isEmpty() ? new DynamicObject(EntityMetadataCache.getDataEntityType(ORG_ENTITY)) : stored.get(0);
            org.set("id", param.getId());
            org.set("number", param.getNumber());
            org.set("name", param.getName());
            org.set("enable", "1");
            if (param.getParentId() != 0L) {
                org.set("parent_id", param.getParentId());
            }
            DB.save(org);
        }
    }

    public static void delete(List<OrgParam> orgParams) {
        List<Long> ids = orgParams.stream().map(OrgParam::getId).collect(Collectors.toList());
        DB.delete(ORG_ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
