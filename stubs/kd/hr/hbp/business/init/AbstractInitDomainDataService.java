/*
 * Stand-in for the HR base platform's init framework: the host hands a service the staged rows
 * of a batch, the in-param and the status a step moves the batch to, then runs one step.
 */
package kd.hr.hbp.business.init;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.init.InitOutParam;

public abstract class AbstractInitDomainDataService {
    private Map<String, Object> infoWithMap;
    private Map<String, Object> infoWithDynamicObject;
    private InitInParam initInParam;
    private final InitOutParam initOutParam = new InitOutParam();
    private String targetStatus;

    public abstract void validate();

    public abstract void save();

    public abstract void changeStatus();

    public abstract void rollback();

    /** The framework's part: each staged row's id is its init key. */
    public void init(List<Map<String, Object>> rows, InitInParam initInParam, String targetStatus) {
        List<DynamicObject> dynamicObjects = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("hbp_initdata"));
            row.forEach(dynamicObject::set);
            dynamicObjects.add(dynamicObject);
        }
        this.infoWithMap = Collections.singletonMap("data", rows);
        this.infoWithDynamicObject = Collections.singletonMap("data", dynamicObjects);
        this.initInParam = initInParam;
        this.targetStatus = targetStatus;
    }

    public Map<String, Object> getInfoWithMap() {
        return infoWithMap;
    }

    public Map<String, Object> getInfoWithDynamicObject() {
        return infoWithDynamicObject;
    }

    public InitInParam getInitInParam() {
        return initInParam;
    }

    public InitOutParam getInitOutParam() {
        return initOutParam;
    }

    public String getTargetStatus() {
        return targetStatus;
    }
}
