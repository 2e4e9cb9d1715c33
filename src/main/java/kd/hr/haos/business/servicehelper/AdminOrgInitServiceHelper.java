/*
 * Turns rows of administrative-organization initialization data into unsaved haos_adminorgdetail
 * objects, keyed by each row's id, and also looks up base organizations and turns administrative
 * organizations into base-organization parameters. The conversion first gives each distinct number
 * one generated id, which every version of that number uses as both id and boid. It then resolves
 * organization types and parent organizations by number in bulk before building the objects. A
 * parent found in the same batch is referenced by its generated id; otherwise the stored current
 * version supplies boid and name, and an unknown parent becomes a reference with id 0.
 * Base-organization lookups pair each organization with its parent record through a second query.
 */
package kd.hr.haos.business.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.haos.business.servicehelper.model.upgrade.InitDataHolder;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行政组织初始化服务助手：初始化数据转换为行政组织，查询基础组织
 */
public class AdminOrgInitServiceHelper {

    private static final String ADMIN_ORG_ENTITY = "haos_adminorgdetail";

    /**
     * 初始化数据转换为行政组织版本
     *
     * @param initDataList 初始化数据
     * @param initMapList  初始化数据（map形式）
     * @param batchNumber  初始化批次号
     * @return 初始化主键 - 行政组织
     */
    public static Map<Long, DynamicObject> toAdminOrgDynamicObject(List<DynamicObject> initDataList,
                                                                   List<Map<String, Object>> initMapList, Long batchNumber) {
        // 同一编码的各版本共用一个组织id，即组织的boid；上级组织为本批或库中的组织
        Map<String, Long> numberIdMap = new HashMap<>(initDataList.size());
        // Ids and names are gathered for all numbers before any object is built, so a row can name
        // a parent that appears later in the list.
        Map<String, String> numberNameMap = new HashMap<>(initDataList.size());
        initDataList.stream().filter(init -> HRStringUtils.isNotEmpty(init.getString("number"))).forEach(init -> {
            // computeIfAbsent keeps the id generated for the first row of a number, so two
            // versions of number A end up with the same id and boid.
            numberIdMap.computeIfAbsent(init.getString("number"), number -> DB.genGlobalLongId());
            // putIfAbsent keeps the name from the first row of each number; when the number is a
            // parent, that name is the one its references carry.
            numberNameMap.putIfAbsent(init.getString("number"), init.getString("name"));
        });
        // Types and stored parents are each fetched with one query by number instead of one query
        // per row.
        Map<String, DynamicObject> typeMap = queryByNumber("haos_adminorgtype",
                initDataList.stream().map(init -> init.getString("adminorgtype")).collect(Collectors.toSet()), null);
        // Only current versions of stored organizations are matched, keyed by number, and a
        // duplicated number keeps the first record returned.
        Map<String, DynamicObject> storedOrgMap = queryByNumber(ADMIN_ORG_ENTITY,
                initDataList.stream().map(init -> init.getString("parentorg")).collect(Collectors.toSet()),
                new QFilter("iscurrentversion", "=", "1"));

        // A LinkedHashMap keeps the input order; if two rows share an id, the later object
        // replaces the earlier one.
        Map<Long, DynamicObject> initKeyAdminOrgMap = new LinkedHashMap<>(initDataList.size());
        for (DynamicObject init : initDataList) {
            DynamicObject adminOrg = new DynamicObject(EntityMetadataCache.getDataEntityType(ADMIN_ORG_ENTITY));
            String number = init.getString("number");
            // A row with an empty or null number is not in numberIdMap, so it gets a fresh id that
            // no other row shares.
            long id = numberIdMap.containsKey(number) ? numberIdMap.get(number) : DB.genGlobalLongId();
            adminOrg.set("id", id);
            adminOrg.set("boid", id);
            adminOrg.set("number", number);
            adminOrg.set("name", init.getString("name"));
            adminOrg.set("description", init.getString("description"));
            String typeNumber = init.getString("adminorgtype");
            if (HRStringUtils.isNotEmpty(typeNumber)) {
                // An unknown type number becomes a reference with id 0 that keeps the number,
                // which validateAdminorgType then reports as a type that does not exist.
                adminOrg.set("adminorgtype", typeMap.containsKey(typeNumber) ? typeMap.get(typeNumber)
                        : reference("haos_adminorgtype", 0L, typeNumber, null));
            }
            String parentNumber = init.getString("parentorg");
            if (HRStringUtils.isNotEmpty(parentNumber)) {
                DynamicObject storedOrg = storedOrgMap.get(parentNumber);
                // A parent in the same batch wins over a stored organization with the same number,
                // and its reference uses the id generated above.
                if (numberIdMap.containsKey(parentNumber)) {
                    adminOrg.set("parentorg", reference(ADMIN_ORG_ENTITY, numberIdMap.get(parentNumber), parentNumber,
                            numberNameMap.get(parentNumber)));
                } else {
                    // A stored parent is referenced by its boid rather than its version id. An
                    // unresolved parent keeps id 0 and its number, which validateParentOrg reports
                    // as missing.
                    adminOrg.set("parentorg", storedOrg == null ? reference(ADMIN_ORG_ENTITY, 0L, parentNumber, null)
                            : reference(ADMIN_ORG_ENTITY, storedOrg.getLong("boid"), parentNumber, storedOrg.getString("name")));
                }
            }
            adminOrg.set("bsed", init.getDate("bsed"));
            // A missing end date becomes the system maximum date, so the version stays open-ended.
            adminOrg.set("bsled", init.getDate("bsled") == null ? HRDateTimeUtils.getSysMaxDate() : init.getDate("bsled"));
            // A missing establishment date falls back to the effective date, so the check that
            // establishment is not after the effective date passes for such rows.
            adminOrg.set("establishmentdate", init.getDate("establishmentdate") == null ? init.getDate("bsed")
                    : init.getDate("establishmentdate"));
            // A missing enable value defaults to "1".
            adminOrg.set("enable", init.getString("enable") == null ? "1" : init.getString("enable"));
            adminOrg.set("initbatch", batchNumber);
            // initstatus "0" marks records whose initialization is not finished; validateHisBo
            // refuses numbers that already have stored records in this state.
            adminOrg.set("initstatus", "0");
            initKeyAdminOrgMap.put(init.getLong("id"), adminOrg);
        }
        return initKeyAdminOrgMap;
    }

