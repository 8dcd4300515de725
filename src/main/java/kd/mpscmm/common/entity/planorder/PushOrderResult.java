package kd.mpscmm.common.entity.planorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What one step of a drop gives back: the errors by plan order id, the plan orders let through, the
 * target bills, the pks of the target bills saved and the drop log data by plan order id.
 */
public class PushOrderResult {
    private final Map<Long, String> errorMap = new HashMap<>();
    private final List<Long> planOrderIds = new ArrayList<>();
    private final List<DynamicObject> targetOrders = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Long, Map<String, Object>> dropLogMap = new HashMap<>();

    public Map<Long, String> getErrorMap() {
        return errorMap;
    }

    public List<Long> getPlanOrderIds() {
        return planOrderIds;
    }

    public List<DynamicObject> getTargetOrders() {
        return targetOrders;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<Long, Map<String, Object>> getDropLogMap() {
        return dropLogMap;
    }
}
