/*
 * Pairs the admin org of each init key with the stored history rows, so a single call can return
 * both.
 */
package kd.hr.haos.business.servicehelper.model.upgrade;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 行政组织初始化数据：初始化主键到行政组织的映射，以及本批编码在库中的历史版本
 */
public class InitDataHolder {

    private final Map<Long, DynamicObject> initKeyAdminOrgMap;

    private final List<DynamicObject> initHisData;

    public InitDataHolder(Map<Long, DynamicObject> initKeyAdminOrgMap, List<DynamicObject> initHisData) {
        // Both references are kept as passed and not copied, so later changes by the caller show
        // through the getters.
        this.initKeyAdminOrgMap = initKeyAdminOrgMap;
        this.initHisData = initHisData;
    }

    public Map<Long, DynamicObject> getInitKeyAdminOrgMap() {
        return initKeyAdminOrgMap;
    }

    public List<DynamicObject> getInitHisData() {
        return initHisData;
    }
}
