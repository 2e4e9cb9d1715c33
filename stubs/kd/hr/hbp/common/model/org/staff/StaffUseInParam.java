/*
 * Stand-in for the HR base platform's staff use parameter: the bill whose staff is meant.
 */
package kd.hr.hbp.common.model.org.staff;

public class StaffUseInParam {
    private Long billId;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }
}