    /**
     * 根组织初始化数据转换，规则同 toAdminOrgDynamicObject
     */
    public static Map<Long, DynamicObject> toAdminOrgDynamicObjectOld(List<DynamicObject> initDataList,
                                                                      List<Map<String, Object>> initMapList, Long batchNumber) {
        // Runs the same conversion as toAdminOrgDynamicObject, with no separate handling for the
        // root organization.
        return toAdminOrgDynamicObject(initDataList, initMapList, batchNumber);
    }

    /**
     * 初始化数据转换为行政组织版本，并带出本批编码在库中的有效历史版本
     *
     * @return 初始化数据
     */
    public static InitDataHolder toAdminOrgDynamicObjectWithParent(List<DynamicObject> initDataList,
                                                                   List<Map<String, Object>> initMapList, Long batchNumber) {
        Map<Long, DynamicObject> initKeyAdminOrgMap = toAdminOrgDynamicObject(initDataList, initMapList, batchNumber);
        // Numbers are taken from the converted objects, so a number with several versions is
        // queried once.
        Set<String> numbers = initKeyAdminOrgMap.values().stream().map(dy -> dy.getString("number")).collect(Collectors.toSet());
        // Loads stored versions of the batch's numbers that are not current but have datastatus
        // "1", and returns them next to the new objects.
        DynamicObject[] hisData = new HRBaseServiceHelper(ADMIN_ORG_ENTITY).query("id,number,datastatus", new QFilter[]{
                new QFilter("number", "in", numbers), new QFilter("iscurrentversion", "=", "0"),
                new QFilter("datastatus", "=", "1")});
        return new InitDataHolder(initKeyAdminOrgMap, Stream.of(hisData).collect(Collectors.toList()));
    }

    /**
     * 保存后设置初始化默认值：初始化批次、初始化状态
     *
     * @param adminOrgs   行政组织
     * @param batchNumber 初始化批次号
     */
    public static void setInitDefaultValue(DynamicObject[] adminOrgs, Long batchNumber) {
        // Sets the same batch number and initstatus "0" on saved objects that conversion put on
        // the unsaved ones.
        for (DynamicObject adminOrg : adminOrgs) {
            adminOrg.set("initbatch", batchNumber);
            adminOrg.set("initstatus", "0");
        }
    }

