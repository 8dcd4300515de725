package kd.mpscmm.msplan.mservice.mrp.algoregister.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Plug-in of a drop, named by the drop configuration's algoregister (algoimpletcalss).
 */
public interface IDropDataCtrlService {
    /**
     * The operation run on the target bills of the target entity.
     */
    String getCustomOperation(String targetEntity);

    /**
     * Called with the written-back plan orders, each plan order id mapped to the saved target pks, and the
     * target bills by pk. Returns the objects to save.
     */
    List<DynamicObject> customHanleData(DynamicObject[] planorders, Map<Object, Object> planOrderTargetIds, Map<Object, DynamicObject> targetOrderMap, String targetEntity);

    /**
     * Called when target bills could not be saved or the plan orders not written back.
     */
    void failCustomHanleData(DynamicObject[] planorders, Map<Long, String> errorMap, String targetEntity);
}
