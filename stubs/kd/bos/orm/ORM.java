/*
 * Stand-in for the platform's ORM: ids from the store's global id source.
 */
package kd.bos.orm;

import kd.bos.db.DB;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DB.genGlobalLongId();
        }
        return ids;
    }
}
