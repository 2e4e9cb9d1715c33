/*
 * Rebuilds the staffing occupancy rows of the given people from the start date on, based on their
 * position-and-organization relations. Rows with a bill id stay as they are. The other rows are
 * first deleted or cut short, then one new row is saved for each relation still in effect on or
 * after the start date. The occupancy query runs before any new row exists, so only rows present
 * before the call can be deleted or ended.
 */
package kd.hr.haos.business.application.impl.staff;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.application.staff.ISyncPersonStaffApplication;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 人员编制同步应用服务实现
 */
public class SyncPersonStaffApplicationImpl implements ISyncPersonStaffApplication {

    private static final Log LOG = LogFactory.getLog(SyncPersonStaffApplicationImpl.class);

    /**
     * 只重建非单据产生的占用（billid 为空或0）：开始日期及以后开始的删除，跨开始日期的在前一天失效，
     * 再由开始日期及以后仍生效的任职经历各生成一条占用
     *
     * @param personIds 人员ID列表
     * @param startDate 开始日期
     * @param fromRpc 是否由微服务调用（仅作标识，不影响同步）
     */
    @Override
    public void doSyncByPersonId(List<Long> personIds, Date startDate, boolean fromRpc) {
        HRBaseServiceHelper occupyHelper = new HRBaseServiceHelper("haos_staffoccupy");

        // 1. 处理原有的非单据占用
        DynamicObject[] occupies = occupyHelper.query("id,billid,bsed,bsled",
                new QFilter[] {new QFilter("person", "in", personIds)});
        List<Long> deleteIds = new ArrayList<>(occupies.length);
        List<DynamicObject> endOccupies = new ArrayList<>(occupies.length);
        for (DynamicObject occupy : occupies) {
            // A non-zero billid marks a row produced by a bill, and this method never changes such
            // a row, whatever its dates.
            if (occupy.getLong("billid") != 0L) {
                continue;
            }
            // With a start date of day 10, a row starting on day 12 is deleted, a row running from
            // day 1 to day 20 is ended on day 9, and a row that ended on day 8 is kept unchanged.
            if (!occupy.getDate("bsed").before(startDate)) {
                deleteIds.add(occupy.getLong("id"));
            } else if (!occupy.getDate("bsled").before(startDate)) {
                occupy.set("bsled", HRDateTimeUtils.addDays(-1, startDate));
                endOccupies.add(occupy);
            }
        }
        occupyHelper.deleteByFilter(new QFilter[] {new QFilter("id", "in", deleteIds)});
        occupyHelper.update(endOccupies.toArray(new DynamicObject[0]));

        // 2. 按开始日期及以后仍生效的任职经历生成占用
        DynamicObject[] empPosOrgRels = new HRBaseServiceHelper("hrpi_empposorgrel").query(
                "person,adminorg,position,job,laborreltype,bsed,bsled",
                new QFilter[] {new QFilter("person.id", "in", personIds)});
        List<DynamicObject> newOccupies = new ArrayList<>(empPosOrgRels.length);
        for (DynamicObject empPosOrgRel : empPosOrgRels) {
            Date bsed = empPosOrgRel.getDate("bsed");
            // An empty end date means open-ended and becomes the system maximum date, so such a
            // relation always passes the check below.
            Date bsled = empPosOrgRel.getDate("bsled") == null ? HRDateTimeUtils.getSysMaxDate() : empPosOrgRel.getDate("bsled");
            if (bsled.before(startDate)) {
                continue;
            }
            DynamicObject occupy = occupyHelper.generateEmptyDynamicObject();
            occupy.set("person", empPosOrgRel.getDynamicObject("person"));
            occupy.set("useorg", empPosOrgRel.getDynamicObject("adminorg"));
            occupy.set("position", empPosOrgRel.getDynamicObject("position"));
            occupy.set("job", empPosOrgRel.getDynamicObject("job"));
            occupy.set("laborreltype", empPosOrgRel.getDynamicObject("laborreltype"));
            // A relation from day 5 with start date day 10 yields a row from day 10, which lines
            // up with the day-9 end given to rows cut short above.
            occupy.set("bsed", bsed.before(startDate) ? startDate : bsed);
            occupy.set("bsled", bsled);
            newOccupies.add(occupy);
        }
        // billid is not set on these rows, so a later run of this method treats them as
        // rebuildable rows.
        occupyHelper.save(newOccupies.toArray(new DynamicObject[0]));
        LOG.info("doSyncByPersonId personIds:{}, startDate:{}, deleted:{}, ended:{}, added:{}",
                personIds, startDate, deleteIds.size(), endOccupies.size(), newOccupies.size());
    }
}
