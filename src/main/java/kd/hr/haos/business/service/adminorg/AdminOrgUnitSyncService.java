/*
 * Pushes admin org data into the platform's base organization service. One call saves the base
 * organizations assembled from a batch of admin orgs; the other renames the platform root
 * organization.
 */
package kd.hr.haos.business.service.adminorg;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.haos.business.servicehelper.AdminOrgInitServiceHelper;
import kd.hr.haos.common.util.PlatformRootUtils;

/**
 * 行政组织同步基础组织服务
 */
public class AdminOrgUnitSyncService {

    private static final AdminOrgUnitSyncService INSTANCE = new AdminOrgUnitSyncService();

    public static AdminOrgUnitSyncService getInstance() {
        return INSTANCE;
    }

    /**
     * 为每个行政组织新增基础组织，id与行政组织相同，上级为其上级行政组织
     *
     * @param adminOrgs 行政组织
     */
    public void syncAddBaseOrgMultiThread(DynamicObject[] adminOrgs) {
        OrgUnitServiceHelper.save(AdminOrgInitServiceHelper.assembleOrgParamByAdminOrg(adminOrgs));
    }

    /**
     * 平台根组织同步根行政组织的编码和名称
     *
     * @param rootOrg 根行政组织
     */
    public void syncUpdateRootOrg(DynamicObject rootOrg) {
        // The root organization's id comes from the platform, while its number and name come from
        // the given admin org; only these three values are set on the parameter.
        OrgParam orgParam = new OrgParam();
        orgParam.setId(PlatformRootUtils.getLongRootIdOfPlatform());
        orgParam.setNumber(rootOrg.getString("number"));
        orgParam.setName(rootOrg.getString("name"));
        OrgUnitServiceHelper.save(Collections.singletonList(orgParam));
    }
}
