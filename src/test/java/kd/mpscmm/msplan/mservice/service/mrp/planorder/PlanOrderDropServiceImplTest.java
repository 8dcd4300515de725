/*
 * Tests the drop service against stored data. The tests save plan orders and a drop configuration
 * for the test instance's org, call dropPlanOrder or canelDropPlanOrder, then reload plan orders,
 * target bills and drop logs to check quantities, statuses and error messages. The static block
 * saves the conversion rules before any test runs. DropPlugin is reached only by its class name in
 * the configuration, so its static operation field must be set before the drop. Errors are read
 * from the result's error map, keyed by plan order id.
 */
package kd.mpscmm.msplan.mservice.service.mrp.planorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.cache.PlanOrderCacheMrg;
import kd.mpscmm.msplan.mservice.mrp.algoregister.api.IDropDataCtrlService;
import kd.mpscmm.msplan.mservice.mrp.planorder.api.IPlanOrderDropService;

class PlanOrderDropServiceImplTest {
    private static final String PLANORDER = "mrp_planorder";
    private static final String TARGET = "pm_purapplybill";
    private static final String LOG = "mrp_dropplanorderlog";
    /**
     * RULE fills srcbillid from the plan order id, so the tests can find a target bill by
     * srcbillid and the source id field can be found in the rule.
     */
    private static final ConvertRuleElement RULE = rule("test_purapply", TARGET, "id");

    static {
        ConvertMetaServiceHelper.save(RULE);
        // Order type 9 drops into pm_reqbill, whose rules are disabled or run for type 1 only.
        ConvertRuleElement disabled = rule("test_reqbill_disabled", "pm_reqbill", "id");
        disabled.setEnabled(false);
        ConvertRuleElement otherType = rule("test_reqbill_type1", "pm_reqbill", "id");
        // excludeConvertRuleByOrdertype keeps this rule only for type 1, so type 9 is left with no
        // rule at all.
        otherType.setRunCondition(new QFilter("ordertype", "=", "1"));
        ConvertMetaServiceHelper.save(disabled);
        ConvertMetaServiceHelper.save(otherType);
    }

    /**
     * JUnit 5 makes a new instance for each test method by default, so each test gets its own
     * service and org object.
     */
    private final IPlanOrderDropService service = new PlanOrderDropServiceImpl();
    private final DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");

    @Test
    void dropsEachPlanOrderIntoATargetBill() {
        DynamicObject first = order("D-1", "1", 50);
        DynamicObject second = order("D-2", "1", 20);
        // An empty order type matches no configuration row; the test expects D-3 to stay undropped
        // without appearing among the errors.
        DynamicObject untyped = order("D-3", "", 10);
        configure(null);
        Map<String, Object> result = service.dropPlanOrder(ids(first, second, untyped), PLANORDER, null, null);

        // Success must hold just the two typed orders; comparing sets ignores their order.
        assertEquals(new HashSet<>(ids(first, second)), new HashSet<>((List<?>) result.get("success")));
        assertTrue(errors(result).isEmpty());
        for (DynamicObject order : new DynamicObject[]{first, second}) {
            DynamicObject stored = reload(order);
            // With no quantity given, each order is expected to drop its whole orderqty (50 and
            // 20), which makes billstatus D, dropstatus B, schedule blank and droptime set.
            assertEquals(order.getBigDecimal("orderqty"), stored.getBigDecimal("dropqty"));
            assertEquals("D", stored.getString("billstatus"));
            assertEquals("B", stored.getString("dropstatus"));
            assertEquals(" ", stored.getString("schedule"));
            assertNotNull(stored.get("droptime"));
            DynamicObject target = find(TARGET, "srcbillid", order.getPkValue())[0];
            assertEquals(order.getBigDecimal("orderqty"), target.getBigDecimal("qty"));
            // The log is found by the target bill's id. It must carry status D, the plan order's
            // id, its bill number and the dropped quantity.
            DynamicObject log = find(LOG, "targetorderid", target.getPkValue())[0];
            assertEquals(Arrays.asList("D", order.getPkValue(), order.getString("billno"), order.getBigDecimal("orderqty")),
                    Arrays.asList(log.get("dropstatus"), log.get("planorderid"), log.get("billno"), log.get("dropqty")));
        }
        assertEquals(BigDecimal.ZERO, reload(untyped).getBigDecimal("dropqty"));
    }

