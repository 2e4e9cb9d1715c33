/*
 * Stand-in for the HR base platform's version change data of one entity.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;

public class VersionChangeRespData {
    private final DynamicObject[] newDynamicObjects;

    public VersionChangeRespData(DynamicObject[] newDynamicObjects) {
        this.newDynamicObjects = newDynamicObjects;
    }

    public DynamicObject[] getNewDynamicObjects() {
        return newDynamicObjects;
    }
}
