/*
 * Stand-in for the org-change service (homs): keeps the admin org change records as
 * "homs_orgchgrecord" rows in the store, each with its "orgchgentry" entry.
 */
package kd.hr.homs.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class HOMSAdminChgDetailService {
    private static final String RECORD_ENTITY = "homs_orgchgrecord";

    public Map<String, Object> saveAdminChgDetail(List<Map<String, Object>> details) {
        for (Map<String, Object> detail : details) {
            DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(RECORD_ENTITY));
            DynamicObjectCollection entries = new DynamicObjectCollection();
            detail.forEach((key, value) -> {
                if (value instanceof Map) {
                    DynamicObject entry = new DynamicObject(EntityMetadataCache.getDataEntityType(key));
                    ((Map<String, Object>) value).forEach(entry::set);
                    entries.add(entry);
                    record.set(key, entries);
                } else {
                    record.set(key, value);
                }
            });
            record.set("adminorg_id", detail.get("adminorg"));
            DB.save(record);
        }
        return result(details.size());
    }

    public Map<String, Object> deleteAdminChgByInitBatch(Long initBatch) {
        return result(DB.delete(RECORD_ENTITY, new QFilter[]{new QFilter("initbatch", "=", initBatch)}));
    }

    private static Map<String, Object> result(int count) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("count", count);
        return result;
    }
}
