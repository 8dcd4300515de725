package kd.mpscmm.common.cache;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process cache of the plan orders whose drop is under way, so that one order is not dropped twice
 * at the same time.
 */
public class PlanOrderCacheMrg {
    private static final String TYPE_PLANORDER_DROPSTATUS = "planorder_dropstatus";
    private static final Set<String> CACHE = ConcurrentHashMap.newKeySet();

    public static String getType4PlanOrderDropStatus() {
        return TYPE_PLANORDER_DROPSTATUS;
    }

    /**
     * Marks the id under the type. Returns false when it is marked already.
     */
    public static boolean addCache(String type, String id) {
        return CACHE.add(type + "_" + id);
    }

    public static void clearCaches(String type, String[] ids) {
        for (String id : ids) {
            CACHE.remove(type + "_" + id);
        }
    }
}