    @Test
    void dropsAPartWithAPassedRuleAndCompletesItLater() {
        DynamicObject order = order("L-1", "1", 50);
        // A plug-in name that is no class is logged and the drop goes on without it.
        DynamicObject configure = configure("no.such.DropPlugin");
        Map<Long, BigDecimal> qty = new HashMap<>();
        qty.put((Long) order.getPkValue(), BigDecimal.valueOf(30));
        // Drops 30 of 50 through the overload that takes RULE and a quantity map.
        service.dropPlanOrder(ids(order), PLANORDER, configure, qty, RULE);

        DynamicObject stored = reload(order);
        // After 30 of 50 the order must stay audited (C) with dropstatus C, which is part dropped
        // in dealDropRequireqty's terms.
        assertEquals(Arrays.asList("C", "C", BigDecimal.valueOf(30)), Arrays.asList(stored.get("billstatus"), stored.get("dropstatus"), stored.get("dropqty")));
        assertEquals(BigDecimal.valueOf(30), find(TARGET, "srcbillid", order.getPkValue())[0].get("qty"));

        // Null quantities now drop the remaining 20, taking dropqty to 50. That equals orderqty,
        // so D and B are expected.
        service.dropPlanOrder(ids(order), PLANORDER, configure, null, RULE);
        stored = reload(order);
        assertEquals(Arrays.asList("D", "B", BigDecimal.valueOf(50)), Arrays.asList(stored.get("billstatus"), stored.get("dropstatus"), stored.get("dropqty")));
    }

    @Test
    void reportsAMissingConfigurationRuleOrSourceField() {
        DynamicObject noConfigure = order("E-1", "1", 10);
        // A new org with no saved configuration; the order is saved again so the stored order
        // carries that org.
        noConfigure.set("proorpurorg", BusinessDataServiceHelper.newDynamicObject("bos_org"));
        save(noConfigure);
        // Type 9 maps to pm_reqbill, and both of its rules are filtered out.
        DynamicObject noRule = order("E-2", "9", 10);
        DynamicObject noSourceField = order("E-3", "1", 10);
        configure(null);

        Map<Long, String> errors = errors(service.dropPlanOrder(ids(noConfigure, noRule), PLANORDER, null, null));
        assertError(errors, noConfigure, "投放配置");
        assertError(errors, noRule, "转换规则");
        // This rule fills srcbillid from billno, so no rule field comes from id and
        // getSourceLoadField returns null.
        errors = errors(service.dropPlanOrder(ids(noSourceField), PLANORDER, null, null, rule("test_no_source", TARGET, "billno")));
        assertError(errors, noSourceField, "来源字段");
    }

    @Test
    void refusesOrdersThatCannotBeDroppedAndDropsTheRest() {
        DynamicObject notAudited = order("R-1", "1", 10);
        // A billstatus other than C fails the audited check, so R-1 and R-2 (billstatus D, all 10
        // dropped) expect the same fragment.
        notAudited.set("billstatus", "A");
        DynamicObject dropped = order("R-2", "1", 10);
        dropped.set("billstatus", "D");
        dropped.set("dropqty", BigDecimal.TEN);
        save(notAudited, dropped);
        DynamicObject tooMuch = order("R-3", "1", 10);
        DynamicObject nothing = order("R-4", "1", 10);
        DynamicObject marked = order("R-5", "1", 10);
        DynamicObject ok = order("R-6", "1", 10);
        configure(null);
        String type = PlanOrderCacheMrg.getType4PlanOrderDropStatus();
        // Marking R-5 beforehand makes addCache return false for it during the drop, as when
        // another drop of it is running.
        PlanOrderCacheMrg.addCache(type, marked.getPkValue().toString());
        Map<Long, BigDecimal> qty = new HashMap<>();
        // 11 is above the 10 left and 0 is not above zero, so both fail the quantity check.
        qty.put((Long) tooMuch.getPkValue(), BigDecimal.valueOf(11));
        qty.put((Long) nothing.getPkValue(), BigDecimal.ZERO);

        Map<String, Object> result = service.dropPlanOrder(ids(notAudited, dropped, tooMuch, nothing, marked, ok), PLANORDER, null, qty);
        // Only R-6 passes; success is compared as a list since it holds a single id.
        assertEquals(ids(ok), result.get("success"));
        Map<Long, String> errors = errors(result);
        assertError(errors, notAudited, "未审核");
        assertError(errors, dropped, "未审核");
        assertError(errors, tooMuch, "投放数量");
        assertError(errors, nothing, "投放数量");
        assertError(errors, marked, "正在投放");
        for (DynamicObject order : new DynamicObject[]{notAudited, dropped, tooMuch, nothing, marked, ok}) {
            // addCache returning true shows that no mark is left behind, for refused orders and
            // for the dropped one alike.
            assertTrue(PlanOrderCacheMrg.addCache(type, order.getPkValue().toString()), "left marked: " + order.getString("billno"));
            if (order != ok) {
                // Refused orders must keep their stored dropqty: 0 for most and 10 for R-2. ok is
                // skipped because its dropqty rose.
                assertEquals(order.getBigDecimal("dropqty"), reload(order).getBigDecimal("dropqty"));
            }
        }
    }

