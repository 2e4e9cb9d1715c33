/*
 * Stand-in for the HR base platform's staff query parameter: an org, a date and at most one
 * dimension value (labour relation type, job, or another dimension in "other").
 */
package kd.hr.hbp.common.model.org.staff;

import java.util.Date;
import java.util.Map;

public class StaffQueryInParam {
    private Long orgTeamId;
    private Date effDate;
    private Long laborRelTypeId;
    private Long jobId;
    private Map<String, Object> other;

    public Long getOrgTeamId() {
        return orgTeamId;
    }

    public void setOrgTeamId(Long orgTeamId) {
        this.orgTeamId = orgTeamId;
    }

    public Date getEffDate() {
        return effDate;
    }

    public void setEffDate(Date effDate) {
        this.effDate = effDate;
    }

    public Long getLaborRelTypeId() {
        return laborRelTypeId;
    }

    public void setLaborRelTypeId(Long laborRelTypeId) {
        this.laborRelTypeId = laborRelTypeId;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public Map<String, Object> getOther() {
        return other;
    }

    public void setOther(Map<String, Object> other) {
        this.other = other;
    }
}
