/*
 * Stand-in for the platform's operation service: "save" puts the rows into the store. No
 * validator is registered here, so the result carries no errors.
 */
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] rows, OperateOption option) {
        if ("save".equals(operationKey)) {
            for (DynamicObject row : rows) {
                DB.save(row);
            }
        }
        return new OperationResult();
    }
}