    @Test
    void givesBackTheQuantityWhenTheOperationFails() {
        // The plug-in names the operation run on the target bills; the test expects the error to
        // contain this name.
        DropPlugin.operation = "unknown";
        DynamicObject order = order("O-1", "1", 10);
        configure(DropPlugin.class.getName());
        Map<Long, String> errors = errors(service.dropPlanOrder(ids(order), PLANORDER, null, null));

        assertGivenBack(errors, order, "unknown");
    }

    @Test
    void savesThroughThePlugInAndUndoesAFailedWriteBack() {
        // With submit the target bills can be saved, and the failure comes from customHanleData
        // throwing for type 2.
        DropPlugin.operation = "submit";
        DynamicObject kept = order("P-1", "1", 10);
        DynamicObject failed = order("P-2", "2", 10);
        configure(DropPlugin.class.getName());
        Map<Long, String> errors = errors(service.dropPlanOrder(ids(kept, failed), PLANORDER, null, null));

        assertFalse(errors.containsKey(kept.getPkValue()));
        // The submitted target bill of P-1 is expected to have billstatus B.
        assertEquals("B", find(TARGET, "srcbillid", kept.getPkValue())[0].getString("billstatus"));
        DynamicObject stored = reload(kept);
        // P-1 must keep the plug-in's remark and its full 10 dropped, while P-2 must be wholly
        // given back.
        assertEquals(Arrays.asList("plug-in", BigDecimal.TEN), Arrays.asList(stored.get("remark"), stored.get("dropqty")));
        assertGivenBack(errors, failed, "write-back refused");
    }

    @Test
    void cancelsTheDropOfOneTargetBillOnce() {
        DynamicObject first = order("C-1", "1", 10);
        DynamicObject second = order("C-2", "1", 20);
        configure(null);
        Map<Long, BigDecimal> qty = new HashMap<>();
        // The first call drops 4 of C-1's 10 and all 20 of C-2. The second call drops C-1's other
        // 6, after which C-1 must be D.
        qty.put((Long) first.getPkValue(), BigDecimal.valueOf(4));
        service.dropPlanOrder(ids(first, second), PLANORDER, null, qty);
        // Taken before the second drop, so this is the bill for the 4.
        Object target = find(TARGET, "srcbillid", first.getPkValue())[0].getPkValue();
        service.dropPlanOrder(ids(first), PLANORDER, null, null);
        assertEquals("D", reload(first).getString("billstatus"));

        // Cancelling the same bill twice must take effect once: dropqty goes back by 4 only, and a
        // single cancel log is added.
        for (int i = 0; i < 2; i++) {
            service.canelDropPlanOrder(Collections.singletonList((Long) target), PLANORDER);
        }
        // A null id list must be accepted without an error.
        service.canelDropPlanOrder(null, PLANORDER);
        DynamicObject cancelled = reload(first);
        // 10 - 4 = 6 stays dropped, so the order is expected back at audited C and part-dropped C,
        // with schedule blank.
        assertEquals(Arrays.asList(BigDecimal.valueOf(6), "C", "C", " "),
                Arrays.asList(cancelled.get("dropqty"), cancelled.get("billstatus"), cancelled.get("dropstatus"), cancelled.get("schedule")));
        DynamicObject[] logs = find(LOG, "targetorderid", target);
        // The cancelled bill must have exactly two logs, the drop (D) first and then one cancel
        // (C).
        assertEquals(Arrays.asList("D", "C"), Arrays.asList(logs[0].get("dropstatus"), logs[1].get("dropstatus")));
        assertEquals(Arrays.asList("D", BigDecimal.valueOf(20)), Arrays.asList(reload(second).get("billstatus"), reload(second).get("dropqty")));

        // A cancel that fails, here on a deleted plan order, reaches the caller.
        Long secondTarget = (Long) find(TARGET, "srcbillid", second.getPkValue())[0].getPkValue();
        // Deleting C-2 makes cancelling its target bill fail. The test expects the
        // NullPointerException to reach the caller and no cancel log to be added.
        DeleteServiceHelper.delete(PLANORDER, new QFilter[]{new QFilter("id", "=", second.getPkValue())});
        assertThrows(NullPointerException.class, () -> service.canelDropPlanOrder(Collections.singletonList(secondTarget), PLANORDER));
        assertEquals(1, find(LOG, "targetorderid", secondTarget).length);
    }

    /** Plug-in named by the configuration: its operation is set by the test; type 2 fails the write-back. */
    public static class DropPlugin implements IDropDataCtrlService {
        /**
         * The service is given only this class's name, so tests steer the plug-in through static
         * state set before each drop.
         */
        static String operation;
        /**
         * Collects the pks of plan orders passed to failCustomHanleData by any test;
         * assertGivenBack checks that the order is among them.
         */
        static final List<Object> failed = new ArrayList<>();

        @Override
        public String getCustomOperation(String targetEntity) {
            return operation;
        }

