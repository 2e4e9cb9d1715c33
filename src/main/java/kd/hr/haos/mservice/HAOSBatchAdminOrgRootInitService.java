/*
 * Initializes the root administrative organization from a batch of init rows. save runs the full
 * validation and persists only when no row has an error, first giving one row the platform root
 * id; validate runs the same checks for reporting only. Both reach validateInfoForRootOrg, which
 * writes an error or success message per init key into the shared out-param. changeStatus loads
 * the batch's rows from ten related org entities and updates them inside one new transaction. When
 * the target status is "2", it also syncs the root org and, after the transaction ends, adds
 * management-relationship strategies for it.
 */
package kd.hr.haos.mservice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.adminorg.AdminOrgUnitSyncService;
import kd.hr.haos.business.service.adminorg.strategy.OrgStrategyService;
import kd.hr.haos.business.servicehelper.AdminOrgInitValidateServiceHelper;
import kd.hr.haos.business.servicehelper.AdminOrgRootInitValitateServiceHelper;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织根节点批量初始化服务
 */
public class HAOSBatchAdminOrgRootInitService extends HAOSBatchAdminOrgInitService {
    private static final Log LOG = LogFactory.getLog(HAOSBatchAdminOrgRootInitService.class);

    /**
     * An empty init map does nothing. A single failing row blocks the whole save, because saving
     * depends on an empty validation result.
     */
    @Override
    public void save() {
        Map<Long, DynamicObject> initKeyAdminOrgMap = getInitDynamicObjectMapOld();
        if (!CollectionUtils.isEmpty(initKeyAdminOrgMap)) {
            Map<Long, List<String>> validateResult = validateInfoForRootOrg(initKeyAdminOrgMap);
            if (CollectionUtils.isEmpty(validateResult)) {
            	DynamicObject[] dynamicObjects = initKeyAdminOrgMap.values().toArray(new DynamicObject[0]);
            	// Only the first element in the map's value iteration order gets the platform root
            	// id, and other rows keep their own ids. In a one-row batch, that row becomes the
            	// root.
            	dynamicObjects[0].set("id", PlatformRootUtils.getLongRootIdOfPlatform());
                saveInfo(initKeyAdminOrgMap);
            }
        }
    }

    /**
     * The returned error map is discarded here. The caller sees results only through the messages
     * validateInfoForRootOrg adds to the out-param.
     */
    @Override
    public void validate() {
        Map<Long, DynamicObject> initKeyAdminOrgMap = getInitDynamicObjectMapOld();
        if (!CollectionUtils.isEmpty(initKeyAdminOrgMap)) {
            validateInfoForRootOrg(initKeyAdminOrgMap);
        }
    }

    /**
     * Returns init key to error messages; an empty map means every row passed. Each helper appends
     * to the same validateResult, so messages for a row appear in the order the checks run.
     */
    public Map<Long, List<String>> validateInfoForRootOrg(Map<Long, DynamicObject> initKeyAdminOrgMap) {

        Map<String, Object> map = getInfoWithMap();
        // The "data" list is passed to the empty-value and database-enabled checks and also sets
        // the result map's initial capacity.
        List<Map<String, Object>> mapResult = (List<Map<String, Object>>)map.get("data");

        Map<Long, List<String>> validateResult = new HashMap<>(mapResult.size());

        // 非空校验
        AdminOrgRootInitValitateServiceHelper.validateIsEmpty(initKeyAdminOrgMap, validateResult, mapResult);

        // 编号不能重复
        AdminOrgInitValidateServiceHelper.validateUniqueNumber(initKeyAdminOrgMap, validateResult, true);
        // 名称校验
        AdminOrgInitValidateServiceHelper.validateName(initKeyAdminOrgMap, validateResult);
        // 数据长度校验
        AdminOrgInitValidateServiceHelper.validateLength(initKeyAdminOrgMap, validateResult);
        // 日期校验
        AdminOrgInitValidateServiceHelper.validateDate(initKeyAdminOrgMap, validateResult);
        // 层级模型校验
        AdminOrgInitValidateServiceHelper.validateLevel4Model(initKeyAdminOrgMap, validateResult);
        // 组织类型校验
        AdminOrgInitValidateServiceHelper.validateAdminorgType(initKeyAdminOrgMap, validateResult, true);
        // 启用停用数据校验
        AdminOrgInitValidateServiceHelper.validateDataEffective(initKeyAdminOrgMap, validateResult);
        // 数据库已启用校验
        AdminOrgInitValidateServiceHelper.validateDatabaseEnable(initKeyAdminOrgMap, validateResult, mapResult);
        // 使用范围校验
        AdminOrgInitValidateServiceHelper.validateDatabaseUseRange(initKeyAdminOrgMap, validateResult);
        // 关联组织校验
        AdminOrgInitValidateServiceHelper.validateOrg(initKeyAdminOrgMap, validateResult);

        // Copying the keys lets failed keys be removed without changing the caller's map.
        Set<Long> allInitKeys = new HashSet<>(initKeyAdminOrgMap.keySet());

        LOG.info("validateInfoForRootOrg" + validateResult.toString());
        if (!CollectionUtils.isEmpty(validateResult)) {
            validateResult.forEach((initKey, errorInfos) -> {
                // A row's messages are joined into one string, so ["a", "b"] becomes "a;b".
                getInitOutParam().addErrorMsg(initKey, String.join(";", errorInfos));
                allInitKeys.remove(initKey);
            });
        }

        // Every key not removed above passed all checks and gets a success message with null extra
        // fields.
        allInitKeys
            .forEach(initKey -> getInitOutParam().addSuccessMsg(initKey, null, null));
        return validateResult;
    }

