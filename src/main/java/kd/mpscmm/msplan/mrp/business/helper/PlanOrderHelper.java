package kd.mpscmm.msplan.mrp.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.cache.PlanOrderCacheMrg;
import kd.mpscmm.common.consts.PlanOrderConst;
import kd.mpscmm.common.entity.planorder.PushOrderResult;

/**
 * The plan order steps of a drop: configuration and rule look-ups, the checks before a drop, the push
 * into target bills, their save, and the drop logs. A plan order's dropqty is raised when it is let
 * through and given back when a later step fails for it.
 */
public class PlanOrderHelper {
    private static final String MRP_DROPCONFIGURE = "mrp_dropconfigure";
    private static final String MRP_DROPPLANORDERLOG = "mrp_dropplanorderlog";
    private static final String PROJECT = "mpscmm-msplan-mrp";

    /**
     * The drop configuration of the organisation, or dflt when it has none.
     */
    public static DynamicObject getDropConfigure(Long orgId, DynamicObject dflt) {
        DynamicObject[] configures = BusinessDataServiceHelper.load(MRP_DROPCONFIGURE, "org,algoregister,entryentity", new QFilter[]{new QFilter("org.id", "=", orgId)});
        return configures.length > 0 ? configures[0] : dflt;
    }

    /**
     * The target entity of the configuration's row for the order type, or null when it has none.
     */
    public static String getTargetEntityByorderType(String ordertype, DynamicObject configure) {
        for (DynamicObject row : configure.getDynamicObjectCollection("entryentity")) {
            if (ordertype.equals(row.getString("ordertype"))) {
                return row.getString("targetentity");
            }
        }
        return null;
    }

    /**
     * The target field that the rule fills from the source id, or null when it fills none.
     */
    public static String getSourceLoadField(ConvertRuleElement rule) {
        for (Map.Entry<String, String> field : rule.getFieldMap().entrySet()) {
            if ("id".equals(field.getValue())) {
                return field.getKey();
            }
        }
        return null;
    }

    /**
     * Lets through the audited orders that are not being dropped and whose quantity (the caller's, else
     * what is left) is above zero and within what is left. Each one let through gets its quantity in
     * qtyMap, its log data in dropLogMap, its dropqty raised and saved, and its mark in the cache.
     */
    public static PushOrderResult dropPlanOrder(List<Long> ids, String entityNumber, String fields, Map<Long, BigDecimal> qtyMap, Map<Long, Map<String, Object>> dropLogMap, String targetEntity) {
        PushOrderResult result = new PushOrderResult();
        String type = PlanOrderCacheMrg.getType4PlanOrderDropStatus();
        List<DynamicObject> passed = new ArrayList<>(ids.size());
        for (DynamicObject order : BusinessDataServiceHelper.load(entityNumber, fields, new QFilter[]{new QFilter("id", "in", ids)})) {
            Long id = order.getLong("id");
            BigDecimal dropQty = order.getBigDecimal("dropqty");
            BigDecimal leftQty = order.getBigDecimal("orderqty").subtract(dropQty);
            BigDecimal qty = qtyMap.containsKey(id) ? qtyMap.get(id) : leftQty;
            String error = null;
            if (!BillStatus.C.name().equals(order.getString("billstatus"))) {
                error = ResManager.loadKDString("计划建议投放下游单据时失败：计划建议编码【%s】未审核或已投放完成。", "PlanOrderHelper_0", PROJECT, new Object[0]);
            } else if (qty.compareTo(BigDecimal.ZERO) <= 0 || qty.compareTo(leftQty) > 0) {
                error = ResManager.loadKDString("计划建议投放下游单据时失败：计划建议编码【%s】的投放数量须大于0且不超过剩余可投放数量。", "PlanOrderHelper_1", PROJECT, new Object[0]);
            } else if (!PlanOrderCacheMrg.addCache(type, id.toString())) {
                error = ResManager.loadKDString("计划建议投放下游单据时失败：计划建议编码【%s】正在投放中，请稍后再试。", "PlanOrderHelper_2", PROJECT, new Object[0]);
            }

            if (error != null) {
                result.getErrorMap().put(id, String.format(error, order.getString("billno")));
            } else {
                qtyMap.put(id, qty);
                Map<String, Object> logData = new HashMap<>();
                logData.put("billno", order.getString("billno"));
                logData.put("dropqty", qty);
                logData.put("soureorder", id);
                dropLogMap.put(id, logData);
                order.set("dropqty", dropQty.add(qty));
                passed.add(order);
                result.getPlanOrderIds().add(id);
            }
        }

        SaveServiceHelper.save(passed.toArray(new DynamicObject[0]));
        return result;
    }

    /**
     * Makes one new target bill per order with the rule billtoconfig: each rule field is copied from the
     * order, and the field filled from orderqty gets the order's quantity in qtyMap.
     */
    public static PushOrderResult push(String entityNumber, String targetEntity, List<Long> sourceBillPks, DynamicObject[] orders, Map<Long, BigDecimal> qtyMap, Map<Long, Map<String, Object>> dropLogMap, String billtoconfig, MainEntityType dataEntityType) {
        PushOrderResult result = new PushOrderResult();
        ConvertRuleElement rule = ConvertMetaServiceHelper.loadRule(billtoconfig);
        if (rule == null) {
            String error = ResManager.loadKDString("计划建议投放下游单据时失败：计划建议编码【%s】下推失败，转换规则不存在。", "PlanOrderHelper_3", PROJECT, new Object[0]);
            for (DynamicObject order : orders) {
                result.getErrorMap().put(order.getLong("id"), String.format(error, order.getString("billno")));
            }
            giveBackDropQty(dataEntityType, result.getErrorMap().keySet(), qtyMap);
            return result;
        }

        for (DynamicObject order : orders) {
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
            Long id = order.getLong("id");
            rule.getFieldMap().forEach((targetField, sourceField) -> target.set(targetField, "orderqty".equals(sourceField) ? qtyMap.get(id) : order.get(sourceField)));
            result.getTargetOrders().add(target);
        }
        return result;
    }