        @Override
        public List<DynamicObject> customHanleData(DynamicObject[] planorders, Map<Object, Object> targetIds, Map<Object, DynamicObject> targets, String targetEntity) {
            for (DynamicObject planorder : planorders) {
                if ("2".equals(planorder.getString("ordertype"))) {
                    // Throwing for type 2 is how the test makes the write-back fail for P-2 only.
                    throw new IllegalStateException("write-back refused");
                }
                planorder.set("remark", "plug-in");
            }
            // Returns the plan orders as the objects to save, so the remark reaches storage.
            return Arrays.asList(planorders);
        }

        @Override
        public void failCustomHanleData(DynamicObject[] planorders, Map<Long, String> errorMap, String targetEntity) {
            for (DynamicObject planorder : planorders) {
                failed.add(planorder.getPkValue());
            }
        }
    }

    private static ConvertRuleElement rule(String id, String target, String idSource) {
        ConvertRuleElement rule = new ConvertRuleElement(id, PLANORDER, target);
        // idSource chooses where srcbillid comes from: id for a working rule, any other field for
        // a rule with no source id field.
        rule.getFieldMap().put("srcbillid", idSource);
        rule.getFieldMap().put("qty", "orderqty");
        return rule;
    }

    /** Saves the organisation's configuration: types 1 and 2 to pm_purapplybill, 9 to pm_reqbill. */
    private DynamicObject configure(String plugin) {
        DynamicObject configure = BusinessDataServiceHelper.newDynamicObject("mrp_dropconfigure");
        configure.set("org", org);
        if (plugin != null) {
            DynamicObject algoregister = BusinessDataServiceHelper.newDynamicObject("mrp_algoregister");
            algoregister.set("algoimpletcalss", plugin);
            configure.set("algoregister", algoregister);
        }
        // Types 1 and 2 share pm_purapplybill, so P-2 has a rule and can fail only in the plug-in.
        for (String[] typeTarget : new String[][]{{"1", TARGET}, {"2", TARGET}, {"9", "pm_reqbill"}}) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("mrp_dropconfigure_entry");
            row.set("ordertype", typeTarget[0]);
            row.set("targetentity", typeTarget[1]);
            configure.getDynamicObjectCollection("entryentity").add(row);
        }
        save(configure);
        return configure;
    }

    /** Saves an audited plan order of the organisation, nothing dropped. */
    private DynamicObject order(String billno, String ordertype, int orderqty) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject(PLANORDER);
        order.set("billno", billno);
        order.set("billstatus", "C");
        order.set("ordertype", ordertype);
        order.set("proorpurorg", org);
        order.set("orderqty", BigDecimal.valueOf(orderqty));
        order.set("dropqty", BigDecimal.ZERO);
        // schedule starts non-blank so that the blank the tests expect after a drop or a cancel
        // can be seen.
        order.set("schedule", "S1");
        save(order);
        return order;
    }

    private static void save(DynamicObject... objects) {
        SaveServiceHelper.save(objects);
    }

    private static List<Long> ids(DynamicObject... orders) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject order : orders) {
            ids.add((Long) order.getPkValue());
        }
        return ids;
    }

    private static DynamicObject[] find(String entity, String field, Object value) {
        return BusinessDataServiceHelper.load(entity, "", new QFilter[]{new QFilter(field, "=", value)});
    }

    private static DynamicObject reload(DynamicObject order) {
        // Reads the plan order back from storage by its pk; the [0] throws when the order has been
        // deleted.
        return find(PLANORDER, "id", order.getPkValue())[0];
    }

    @SuppressWarnings("unchecked")
    private static Map<Long, String> errors(Map<String, Object> result) {
        return (Map<Long, String>) result.get("error");
    }

    /** A drop that failed for the order: its error, its quantity back, no target bill, no log, the plug-in told. */
    private static void assertGivenBack(Map<Long, String> errors, DynamicObject order, String fragment) {
        assertError(errors, order, fragment);
        // The orders in these tests had nothing dropped before, so a full give-back leaves dropqty
        // at zero.
        assertEquals(BigDecimal.ZERO, reload(order).getBigDecimal("dropqty"));
        assertEquals(0, find(TARGET, "srcbillid", order.getPkValue()).length);
        assertEquals(0, find(LOG, "planorderid", order.getPkValue()).length);
        assertTrue(DropPlugin.failed.contains(order.getPkValue()));
    }

    private static void assertError(Map<Long, String> errors, DynamicObject order, String fragment) {
        String error = errors.get(order.getPkValue());
        // Needs both the bill number inside the brackets the messages put around it and the
        // fragment. The failure text is the error itself, or null when there is none.
        assertTrue(error != null && error.contains("【" + order.getString("billno") + "】") && error.contains(fragment), String.valueOf(error));
    }
}
