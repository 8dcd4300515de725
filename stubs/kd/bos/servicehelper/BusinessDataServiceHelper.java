// Stand-in for the platform's data store: objects in memory by entity name and id. load hands out
// copies, so a change is only stored by a save. The select list is ignored.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Holds every entity in one static map keyed by entity name and then by pk, with no database
 * behind it, so all data is lost when the process ends. newDynamicObject sets an id at once from a
 * shared counter, and restore replaces the whole store with the snapshot maps themselves.
 */
public class BusinessDataServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

    public static synchronized DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject object : table(entity).values()) {
            if (matches(object, filters)) {
                found.add(object.copy());
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static synchronized DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject object = table(type.getName()).get(pk);
            if (object != null) {
                found.add(object.copy());
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        object.set("id", NEXT_ID.incrementAndGet());
        return object;
    }

    public static synchronized void store(DynamicObject object) {
        table(object.getDataEntityType().getName()).put(object.getPkValue(), object.copy());
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        table(entity).values().removeIf(object -> matches(object, filters) && found.add(object));
        return found.size();
    }

    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        STORE.forEach((entity, table) -> {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            table.forEach((pk, object) -> rows.put(pk, object.copy()));
            copy.put(entity, rows);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        STORE.clear();
        STORE.putAll(snapshot);
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return STORE.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static boolean matches(DynamicObject object, QFilter[] filters) {
        for (QFilter filter : filters) {
            if (!filter.test(object)) {
                return false;
            }
        }
        return true;
    }
}