    /**
     * Runs the operation on the target bills. A saved bill gives its pk and its plan orders' log data with
     * the target's id; a bill that fails gives its plan orders the operation's message and their quantity
     * back off dropqty.
     */
    public static PushOrderResult saveTargetOrder(DynamicObject[] planOrders, String targetEntity, DynamicObject[] targets, Map<Object, DynamicObject> targetOrderMap, Map<Long, BigDecimal> qtyMap, Map<Long, Map<String, Object>> dropLogMap, Date nowdate, String sourceLoadField, MainEntityType dataEntityType, String customOperation) {
        PushOrderResult result = new PushOrderResult();
        OperationResult operationResult = OperationServiceHelper.executeOperate(customOperation, targetEntity, targets);
        Map<Long, String> billnos = new HashMap<>(planOrders.length);
        for (DynamicObject planOrder : planOrders) {
            billnos.put(planOrder.getLong("id"), planOrder.getString("billno"));
        }

        String error = ResManager.loadKDString("计划建议投放下游单据时保存失败：计划建议编码【%s】，%s", "PlanOrderHelper_4", PROJECT, new Object[0]);
        for (DynamicObject target : targets) {
            Object pk = target.getPkValue();
            boolean saved = operationResult.getSuccessPkIds().contains(pk);
            if (saved) {
                result.getSuccessPkIds().add(pk);
                result.getTargetOrders().add(target);
            }
            for (Long planOrderId : getSourceBillId(target, targetEntity, sourceLoadField)) {
                if (saved) {
                    Map<String, Object> logData = new HashMap<>(dropLogMap.get(planOrderId));
                    logData.put("targetorderid", pk);
                    logData.put("targetorder", pk);
                    result.getDropLogMap().put(planOrderId, logData);
                } else {
                    result.getErrorMap().put(planOrderId, String.format(error, billnos.get(planOrderId), operationResult.getMessage()));
                }
            }
        }

        giveBackDropQty(dataEntityType, result.getErrorMap().keySet(), qtyMap);
        return result;
    }

    /**
     * The plan order ids that the target bill was made from.
     */
    public static List<Long> getSourceBillId(DynamicObject target, String targetEntity, String sourceLoadField) {
        List<Long> ids = new ArrayList<>(1);
        long id = target.getLong(sourceLoadField);
        if (id != 0L) {
            ids.add(id);
        }
        return ids;
    }

    /**
     * Sets dropstatus from dropQty against orderqty: A none, C part, B all.
     */
    public static void dealDropRequireqty(DynamicObject planorder, BigDecimal dropQty) {
        PlanOrderConst.DropStatusEnum status = PlanOrderConst.DropStatusEnum.C;
        if (dropQty.compareTo(BigDecimal.ZERO) <= 0) {
            status = PlanOrderConst.DropStatusEnum.A;
        } else if (dropQty.compareTo(planorder.getBigDecimal("orderqty")) >= 0) {
            status = PlanOrderConst.DropStatusEnum.B;
        }
        planorder.set("dropstatus", status.name());
    }

    /**
     * Records one drop log per entry: the plan order id, the status and the entry's data.
     */
    public static void recordDropPlanorderLog(Map<Long, Map<String, Object>> logs, String status) {
        List<DynamicObject> records = new ArrayList<>(logs.size());
        for (Map.Entry<Long, Map<String, Object>> log : logs.entrySet()) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(MRP_DROPPLANORDERLOG);
            record.set("planorderid", log.getKey());
            record.set("dropstatus", status);
            log.getValue().forEach(record::set);
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /**
     * After a failed write-back: each plan order gets the error with its bill number, its quantity back
     * off dropqty, and the target bills saved for it are deleted.
     */
    public static void failInfoUpdate(String error, DynamicObject[] planorders, PushOrderResult saveResult, Map<Long, String> errorMap, Map<Long, BigDecimal> qtyMap, Map<Long, Map<String, Object>> logMap) {
        List<Long> ids = new ArrayList<>(planorders.length);
        List<Object> targetIds = new ArrayList<>(planorders.length);
        for (DynamicObject planorder : planorders) {
            Long id = planorder.getLong("id");
            ids.add(id);
            errorMap.put(id, String.format(error, planorder.getString("billno")));
            targetIds.add(logMap.get(id).get("targetorderid"));
        }

        giveBackDropQty(planorders[0].getDataEntityType(), ids, qtyMap);
        for (DynamicObject target : saveResult.getTargetOrders()) {
            if (targetIds.contains(target.getPkValue())) {
                DeleteServiceHelper.delete(target.getDataEntityType().getName(), new QFilter[]{new QFilter("id", "=", target.getPkValue())});
            }
        }
    }

    private static void giveBackDropQty(MainEntityType dataEntityType, Collection<Long> ids, Map<Long, BigDecimal> qtyMap) {
        DynamicObject[] planorders = BusinessDataServiceHelper.load(ids.toArray(new Object[0]), dataEntityType);
        for (DynamicObject planorder : planorders) {
            planorder.set("dropqty", planorder.getBigDecimal("dropqty").subtract(qtyMap.get(planorder.getLong("id"))));
        }
        SaveServiceHelper.save(planorders);
    }
}
