/*
 * Drops plan orders into downstream target bills through BOTP conversion rules, and reverses such
 * drops. dropPlanOrder groups the requested plan orders by production or purchase org and by order
 * type, and resolves a drop configuration and a conversion rule for each group. It then runs each
 * group through PlanOrderHelper's drop, push and saveTargetOrder steps in doBizOp, and
 * writeBackPlanOrder stores the drop status, time and log on the plan orders. Errors returned by
 * these steps are merged into one shared map from plan order id to message. canelDropPlanOrder
 * starts from the mrp_dropplanorderlog rows of given target bills and subtracts each logged
 * quantity from its plan order inside a new transaction.
 */
package kd.mpscmm.msplan.mservice.service.mrp.planorder;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.cache.PlanOrderCacheMrg;
import kd.mpscmm.common.consts.DropPlanOrderConst;
import kd.mpscmm.common.consts.PlanOrderConst;
import kd.mpscmm.common.entity.planorder.PushOrderResult;
import kd.mpscmm.msplan.mrp.business.helper.BOTPHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mservice.mrp.algoregister.api.IDropDataCtrlService;
import kd.mpscmm.msplan.mservice.mrp.planorder.api.IPlanOrderDropService;

public class PlanOrderDropServiceImpl implements IPlanOrderDropService {
    private static final Log log = LogFactory.getLog(PlanOrderDropServiceImpl.class);
    /**
     * Entity of the drop log rows. Each row links a plan order (planorderid) to a target bill
     * (targetorderid) with the quantity dropped. writeBackPlanOrder records dropstatus D for these
     * rows after a drop, and canelDropPlanOrder records C when the drop is reversed.
     */
    private static final String MRP_DROPPLANORDERLOG = "mrp_dropplanorderlog";

    public PlanOrderDropServiceImpl() {
    }

