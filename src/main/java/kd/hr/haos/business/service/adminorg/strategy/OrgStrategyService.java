/*
 * Keeps management-relation strategies of organizations enabled or disabled. Initialization reuses
 * stored strategies matched by org id or creates new ones and enables them all. Disabling flips
 * the enable flag on whatever is stored for the given ids.
 */
package kd.hr.haos.business.service.adminorg.strategy;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织管理关系策略服务
 */
public class OrgStrategyService {

    private static final OrgStrategyService INSTANCE = new OrgStrategyService();

    private final HRBaseServiceHelper strategyHelper = new HRBaseServiceHelper("haos_orgstrategy");

    public static OrgStrategyService getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化时按传入顺序为每个组织添加启用的管理关系策略，已有策略的重新启用
     *
     * @param adminOrgs 行政组织（取boid）
     */
    public void addStrategy4Init(List<DynamicObject> adminOrgs) {
        List<Long> orgIds = adminOrgs.stream().map(adminOrg -> adminOrg.getLong("boid")).collect(Collectors.toList());
        Map<Long, DynamicObject> orgStrategyMap = Stream.of(queryByOrgIds(orgIds))
                .collect(Collectors.toMap(strategy -> strategy.getLong("org.id"), Function.identity(), (a, b) -> a));
        // The output follows the order of the input orgs, and each entry is enabled whether it was
        // found or newly created.
        DynamicObject[] strategies = orgIds.stream().map(orgId -> {
            DynamicObject strategy = orgStrategyMap.get(orgId);
            if (strategy == null) {
                strategy = strategyHelper.generateEmptyDynamicObject();
                strategy.set("org_id", orgId);
            }
            strategy.set("enable", "1");
            return strategy;
        }).toArray(DynamicObject[]::new);
        strategyHelper.save(strategies);
    }

    /**
     * 禁用组织的管理关系策略
     *
     * @param orgIds 组织id
     */
    public void disableOrgStrategy(List<Long> orgIds) {
        // An org with no stored strategy is simply skipped; nothing is created when disabling.
        DynamicObject[] strategies = queryByOrgIds(orgIds);
        for (DynamicObject strategy : strategies) {
            strategy.set("enable", "0");
        }
        strategyHelper.save(strategies);
    }

    private DynamicObject[] queryByOrgIds(List<Long> orgIds) {
        return strategyHelper.query("org,enable", new QFilter[]{new QFilter("org", "in", orgIds)});
    }
}
