// Stand-in for a transaction handle: after markRollback(), close() puts the store back as it was when
// the handle was opened.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TXHandle implements AutoCloseable {
    private final Map<String, Map<Object, DynamicObject>> snapshot;
    private boolean rollback;

    TXHandle(Map<String, Map<Object, DynamicObject>> snapshot) {
        this.snapshot = snapshot;
    }

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        if (rollback) {
            BusinessDataServiceHelper.restore(snapshot);
        }
    }
}