    /**
     * Reverses drops for the given target bill ids. It loads their log rows, and for each D row of
     * a target that has no C row it subtracts the logged quantity from the plan order in the given
     * entity. The plan orders are saved and the rows recorded as C in one new transaction.
     */
    @Override
    public void canelDropPlanOrder(List<Long> targetOrderIds, String entityNumber) {
        // A null or empty id list does nothing.
        if (targetOrderIds != null && targetOrderIds.size() > 0) {
            DynamicObject[] loginfos = BusinessDataServiceHelper.load(MRP_DROPPLANORDERLOG, "billno,dropqty,planorderid,dropstatus,targetorderid,targetorder,soureorder", new QFilter[]{new QFilter("targetorderid", "in", targetOrderIds)});
            Map<Long, Boolean> isCanelMap = new HashMap<>(loginfos.length);
            Map<String, Map<String, Object>> datas = new HashMap<>(loginfos.length);
            List<Long> planOrderIds = new ArrayList<>(loginfos.length);

            for (DynamicObject loginfo : loginfos) {
                // A target with any C row is put in isCanelMap, and all of its D rows are skipped
                // below, so a target that was already reversed is not subtracted again.
                if (DropPlanOrderConst.DropStatusEnum.C.name().equals(loginfo.getString("dropstatus"))) {
                    isCanelMap.put(loginfo.getLong("targetorderid"), Boolean.TRUE);
                } else {
                    if (DropPlanOrderConst.DropStatusEnum.D.name().equals(loginfo.getString("dropstatus"))) {
                        Map<String, Object> data = new HashMap<>();
                        data.put("billno", loginfo.getString("billno"));
                        data.put("dropqty", loginfo.getBigDecimal("dropqty"));
                        data.put("targetorderid", loginfo.getLong("targetorderid"));
                        data.put("targetorder", loginfo.getLong("targetorder"));
                        data.put("soureorder", loginfo.getLong("soureorder"));
                        // The key joins the target id and plan order id with an underscore, and
                        // the loop below splits it back apart. Two D rows for the same pair share
                        // one key, so the later row replaces the earlier one.
                        datas.put(loginfo.getLong("targetorderid") + "_" + loginfo.getLong("planorderid"), data);
                        planOrderIds.add(loginfo.getLong("planorderid"));
                    }

                }
            }

            // datas is never null here; the check only skips the transaction when no D row was
            // found.
            if (datas != null && datas.size() > 0) {
                // requiresNew gives this work its own transaction. Any throwable marks it for
                // rollback, so the plan order saves and the log updates are undone together.
                try (TXHandle txHandle = TX.requiresNew()) {
                    try {
                        DynamicObject[] planOrders = BusinessDataServiceHelper.load(entityNumber, "id,dropqty,dropstatus,billstatus,schedule", new QFilter[]{new QFilter("id", "in", planOrderIds)});
                        Map<Long, DynamicObject> planOrderMaps = new HashMap<>(planOrders.length);

                        for (DynamicObject planOrder : planOrders) {
                            Long orderId = planOrder.getLong("id");
                            planOrderMaps.put(orderId, planOrder);
                        }

                        Map<Long, Map<String, Object>> dropLogMap = new HashMap<>(datas.size());
                        List<DynamicObject> planOrderLists = new ArrayList<>(datas.size());

                        for (Map.Entry<String, Map<String, Object>> data : datas.entrySet()) {
                            String key = data.getKey();
                            String[] id = key.split("_");
                            Long targetorderid = Long.valueOf(id[0]);
                            Boolean isCanel = isCanelMap.get(targetorderid);
                            // Skips pairs whose target is marked cancelled.
                            if (isCanel == null || !isCanel) {
                                // A new map for each entry, so a repeated log row for the same
                                // plan order is recorded on its own below.
                                Map<Long, Map<String, Object>> repeatdropLogMap = new HashMap<>(datas.size());
                                Long planorderid = Long.valueOf(id[1]);
                                Map<String, Object> repeatdropLog = dropLogMap.get(planorderid);
                                Map<String, Object> dropLog = data.getValue();
                                DynamicObject planOrder = planOrderMaps.get(planorderid);
                                BigDecimal qty = (BigDecimal) dropLog.get("dropqty");
                                // Reads dropqty from the shared loaded object, so several logs for
                                // one plan order subtract in turn. For example, dropqty 10 with
                                // logs 4 and 6 gives 6 (status C), then 0 (status A).
                                BigDecimal dropQty = planOrder.getBigDecimal("dropqty");
                                String billstatus = planOrder.getString("billstatus");
                                String schedule = planOrder.getString("schedule");
                                BigDecimal newdropQty = dropQty.subtract(qty);
                                // A plan order in bill status D is set back to C.
                                if ("D".equals(billstatus)) {
                                    planOrder.set("billstatus", BillStatus.C.name());
                                }

                                // The plan order is changed and queued for saving only when it
                                // still carries at least the logged quantity. Otherwise its log
                                // row is not recorded as C.
                                if (dropQty.compareTo(qty) >= 0) {
                                    planOrder.set("dropqty", newdropQty);
                                    if (newdropQty.compareTo(BigDecimal.ZERO) > 0) {
                                        planOrder.set("dropstatus", PlanOrderConst.DropStatusEnum.C.name());
                                    } else if (newdropQty.compareTo(BigDecimal.ZERO) == 0) {
                                        planOrder.set("dropstatus", PlanOrderConst.DropStatusEnum.A.name());
                                    }

                                    if (StringUtils.isNotBlank(schedule)) {
                                        // schedule is reset to a single space, the same value
                                        // writeBackPlanOrder writes.
                                        planOrder.set("schedule", " ");
                                    }

                                    planOrderLists.add(planOrder);
                                    // The first log for a plan order goes into dropLogMap and is
                                    // recorded after the loop. A later log for the same plan order
                                    // cannot share that key, so it is recorded at once through the
                                    // per-entry map.
                                    if (repeatdropLog == null) {
                                        dropLogMap.put(planorderid, dropLog);
                                    } else {
                                        repeatdropLogMap.put(planorderid, dropLog);
                                    }

                                    PlanOrderHelper.recordDropPlanorderLog(repeatdropLogMap, DropPlanOrderConst.DropStatusEnum.C.name());
                                }
                            }
                        }

                        // Recording the logs and saving the plan orders both run inside the new
                        // transaction.
                        PlanOrderHelper.recordDropPlanorderLog(dropLogMap, DropPlanOrderConst.DropStatusEnum.C.name());
                        SaveServiceHelper.save(planOrderLists.toArray(new DynamicObject[0]));
                    } catch (Throwable throwable) {
                        txHandle.markRollback();
                        // Rethrown after the rollback mark, so the caller sees the failure.
                        throw throwable;
                    }
                }
            }

        }
    }

