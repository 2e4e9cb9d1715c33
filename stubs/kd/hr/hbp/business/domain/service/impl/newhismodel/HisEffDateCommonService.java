/*
 * Stand-in for the HR base platform's history-model date service.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.Date;

import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HisEffDateCommonService {
    private static final HisEffDateCommonService INSTANCE = new HisEffDateCommonService();

    public static HisEffDateCommonService getInstance() {
        return INSTANCE;
    }

    /** The open end of a version, 2999-12-31, whatever the given time zone. */
    public Date getDate2999(String timeZone) {
        return HRDateTimeUtils.getSysMaxDate();
    }
}
