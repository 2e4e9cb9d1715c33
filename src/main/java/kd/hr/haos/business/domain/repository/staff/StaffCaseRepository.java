/*
 * Gives one shared access point to the staff case entity: a query by id list with a fixed field
 * list, and the creation of blank records, both through the same helper.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制凭证仓储
 */
public class StaffCaseRepository {

    private static final StaffCaseRepository INSTANCE = new StaffCaseRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_staffcase");

    private StaffCaseRepository() {
    }

    public static StaffCaseRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 按id查询编制凭证
     *
     * @param ids 编制凭证id列表
     * @return 编制凭证
     */
    public DynamicObject[] queryDyns(List<Long> ids) {
        // Only the fields named in this list are filled in the returned objects, so reading any
        // other field needs the list extended.
        return helper.query("id,personnel,adminorg,number,person,bsed,bsled,description,enable,status",
                new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * 新建空的编制凭证
     *
     * @return 编制凭证
     */
    public DynamicObject getNewEmptyDyn() {
        return helper.generateEmptyDynamicObject();
    }
}