    /**
     * Same as the five-argument form with no caller rule, so each order type gets its rule from
     * the drop configuration.
     */
    @Override
    public Map<String, Object> dropPlanOrder(List<Long> orderIds, String entityNumber, DynamicObject dropConfigure, Map<Long, BigDecimal> planOrderIdQty) {
        return this.dropPlanOrder(orderIds, entityNumber, dropConfigure, planOrderIdQty, null);
    }

    /**
     * Returns an empty map when none of the ids load. Otherwise it returns "error", mapping plan
     * order id to message, and "success", listing plan order ids whose target bills were saved.
     * Orders with a blank order type appear in neither. A non-null loadRule is used for every
     * order type.
     */
    @Override
    public Map<String, Object> dropPlanOrder(List<Long> orderIds, String entityNumber, DynamicObject dropConfigure, Map<Long, BigDecimal> planOrderIdQty, ConvertRuleElement loadRule) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(2);
        // The same field list is used for every reload and is also passed to
        // PlanOrderHelper.dropPlanOrder.
        StringBuilder selectfield = new StringBuilder("id,billno,dropstatus,schedule,qty,billstatus,materialspread,entryentity,proorpurorg,bom,orderqty,unfoldbomdate,startdate,material,dropqty,ordertype");
        DynamicObject[] orders = BusinessDataServiceHelper.load(entityNumber, selectfield.toString(), new QFilter[]{new QFilter("id", "in", orderIds)});
        if (orders != null && orders.length != 0) {
            Map<Long, String> errorMap = Maps.newHashMapWithExpectedSize(100);
            result.put("error", errorMap);
            List<Long> successIds = new ArrayList<>(100);
            result.put("success", successIds);
            Map<Long, Map<String, List<Long>>> orgOrderIdByTypeMaps = Maps.newHashMapWithExpectedSize(orders.length);
            Map<Long, String> orderIdNumberMap = Maps.newHashMapWithExpectedSize(orders.length);
            Map<String, ConvertRuleElement> orderIdloadRuleMap = Maps.newHashMapWithExpectedSize(orders.length);

            for (DynamicObject order : orders) {
                String ordertype = order.getString("ordertype");
                // Orders with a blank order type are left out of the grouping and so are never
                // processed or reported.
                if (!StringUtils.isBlank(ordertype)) {
                    // An order with a type must carry an org. A null proorpurorg here would end in
                    // a NullPointerException.
                    Long proorpurorg = order.getDynamicObject("proorpurorg").getLong("id");
                    // Builds org id to order type to plan order ids. For example, two orders of
                    // one type under org 1 and one order under org 2 form two org entries.
                    Map<String, List<Long>> orgDataMap = orgOrderIdByTypeMaps.get(proorpurorg);
                    if (orgDataMap == null) {
                        orgDataMap = Maps.newHashMapWithExpectedSize(3);
                    }

                    List<Long> orderIdLists = orgDataMap.get(ordertype);
                    if (orderIdLists == null) {
                        orderIdLists = new ArrayList<>(50);
                    }

                    orderIdLists.add(order.getLong("id"));
                    orgDataMap.put(ordertype, orderIdLists);
                    orderIdNumberMap.put(order.getLong("id"), order.getString("billno"));
                    orgOrderIdByTypeMaps.put(proorpurorg, orgDataMap);
                    // The caller's rule is mapped to every order type present, so the rule lookup
                    // below is skipped for all groups.
                    if (loadRule != null) {
                        orderIdloadRuleMap.put(ordertype, loadRule);
                    }
                }
            }

            boolean isDefDropConfigure = false;
            if (dropConfigure != null) {
                isDefDropConfigure = true;
            }

            for (Map.Entry<Long, Map<String, List<Long>>> orgEntry : orgOrderIdByTypeMaps.entrySet()) {
                Long proorpurorg = orgEntry.getKey();
                // Without a caller configuration, each org looks up its own. isDefDropConfigure
                // stays false, so the previous org's configuration is replaced on each pass.
                if (!isDefDropConfigure) {
                    dropConfigure = PlanOrderHelper.getDropConfigure(proorpurorg, null);
                }

                // The whole org fails: each of its plan orders gets the no-configuration message
                // with its own bill number.
                if (dropConfigure == null) {
                    String error = ResManager.loadKDString("计划建议投放下游单据时失败：计划建议编码【%s】不存在匹配的计划建议投放配置。", "PlanOrderDropServiceImpl_0", "mpscmm-msplan-mservice", new Object[0]);

                    for (List<Long> planorderIds : orgEntry.getValue().values()) {
                        this.setError(error, planorderIds, orderIdNumberMap, errorMap);
                    }
                } else {
                    for (Map.Entry<String, List<Long>> entry : orgEntry.getValue().entrySet()) {
                        String ordertype = entry.getKey();
                        List<Long> orderIdsList = entry.getValue();
                        String billtoconfig = null;
                        String targetEntity = null;
                        // With no caller rule, the target entity comes from the configuration. The
                        // first BOTP rule from the plan order entity to that target that remains
                        // after excludeConvertRuleByOrdertype is used.
                        if (orderIdloadRuleMap.get(ordertype) == null) {
                            targetEntity = PlanOrderHelper.getTargetEntityByorderType(ordertype, dropConfigure);
                            List<ConvertRuleElement> rules = BOTPHelper.getRules(entityNumber, targetEntity);
                            rules = BOTPHelper.excludeConvertRuleByOrdertype(rules, ordertype);
                            if (rules != null && rules.size() != 0) {
                                loadRule = rules.get(0);
                            } else {
                                String error = ResManager.loadKDString("计划建议投放下游单据时失败：计划建议编码【%s】不存在匹配的转换规则,或者原始转换规则被禁用。", "PlanOrderDropServiceImpl_1", "mpscmm-msplan-mservice", new Object[0]);
                                this.setError(error, orderIdsList, orderIdNumberMap, errorMap);
                                // The group is reported as failed and skipped.
                                continue;
                            }
                        }

                        // The rule's id and its own target entity are what the push and save steps
                        // use.
                        billtoconfig = loadRule.getId();
                        targetEntity = loadRule.getTargetEntityNumber();
                        List<Long> planOrderIds = new ArrayList<>(orderIdsList.size());
                        String sourceLoadField = PlanOrderHelper.getSourceLoadField(loadRule);
                        // The source field is how target bills are traced back to plan orders
                        // later, so without it the group fails.
                        if (StringUtils.isBlank(sourceLoadField)) {
                            String error = ResManager.loadKDString("计划建议投放下游单据时失败：计划建议编码【%s】配置的转换规则未设置来源字段，请参考预设转换规则配置。", "PlanOrderDropServiceImpl_2", "mpscmm-msplan-mservice", new Object[0]);
                            this.setError(error, orderIdsList, orderIdNumberMap, errorMap);
                        } else {
                            Map<Long, BigDecimal> planOrderIdQtyMap = Maps.newHashMapWithExpectedSize(orderIdsList.size());
                            // Caller quantities are used when non-empty, and that same map is then
                            // shared by every group. Otherwise each group gets its own empty map.
                            if (planOrderIdQty != null && planOrderIdQty.size() > 0) {
                                planOrderIdQtyMap = planOrderIdQty;
                            }

                            Map<Long, Map<String, Object>> dropLogMap = Maps.newHashMapWithExpectedSize(orderIdsList.size());
                            // Fills dropLogMap and returns per-order errors plus the ids that may
                            // go on to the push.
                            PushOrderResult dropPlanOrderResult = PlanOrderHelper.dropPlanOrder(orderIdsList, entityNumber, selectfield.toString(), planOrderIdQtyMap, dropLogMap, targetEntity);
                            Map<Long, String> errors = dropPlanOrderResult.getErrorMap();
                            // One cache type is used for every clearCaches call in this drop.
                            String type = PlanOrderCacheMrg.getType4PlanOrderDropStatus();
                            if (errors != null && errors.size() > 0) {
                                errorMap.putAll(errors);
                                this.updateFailResultInfo(errors, type);
                            }

                            planOrderIds = dropPlanOrderResult.getPlanOrderIds();
                            // Reloads the ids that passed. If none load, doBizOp is not called for
                            // this group.
                            DynamicObject[] planorders = BusinessDataServiceHelper.load(entityNumber, selectfield.toString(), new QFilter[]{new QFilter("id", "in", planOrderIds)});
                            if (planorders != null && planorders.length > 0) {
                                this.doBizOp(planorders, type, planOrderIdQtyMap, orderIdNumberMap, dropLogMap, billtoconfig, targetEntity, successIds, errorMap, entityNumber, sourceLoadField, dropConfigure);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Formats the message with each order's bill number. An id missing from the number map formats
     * as "null".
     */
    private void setError(String error, List<Long> orderIdsList, Map<Long, String> orderIdNumberMap, Map<Long, String> errorMap) {
        for (Long orderId : orderIdsList) {
            String number = orderIdNumberMap.get(orderId);
            errorMap.put(orderId, String.format(error, number));
        }

    }

    /**
     * Pushes one group of plan orders to target bills, saves them with the plugin's operation, and
     * writes back the plan orders behind the saved targets. successIds and errorMap are shared
     * across all groups of the call and only grow here.
     */
    private void doBizOp(DynamicObject[] orders, String type, Map<Long, BigDecimal> planOrderIdQtyMap, Map<Long, String> planOrderIdBillNo, Map<Long, Map<String, Object>> dropLogMap, String billtoconfig, String targetEntity, List<Long> successIds, Map<Long, String> errorMap, String entityNumber, String sourceLoadField, DynamicObject dropConfigure) {
        List<Long> sourceBillPks = new ArrayList<>(orders.length);
        List<String> orderidsstr = new ArrayList<>(orders.length);
        Map<Long, DynamicObject> orderMap = Maps.newHashMapWithExpectedSize(orders.length);

        for (DynamicObject order : orders) {
            Long id = order.getLong("id");
            sourceBillPks.add(id);
            orderidsstr.add(id.toString());
            orderMap.put(id, order);
        }

        // Without a registered plugin, or when it cannot be created, this is null. The save then
        // uses the default operation and no custom hooks run.
        IDropDataCtrlService dropDataCtrlService = this.getDropDataCtrlPlugin(dropConfigure.getDynamicObject("algoregister"));
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Builds the target bills that are then handed to saveTargetOrder. Push errors are merged,
        // and their cache entries are cleared.
        PushOrderResult pushResult = PlanOrderHelper.push(entityNumber, targetEntity, sourceBillPks, orders, planOrderIdQtyMap, dropLogMap, billtoconfig, dataEntityType);
        List<DynamicObject> targetBills = pushResult.getTargetOrders();
        if (pushResult.getErrorMap() != null && pushResult.getErrorMap().size() > 0) {
            errorMap.putAll(pushResult.getErrorMap());
            this.updateFailResultInfo(pushResult.getErrorMap(), type);
        }

        if (targetBills != null && !targetBills.isEmpty()) {
            DynamicObject[] dynamicObjects = new DynamicObject[targetBills.size()];
            targetBills.toArray(dynamicObjects);
            // One timestamp is shared by createtime, saveTargetOrder and droptime.
            Date nowdate = new Date();
            List<DynamicObject> planOrdersList = new ArrayList<>(targetBills.size());
            Map<Object, DynamicObject> targetOrderMap = Maps.newHashMapWithExpectedSize(targetBills.size());
            if (targetBills != null && targetBills.size() >= 1) {
                for (DynamicObject targetBill : targetBills) {
                    targetBill.set("createtime", nowdate);
                    // For these two target entities each tree entry's material id is only logged.
                    // It is 0 when the field is neither a DynamicObject nor a Long.
                    if ("om_mftorder".equals(targetEntity) || "pom_mftorder".equals(targetEntity)) {
                        DynamicObjectCollection materialentrys = targetBill.getDynamicObjectCollection("treeentryentity");

                        for (DynamicObject materialentry : materialentrys) {
                            if (materialentry != null) {
                                Long material = 0L;
                                if (materialentry.get("material") instanceof DynamicObject) {
                                    material = ((DynamicObject) materialentry.get("material")).getLong("id");
                                } else if (materialentry.get("material") instanceof Long) {
                                    material = (Long) materialentry.get("material");
                                }

                                log.info("来源单" + targetBill.get("billno") + "下推查询物料业务信息id为" + material);
                            }
                        }
                    }

                    targetOrderMap.put(targetBill.getPkValue(), targetBill);
                    // A target bill built from several plan orders adds each of its sources, so
                    // the list can hold more entries than there are targets.
                    List<Long> sourceBillIds = PlanOrderHelper.getSourceBillId(targetBill, targetEntity, sourceLoadField);

                    for (Long sourceBillId : sourceBillIds) {
                        planOrdersList.add(orderMap.get(sourceBillId));
                    }
                }
            }

            if (planOrdersList != null && planOrdersList.size() != 0) {
                // The operation defaults to "save" unless the plugin returns its own for this
                // target entity.
                String customOperation = "save";
                if (dropDataCtrlService != null) {
                    customOperation = dropDataCtrlService.getCustomOperation(targetEntity);
                }

                PushOrderResult saveResult = PlanOrderHelper.saveTargetOrder(planOrdersList.toArray(new DynamicObject[0]), targetEntity, dynamicObjects, targetOrderMap, planOrderIdQtyMap, dropLogMap, nowdate, sourceLoadField, dataEntityType, customOperation);
                Map<Long, String> errorSaveMap = saveResult.getErrorMap();
                if (errorSaveMap != null && errorSaveMap.size() > 0) {
                    errorMap.putAll(errorSaveMap);
                    this.updateFailResultInfo(errorSaveMap, type);
                    // The plugin's fail hook gets every order of the group and the whole
                    // accumulated error map, not only the save errors.
                    if (dropDataCtrlService != null) {
                        dropDataCtrlService.failCustomHanleData(orders, errorMap, targetEntity);
                    }
                }

                List<Object> successPkIds = saveResult.getSuccessPkIds();
                Map<Long, Map<String, Object>> dropSuccessLogMap = saveResult.getDropLogMap();
                // When no target bill saved, the method returns without any write-back or clearing
                // caches for the successes.
                if (successPkIds == null || successPkIds.size() <= 0) {
                    return;
                }

                Map<Object, Object> planOrderTargetIds = Maps.newHashMapWithExpectedSize(successPkIds.size());
                List<String> successIdStrs = new ArrayList<>(successPkIds.size());
                List<Long> groupSuccessIds = new ArrayList<>(successPkIds.size());

                for (Object successPkId : successPkIds) {
                    DynamicObject targetOrder = targetOrderMap.get(successPkId);
                    List<Long> sourceBillIds = PlanOrderHelper.getSourceBillId(targetOrder, targetEntity, sourceLoadField);
                    successIds.addAll(sourceBillIds);
                    groupSuccessIds.addAll(sourceBillIds);
                    // Removes duplicate source ids within one target, so each id string is added
                    // once per target.
                    Set<Long> ids = Sets.newConcurrentHashSet(sourceBillIds);

                    for (Long sourceBillId : ids) {
                        successIdStrs.add(sourceBillId.toString());
                        // Each source plan order maps to the full list of saved target pks. This
                        // map is what the plugin receives.
                        planOrderTargetIds.put(sourceBillId, successPkIds);
                    }
                }

                if (successIdStrs.size() > 0) {
                    // successIds is shared across the whole call, so only this group's plan orders
                    // are written back.
                    this.writeBackPlanOrder(groupSuccessIds, dropSuccessLogMap, dropDataCtrlService, nowdate, dataEntityType, errorMap, planOrderIdQtyMap, saveResult, successPkIds, targetOrderMap, planOrderTargetIds, targetEntity);
                    // Cache entries are cleared only after the write-back has run.
                    PlanOrderCacheMrg.clearCaches(type, successIdStrs.toArray(new String[0]));
                }
            }

        } else {
            // When the push produced no target bills, the cache entries for every order in the
            // group are cleared.
            PlanOrderCacheMrg.clearCaches(type, orderidsstr.toArray(new String[0]));
        }
    }

    /**
     * Loads the plan orders behind the saved targets, marks fully dropped ones as billstatus D,
     * stamps schedule and droptime, and lets the plugin adjust the list. It then saves them and
     * records their logs as D. Any exception becomes a failure message applied through
     * failInfoUpdate.
     */
    private void writeBackPlanOrder(List<Long> successIds, Map<Long, Map<String, Object>> dropSuccessLogMap, IDropDataCtrlService dropDataCtrlService, Date nowdate, MainEntityType dataEntityType, Map<Long, String> errorMap, Map<Long, BigDecimal> planOrderIdQtyMap, PushOrderResult saveResult, List<Object> successPkIds, Map<Object, DynamicObject> targetOrderMap, Map<Object, Object> planOrderTargetIds, String targetEntity) {
        DynamicObject[] planorders = null;

        try {
            // Reloaded after the target save, so orderqty and dropqty are read from storage rather
            // than from the objects used in the push.
            planorders = BusinessDataServiceHelper.load(successIds.toArray(new Object[0]), dataEntityType);

            for (DynamicObject planorder : planorders) {
                BigDecimal orderQty = planorder.getBigDecimal("orderqty");
                BigDecimal dropQty = planorder.getBigDecimal("dropqty");
                // Equal quantities mark a full drop. For example, orderqty 100 and dropqty 100
                // gives status D, while dropqty 60 leaves the status unchanged.
                if (dropQty.compareTo(orderQty) == 0) {
                    planorder.set("billstatus", "D");
                }

                planorder.set("schedule", " ");
                planorder.set("droptime", nowdate);
                PlanOrderHelper.dealDropRequireqty(planorder, dropQty);
            }

            List<DynamicObject> customHanleData = new ArrayList<>();
            Collections.addAll(customHanleData, planorders);
            if (dropDataCtrlService != null) {
                // The plugin's returned list replaces the list that is saved.
                customHanleData = dropDataCtrlService.customHanleData(planorders, planOrderTargetIds, targetOrderMap, targetEntity);
            }

            SaveServiceHelper.save(customHanleData.toArray(new DynamicObject[0]));
            // Logs are recorded as D only after the plan orders saved.
            PlanOrderHelper.recordDropPlanorderLog(dropSuccessLogMap, DropPlanOrderConst.DropStatusEnum.D.name());
        } catch (Exception e) {
            StringBuilder error = new StringBuilder();
            error.append(ResManager.loadKDString("计划建议投放下游单据时保存失败：计划建议编码【%s】投放系统繁忙，异常信息为", "PlanOrderDropServiceImpl_3", "mpscmm-msplan-mservice", new Object[0]));
            error.append(e.getMessage());
            error.append(ResManager.loadKDString("，请稍后再试", "PlanOrderDropServiceImpl_4", "mpscmm-msplan-mservice", new Object[0]));
            PlanOrderHelper.failInfoUpdate(error.toString(), planorders, saveResult, errorMap, planOrderIdQtyMap, dropSuccessLogMap);
            if (dropDataCtrlService != null) {
                dropDataCtrlService.failCustomHanleData(planorders, errorMap, targetEntity);
            }
        }

    }

    /**
     * Creates the drop plugin named in the algoregister's algoimpletcalss field by reflection,
     * using its no-argument constructor. Returns null when no register is given or creation fails.
     */
    private IDropDataCtrlService getDropDataCtrlPlugin(DynamicObject dynamicObject) {
        IDropDataCtrlService dropDataCtrlService = null;

        try {
            if (dynamicObject != null) {
                String algoimpletcalss = dynamicObject.getString("algoimpletcalss");
                dropDataCtrlService = (IDropDataCtrlService) Class.forName(algoimpletcalss).newInstance();
            }
        } catch (IllegalAccessException | ClassNotFoundException | InstantiationException | NullPointerException exp) {
            log.error(exp.getMessage(), exp);
        }

        return dropDataCtrlService;
    }

    /**
     * Clears the drop-status cache for each failed plan order id as a string. A null or empty map
     * does nothing.
     */
    private void updateFailResultInfo(Map<Long, String> errorMap, String type) {
        if (errorMap != null && errorMap.size() != 0) {
            List<String> errorIds = new ArrayList<>(errorMap.size());

            for (Long id : errorMap.keySet()) {
                errorIds.add(id.toString());
            }

            PlanOrderCacheMrg.clearCaches(type, errorIds.toArray(new String[0]));
        }
    }
}