    /**
     * 按编码查询基础组织信息
     *
     * @param numbers    编码
     * @param onlyEnable 是否只查启用的基础组织
     * @return 编码 - 基础组织信息（org：基础组织，parent：上级基础组织）
     */
    public static Map<String, DynamicObject> getBaseOrgInfoMap(Collection<String> numbers, boolean onlyEnable) {
        QFilter filter = new QFilter("number", "in", numbers);
        // With onlyEnable false, disabled base organizations are matched too.
        if (onlyEnable) {
            filter.and("enable", "=", "1");
        }
        // If several base organizations share a number, the first one returned is kept; each value
        // carries org and parent as built by queryBaseOrgInfos.
        return queryBaseOrgInfos(filter).stream()
                .collect(Collectors.toMap(info -> info.getString("org.number"), Function.identity(), (a, b) -> a));
    }

    /**
     * 按名称查询基础组织信息
     *
     * @param names 名称
     * @return 名称 - 同名的基础组织信息
     */
    public static Map<String, List<DynamicObject>> getBaseOrgInfoMapByName(Collection<String> names) {
        // Results are grouped by name because names need not be unique, so each list holds every
        // base organization with that name.
        return queryBaseOrgInfos(new QFilter("name", "in", names)).stream()
                .collect(Collectors.groupingBy(info -> info.getString("org.name")));
    }

    /**
     * 查询已存在基础组织的id
     *
     * @param ids 组织id
     * @return 已有基础组织的id
     */
    public static Set<Long> getBaseOrgInfoMapById(Collection<Long> ids) {
        // Returns only the ids that exist as base organizations; ids with no match are left out of
        // the set.
        return Stream.of(new HRBaseServiceHelper(OrgUnitServiceHelper.ORG_ENTITY).query("id",
                new QFilter[]{new QFilter("id", "in", ids)})).map(org -> org.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 行政组织组装为基础组织参数，上级为其上级行政组织
     *
     * @param adminOrgs 行政组织
     * @return 基础组织参数
     */
    public static List<OrgParam> assembleOrgParamByAdminOrg(DynamicObject[] adminOrgs) {
        List<OrgParam> orgParams = new ArrayList<>(adminOrgs.length);
        for (DynamicObject adminOrg : adminOrgs) {
            OrgParam orgParam = new OrgParam();
            orgParam.setId(adminOrg.getLong("id"));
            orgParam.setNumber(adminOrg.getString("number"));
            orgParam.setName(adminOrg.getString("name"));
            // The parent id is read from the parentorg reference, so a parent that was referenced
            // with id 0 gives parent id 0.
            orgParam.setParentId(adminOrg.getLong("parentorg.id"));
            orgParams.add(orgParam);
        }
        return orgParams;
    }

    /**
     * Uses two queries: first the organizations that match the filter, then their parents by id.
     * Each result is a bos_org_structure object holding org and parent, and parent is null when no
     * organization has that parent id.
     */
    private static List<DynamicObject> queryBaseOrgInfos(QFilter filter) {
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper(OrgUnitServiceHelper.ORG_ENTITY);
        DynamicObject[] orgs = orgHelper.query("id,number,name,parent", new QFilter[]{filter});
        Set<Long> parentIds = Stream.of(orgs).map(org -> org.getLong("parent.id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> parentMap = Stream.of(orgHelper.query("id,number,name",
                new QFilter[]{new QFilter("id", "in", parentIds)})).collect(Collectors.toMap(org -> org.getLong("id"), Function.identity()));
        List<DynamicObject> infos = new ArrayList<>(orgs.length);
        for (DynamicObject org : orgs) {
            DynamicObject info = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_org_structure"));
            info.set("org", org);
            info.set("parent", parentMap.get(org.getLong("parent.id")));
            infos.add(info);
        }
        return infos;
    }

    /**
     * Filters by number plus the given extra filter, and a duplicated number keeps the first row
     * returned.
     */
    private static Map<String, DynamicObject> queryByNumber(String entityName, Set<String> numbers, QFilter filter) {
        return Stream.of(new HRBaseServiceHelper(entityName).query("id,number,name",
                        new QFilter[]{new QFilter("number", "in", numbers), filter}))
                .collect(Collectors.toMap(dy -> dy.getString("number"), Function.identity(), (a, b) -> a));
    }

    /**
     * Builds an in-memory reference holding only id, number and name; nothing is loaded from the
     * database.
     */
    private static DynamicObject reference(String entityName, long id, String number, String name) {
        DynamicObject reference = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        reference.set("id", id);
        reference.set("number", number);
        reference.set("name", name);
        return reference;
    }
}
