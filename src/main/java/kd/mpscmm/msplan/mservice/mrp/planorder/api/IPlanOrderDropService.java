/*
 * Contract of the drop service; the tests read the returned map under the keys success and error,
 * and the second overload also takes the conversion rule to use.
 */
package kd.mpscmm.msplan.mservice.mrp.planorder.api;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;

/**
 * Drops plan orders into downstream bills and cancels such drops.
 */
public interface IPlanOrderDropService {
    /**
     * Takes ids of target bills; the tests also pass null and repeat the same id.
     */
    void canelDropPlanOrder(List<Long> targetOrderIds, String entityNumber);

    Map<String, Object> dropPlanOrder(List<Long> orderIds, String entityNumber, DynamicObject dropConfigure, Map<Long, BigDecimal> planOrderIdQty);

    Map<String, Object> dropPlanOrder(List<Long> orderIds, String entityNumber, DynamicObject dropConfigure, Map<Long, BigDecimal> planOrderIdQty, ConvertRuleElement loadRule);
}
