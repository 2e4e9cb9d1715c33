/*
 * Saves initial admin org data. For each organization, every supplied version becomes a history
 * row with a fresh id. The version with the latest effective date also becomes the current row.
 * One admin org structure row and one org team structure row follow for each organization. saveNew
 * wraps the saved rows in a version-change response, while saveNewWithInvalidHis first marks
 * stored history rows with the same numbers invalid and returns them after the new rows. Every new
 * row carries the batch number and init status 0.
 */
package kd.hr.haos.business.service.adminorg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织初始化保存服务：保存组织的历史版本、当前版本、行政组织结构与组织团队结构
 */
public class AdminOrgInitOpService {

    private static final AdminOrgInitOpService INSTANCE = new AdminOrgInitOpService();

    private static final String ADMIN_ORG_ENTITY = "haos_adminorgdetail";

    public static AdminOrgInitOpService getInstance() {
        return INSTANCE;
    }

    /**
     * 保存初始化的行政组织
     *
     * @param adminOrgs   行政组织版本，同一组织的各版本id相同
     * @param eventId     变动事件id，为0时生成新的事件id
     * @param batchNumber 初始化批次号
     * @return 本次保存的所有版本
     */
    public HisResponse<BatchVersionChangeRespData> saveNew(DynamicObject[] adminOrgs, long eventId, Long batchNumber) {
        List<DynamicObject> savedOrgs = saveVersions(adminOrgs, batchNumber);
        VersionChangeRespData versionChangeRespData = new VersionChangeRespData(savedOrgs.toArray(new DynamicObject[0]));
        // An event id of 0 is replaced by a newly generated global id; any other value is kept.
        return new HisResponse<>(new BatchVersionChangeRespData(eventId == 0L ? DB.genGlobalLongId() : eventId,
                Collections.singletonList(versionChangeRespData)));
    }

    /**
     * 保存初始化的行政组织，并将本批编码在库中的有效历史版本置为失效（datastatus 0）
     *
     * @param adminOrgs   行政组织版本，同一组织的各版本id相同
     * @param eventId     变动事件id
     * @param batchNumber 初始化批次号
     * @param initHisData 本批编码在库中的有效历史版本
     * @return 本次保存的所有版本及置为失效的历史版本
     */
    public List<DynamicObject> saveNewWithInvalidHis(DynamicObject[] adminOrgs, long eventId, Long batchNumber,
                                                     List<DynamicObject> initHisData) {
        // Stored rows are matched by number, not by id, so a stored version with the same number
        // is invalidated even when its id differs.
        Set<String> numbers = Stream.of(adminOrgs).map(dy -> dy.getString("number")).collect(Collectors.toSet());
        DynamicObject[] invalidHis = initHisData.stream().filter(his -> numbers.contains(his.getString("number")))
                .toArray(DynamicObject[]::new);
        for (DynamicObject his : invalidHis) {
            his.set("datastatus", "0");
        }
        new HRBaseServiceHelper(ADMIN_ORG_ENTITY).save(invalidHis);
        List<DynamicObject> savedOrgs = saveVersions(adminOrgs, batchNumber);
        Collections.addAll(savedOrgs, invalidHis);
        return savedOrgs;
    }

    /**
     * For org 10 given two versions, this saves two history rows with new ids and iscurrentversion
     * 0. It also saves a copy of the later version marked 1, whose id is not replaced, and all
     * three rows get boid 10. The result therefore has adminOrgs.length rows plus one per distinct
     * id.
     */
    private List<DynamicObject> saveVersions(DynamicObject[] adminOrgs, Long batchNumber) {
        // 按组织id分组，组内按生效日期排序，最后一个版本为当前版本
        Map<Long, List<DynamicObject>> orgVersionsMap = Stream.of(adminOrgs).collect(Collectors.groupingBy(
                dy -> dy.getLong("id"), LinkedHashMap::new, Collectors.toList()));
        Map<Long, DynamicObject> currentOrgMap = new LinkedHashMap<>(orgVersionsMap.size());
        List<DynamicObject> savedOrgs = new ArrayList<>(adminOrgs.length + orgVersionsMap.size());
        orgVersionsMap.forEach((orgId, versions) -> {
            versions.sort(Comparator.comparing(dy -> dy.getDate("bsed")));
            for (DynamicObject version : versions) {
                DynamicObject hisVersion = version.copy();
                hisVersion.set("id", DB.genGlobalLongId());
                savedOrgs.add(markVersion(hisVersion, orgId, "0", batchNumber));
            }
            // The current row is a second copy of the last version after the ascending sort, so
            // the latest effective date decides which version is current.
            DynamicObject currentVersion = markVersion(versions.get(versions.size() - 1).copy(), orgId, "1", batchNumber);
            currentOrgMap.put(orgId, currentVersion);
            savedOrgs.add(currentVersion);
        });
        new HRBaseServiceHelper(ADMIN_ORG_ENTITY).save(savedOrgs.toArray(new DynamicObject[0]));
        saveStructs(currentOrgMap, batchNumber);
        return savedOrgs;
    }

