/*
 * Loads structure schemes by id and saves them back, through one helper on the structure scheme
 * entity that all callers share through the singleton.
 */
package kd.hr.haos.business.domain.repository.structproject;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 架构方案仓储
 */
public class StructProjectRepository {

    private static final StructProjectRepository INSTANCE = new StructProjectRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_structproject");

    public static StructProjectRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 按id查询架构方案
     */
    public DynamicObject[] loadByIds(Collection<Long> ids) {
        // Loads the entity's full objects rather than a chosen field list.
        return helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 保存架构方案
     */
    public void save(DynamicObject[] structProjects) {
        helper.save(structProjects);
    }
}
