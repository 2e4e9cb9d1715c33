/*
 * Finds the staffing dimension configurations that name a given bill key. Every configuration is
 * loaded with no query condition. A configuration is kept once as soon as any one of its entry
 * rows carries that key, so each match appears once in the result.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 编制维度配置仓储
 */
public class StaffDimensionRepository {

    private static final StaffDimensionRepository INSTANCE = new StaffDimensionRepository();

    /**
     * The eager singleton above means all callers share this one helper.
     */
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_staffdimension");

    private StaffDimensionRepository() {
    }

    public static StaffDimensionRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 查询分录中配置了该单据的编制维度
     *
     * @param staffbill 单据标识
     * @return 编制维度配置
     */
    public DynamicObject[] queryStaffDynamicdimensionByStaffbill(String staffbill) {
        // 过滤条件不作用于分录，在内存中按分录的单据标识过滤
        return Arrays.stream(helper.query("staffdimension,entryentity", new QFilter[0]))
                .filter(dimension -> dimension.getDynamicObjectCollection("entryentity").stream()
                        .anyMatch(entry -> HRStringUtils.equals(entry.getString("staffbill"), staffbill)))
                .toArray(DynamicObject[]::new);
    }
}
