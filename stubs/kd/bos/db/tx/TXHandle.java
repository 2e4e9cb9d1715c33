/*
 * Stand-in for the platform's transaction handle: closed after markRollback, it puts the store
 * back as it was when the handle opened.
 */
package kd.bos.db.tx;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private final Map<String, List<DynamicObject>> snapshot = DB.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DB.restore(snapshot);
        }
    }
}