    /**
     * Only iscurrentversion differs between history and current rows; both are marked valid with
     * datastatus 1.
     */
    private DynamicObject markVersion(DynamicObject version, long orgId, String isCurrentVersion, Long batchNumber) {
        version.set("boid", orgId);
        version.set("iscurrentversion", isCurrentVersion);
        version.set("datastatus", "1");
        version.set("initbatch", batchNumber);
        version.set("initstatus", "0");
        return version;
    }

    /**
     * 每个组织一行行政组织结构（层级为上级层级加1，根为1）和一行组织团队结构，均为末级
     */
    private void saveStructs(Map<Long, DynamicObject> currentOrgMap, Long batchNumber) {
        HRBaseServiceHelper structHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
        // Only parents outside this batch are looked up in the stored current structure rows;
        // parents inside the batch get their level from getLevel.
        Set<Long> storedParentIds = currentOrgMap.values().stream().map(dy -> dy.getLong("parentorg.id"))
                .filter(parentId -> !currentOrgMap.containsKey(parentId)).collect(Collectors.toSet());
        Map<Long, Long> levelMap = new HashMap<>(currentOrgMap.size() + storedParentIds.size());
        Stream.of(structHelper.query("adminorg,level", new QFilter[]{new QFilter("adminorg", "in", storedParentIds),
                        new QFilter("iscurrentversion", "=", "1"), StructProjectConstants.ORG_STRUCT_FILTER.get()}))
                .forEach(struct -> levelMap.put(struct.getLong("adminorg.id"), struct.getLong("level")));
        List<DynamicObject> structs = new ArrayList<>(currentOrgMap.size());
        List<DynamicObject> orgTeamStructs = new ArrayList<>(currentOrgMap.size());
        HRBaseServiceHelper orgTeamStructHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        currentOrgMap.forEach((orgId, currentOrg) -> {
            DynamicObject struct = structHelper.generateEmptyDynamicObject();
            struct.set("adminorg_id", orgId);
            struct.set("parentorg_id", currentOrg.getLong("parentorg.id"));
            struct.set("level", getLevel(orgId, currentOrgMap, levelMap));
            struct.set("structproject_id", StructProjectConstants.ADMIN_ORG_STRUCT_PROJECT_ID);
            struct.set("iscurrentversion", "1");
            structs.add(markStruct(struct, batchNumber));

            DynamicObject orgTeamStruct = orgTeamStructHelper.generateEmptyDynamicObject();
            orgTeamStruct.set("orgteam_id", orgId);
            // Besides the id, the boid of the referenced org team object is set to the
            // organization id.
            orgTeamStruct.getDynamicObject("orgteam").set("boid", orgId);
            orgTeamStructs.add(markStruct(orgTeamStruct, batchNumber));
        });
        structHelper.save(structs.toArray(new DynamicObject[0]));
        orgTeamStructHelper.save(orgTeamStructs.toArray(new DynamicObject[0]));
    }

    private DynamicObject markStruct(DynamicObject struct, Long batchNumber) {
        struct.set("isleaf", "1");
        struct.set("initbatch", batchNumber);
        struct.set("initstatus", "0");
        return struct;
    }

    /**
     * A stored parent P at level 3, with batch org A under P and B under A, gives A level 4 and B
     * level 5. A parent that is neither in the batch nor found in stored structures leaves the org
     * at level 1. Levels are cached in levelMap, so each org is resolved once.
     */
    private long getLevel(long orgId, Map<Long, DynamicObject> currentOrgMap, Map<Long, Long> levelMap) {
        if (levelMap.containsKey(orgId)) {
            return levelMap.get(orgId);
        }
        // 先记为根层级，上级成环时不再向上递归
        levelMap.put(orgId, 1L);
        long parentId = currentOrgMap.get(orgId).getLong("parentorg.id");
        // For a cycle A to B to A reached at A first, A is set to 1, B becomes 2 from that cached
        // value, and A ends at 3, so the recursion stops.
        if (currentOrgMap.containsKey(parentId) || levelMap.containsKey(parentId)) {
            levelMap.put(orgId, getLevel(parentId, currentOrgMap, levelMap) + 1);
        }
        return levelMap.get(orgId);
    }
}
