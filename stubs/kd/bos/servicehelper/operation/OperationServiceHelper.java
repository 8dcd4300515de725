// Stand-in for the platform's operations: save stores; submit and audit also set billstatus B and C;
// any other operation stores nothing and fails every object.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objects) {
        String status = "submit".equals(operation) ? "B" : "audit".equals(operation) ? "C" : null;
        if (status == null && !"save".equals(operation)) {
            return new OperationResult(new ArrayList<>(), "operation " + operation + " does not exist on " + entity);
        }
        List<Object> pks = new ArrayList<>();
        for (DynamicObject object : objects) {
            if (status != null) {
                object.set("billstatus", status);
            }
            pks.add(object.getPkValue());
        }
        SaveServiceHelper.save(objects);
        return new OperationResult(pks, "");
    }
}
