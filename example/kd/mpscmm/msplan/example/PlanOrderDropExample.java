/*
 * Runs one drop and one cancel from a main method. It saves a conversion rule from mrp_planorder
 * to pm_purapplybill, a drop configuration that maps order type 1 to that target, and two audited
 * plan orders. It then drops both orders, prints the purchase requests, plan orders and drop logs,
 * cancels the drop of the first order's purchase request and prints again. Everything is saved
 * before dropPlanOrder is called, because the call is given only the orders' ids and no
 * configuration, rule or quantities.
 */
package kd.mpscmm.msplan.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mservice.mrp.planorder.api.IPlanOrderDropService;
import kd.mpscmm.msplan.mservice.service.mrp.planorder.PlanOrderDropServiceImpl;

/**
 * Does the host's part on the platform stand-in: registers a rule and a drop configuration, creates two
 * audited plan orders, drops them into purchase requests and cancels one of the drops.
 */
public class PlanOrderDropExample {
    public static void main(String[] args) {
        // The field map goes from target field to source field. Filling srcbillid from id is what
        // PlanOrderHelper.getSourceLoadField looks for. The field filled from orderqty gets the
        // drop quantity in push, not the whole order quantity.
        ConvertRuleElement rule = new ConvertRuleElement("planorder_purapply", "mrp_planorder", "pm_purapplybill");
        rule.getFieldMap().put("srcbillid", "id");
        rule.getFieldMap().put("srcbillno", "billno");
        rule.getFieldMap().put("material", "material");
        rule.getFieldMap().put("qty", "orderqty");
        ConvertMetaServiceHelper.save(rule);

        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        DynamicObject configure = BusinessDataServiceHelper.newDynamicObject("mrp_dropconfigure");
        // PlanOrderHelper.getDropConfigure finds a configuration by org id, so the configuration
        // and the orders share this one org object.
        configure.set("org", org);
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("mrp_dropconfigure_entry");
        // Order type 1 is the type both orders get, and the row points it at the rule's target
        // entity.
        row.set("ordertype", "1");
        row.set("targetentity", "pm_purapplybill");
        configure.getDynamicObjectCollection("entryentity").add(row);

        DynamicObject first = planOrder(org, "PO-0001", "steel plate", "50");
        DynamicObject second = planOrder(org, "PO-0002", "bolt", "200");
        SaveServiceHelper.save(new DynamicObject[]{configure, first, second});

        IPlanOrderDropService service = new PlanOrderDropServiceImpl();
        // Both ids are passed with a null configuration and null quantities, which leaves it to
        // the service to find the configuration and decide how much of each order to drop.
        Map<String, Object> result = service.dropPlanOrder(Arrays.asList((Long) first.getPkValue(), (Long) second.getPkValue()), "mrp_planorder", null, null);
        System.out.println("drop result: " + result);
        print("pm_purapplybill", "mrp_planorder", "mrp_dropplanorderlog");

        // The purchase request made from PO-0001 is found by srcbillid, the field the rule fills
        // from the plan order's id.
        DynamicObject target = BusinessDataServiceHelper.load("pm_purapplybill", "id", new QFilter[]{new QFilter("srcbillid", "=", first.getPkValue())})[0];
        // Cancelling takes the ids of target bills, not of plan orders.
        service.canelDropPlanOrder(Collections.singletonList((Long) target.getPkValue()), "mrp_planorder");
        System.out.println("after cancelling the drop of PO-0001:");
        print("mrp_planorder", "mrp_dropplanorderlog");
    }

    /**
     * Builds an unsaved plan order that can pass the drop checks. Its billstatus C matches
     * BillStatus.C, and with dropqty zero its whole orderqty is left to drop.
     */
    private static DynamicObject planOrder(DynamicObject org, String billno, String material, String qty) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mrp_planorder");
        order.set("billno", billno);
        order.set("billstatus", "C");
        order.set("ordertype", "1");
        order.set("proorpurorg", org);
        order.set("material", material);
        order.set("orderqty", new BigDecimal(qty));
        order.set("dropqty", BigDecimal.ZERO);
        order.set("dropstatus", "A");
        order.set("schedule", "S1");
        return order;
    }

    /**
     * Prints every stored object of each entity, loaded with an empty field list and no filter.
     */
    private static void print(String... entities) {
        for (String entity : entities) {
            System.out.println(entity + ":");
            for (DynamicObject object : BusinessDataServiceHelper.load(entity, "", new QFilter[0])) {
                System.out.println("  " + object);
            }
        }
    }
}
