/*
 * Stand-in for the HR base platform's data helper on one entity, over the in-memory store.
 * Every field is read, whatever the field list names; each written row goes under its own entity.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return DB.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        List<DynamicObject> rows = DB.query(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return loadDynamicObjectArray(entityName, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(String entityName, QFilter[] filters) {
        return DB.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(DB.query(entityName, filters, orderBy));
        return rows;
    }

    public int count(String entityName, QFilter[] filters) {
        return DB.query(entityName, filters).size();
    }

    public void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            DB.save(row);
        }
    }

    public void update(DynamicObject[] rows) {
        save(rows);
    }

    public int deleteByFilter(QFilter[] filters) {
        return DB.delete(entityName, filters);
    }
}
