/*
 * Stand-in for the platform's business data service: pages of stored rows. Every field is
 * loaded, whatever the field list names.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        List<DynamicObject> rows = DB.query(entityName, filters, orderBy);
        int from = Math.min(rows.size(), pageIndex * pageSize);
        return rows.subList(from, Math.min(rows.size(), from + pageSize)).toArray(new DynamicObject[0]);
    }
}
