/*
 * Creates one business file record per organization id from a batch of admin org versions. Each
 * record copies the id, number, name, init batch and init status, and all records are saved in one
 * call.
 */
package kd.hr.haos.business.service.adminorg.businessfile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织业务档案服务
 */
public class AdminOrgBusinessFileService {

    private static final AdminOrgBusinessFileService INSTANCE = new AdminOrgBusinessFileService();

    public static AdminOrgBusinessFileService getInstance() {
        return INSTANCE;
    }

    /**
     * 为每个行政组织新增一条业务档案，与组织同属一个初始化批次
     *
     * @param adminOrgs 行政组织版本
     * @param eventId   变动事件id
     */
    public void saveNew(DynamicObject[] adminOrgs, long eventId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgbusinessfile");
        // Keyed by admin org id: when several versions share an id, the last one's number and name
        // win, and the file keeps the position where that id first appeared.
        Map<Long, DynamicObject> businessFileMap = new LinkedHashMap<>(adminOrgs.length);
        Stream.of(adminOrgs).forEach(adminOrg -> {
            DynamicObject businessFile = helper.generateEmptyDynamicObject();
            businessFile.set("adminorg_id", adminOrg.getLong("id"));
            businessFile.set("number", adminOrg.getString("number"));
            businessFile.set("name", adminOrg.getString("name"));
            businessFile.set("initbatch", adminOrg.get("initbatch"));
            businessFile.set("initstatus", adminOrg.getString("initstatus"));
            businessFileMap.put(adminOrg.getLong("id"), businessFile);
        });
        helper.save(businessFileMap.values().toArray(new DynamicObject[0]));
    }
}