    /**
     * All reads happen before the transaction opens. The transaction then contains only the
     * updates and the optional root sync.
     */
    @Override
    public void changeStatus() {
        HRBaseServiceHelper orgDetailServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject[] orgDetails = queryDataByServiceHelper(orgDetailServiceHelper);

        HRBaseServiceHelper groupServiceHelper = new HRBaseServiceHelper("haos_adminorggroup");
        DynamicObject[] groups = queryDataByServiceHelper(groupServiceHelper);

        HRBaseServiceHelper companyServiceHelper = new HRBaseServiceHelper("haos_adminorgcompany");
        DynamicObject[] companys = queryDataByServiceHelper(companyServiceHelper);

        HRBaseServiceHelper departmentServiceHelper =
            new HRBaseServiceHelper("haos_adminorgdepartment");
        DynamicObject[] departments = queryDataByServiceHelper(departmentServiceHelper);

        HRBaseServiceHelper structServiceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        DynamicObject[] structs = queryDataByServiceHelper(structServiceHelper);

        HRBaseServiceHelper sortCodeServiceHelper = new HRBaseServiceHelper("haos_orgsortcode");
        DynamicObject[] sortCodes = queryDataByServiceHelper(sortCodeServiceHelper);

        HRBaseServiceHelper orgCoopServiceHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        DynamicObject[] orgCoops = queryDataByServiceHelper(orgCoopServiceHelper);

        HRBaseServiceHelper teamOrgServiceHelper = new HRBaseServiceHelper("haos_adminorgteam");
        DynamicObject[] teamOrgs = queryDataByServiceHelper(teamOrgServiceHelper);

        HRBaseServiceHelper teamOrgStructServiceHelper =
            new HRBaseServiceHelper("haos_adminorgstructure");
        DynamicObject[] teamOrgStructs = queryDataByServiceHelper(teamOrgStructServiceHelper);
         
        HRBaseServiceHelper businessfileServiceHelper =
                new HRBaseServiceHelper("haos_orgbusinessfile");
            DynamicObject[] businessfiles = queryDataByServiceHelper(businessfileServiceHelper);

        long start = System.currentTimeMillis();
        // The new transaction is separate from any caller transaction. If any update or the sync
        // throws, it is marked for rollback so the writes in this block are undone together. The
        // exception is logged and rethrown, so the caller is told of the failure.
        TXHandle txHandle = TX.requiresNew();
        try {
            orgDetailServiceHelper.update(orgDetails);
            groupServiceHelper.update(groups);
            companyServiceHelper.update(companys);
            departmentServiceHelper.update(departments);
            structServiceHelper.update(structs);
            sortCodeServiceHelper.update(sortCodes);
            orgCoopServiceHelper.update(orgCoops);
            orgCoopServiceHelper.update(teamOrgs);
            teamOrgStructServiceHelper.update(teamOrgStructs);
            businessfileServiceHelper.update(businessfiles);
            // The root row is found by this batch number, the current-version flag and the
            // platform root id together. It is synced only if such a row exists.
            if ("2".equals(getTargetStatus())) {
                // 激活时同步根组织
                DynamicObject[] dynamicObjects = orgDetailServiceHelper.loadDynamicObjectArray(
                    "haos_adminorgdetail", new QFilter[] {
                        new QFilter("initbatch", "=", getInitInParam().getBatchNumber()),
                        new QFilter("iscurrentversion", "=", "1"),
                        new QFilter("id", "=", PlatformRootUtils.getLongRootIdOfPlatform())});
                if (!ArrayUtils.isEmpty(dynamicObjects)) {
                	AdminOrgUnitSyncService.getInstance().syncUpdateRootOrg(dynamicObjects[0]);
                }
            }
            // The processed count is the number of detail rows read before the transaction.
            LOG.info("根节点批次号: {}, 初始状态: {}, 目标状态 {}, 共处理数据量{}",
                getInitInParam().getBatchNumber(), "0",
                "2", orgDetails.length);
        } catch (Exception e) {
            LOG.error("kd.hr.haos.mservice.HAOSBatchAdminOrgRootInitService.changeStatus Exception ", e);
            txHandle.markRollback();
            throw e;
        } finally {
            // Closing in finally always ends the transaction, whether or not rollback was marked,
            // and the elapsed time is logged either way.
            txHandle.close();
            long end = System.currentTimeMillis();
            String logInfo = "kd.hr.haos.mservice.HAOSBatchAdminOrgRootInitService."
                + "changeStatus is end. cast=" + (end - start) + "ms";
            LOG.info(logInfo);
        }
        
        // 进行组织管理关系策略的添加
        // 激活态创建
        if ("2".equals(getTargetStatus())) {
            // 查询本批次的根组织
            DynamicObject[] dynamicObjects = orgDetailServiceHelper.loadDynamicObjectArray(
            		    "haos_adminorgdetail", new QFilter[] {
            		        new QFilter("initbatch", "=", getInitInParam().getBatchNumber()),
            		        new QFilter("iscurrentversion", "=", "1"),
                        new QFilter("id", "=", PlatformRootUtils.getLongRootIdOfPlatform())});
            // This query runs after the transaction has closed, so strategy creation is not
            // covered by the rollback above; it is reached only when the updates succeeded. With
            // no current root row for this batch, no strategy is added.
            if (!ArrayUtils.isEmpty(dynamicObjects)) {
                // 添加管理关系策略
                OrgStrategyService.getInstance().addStrategy4Init(Arrays.asList(dynamicObjects));
                // Only the first row's id is logged, though all loaded rows are passed to the
                // strategy service.
                LOG.info("根节点添加管理关系策略{}", dynamicObjects[0].get("id"));
            }
        }
    }
}
