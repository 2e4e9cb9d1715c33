/*
 * Stand-in for the personnel service (hrpi): the employment records ("hrpi_empposorgrel" rows,
 * with depemp, company, person references) kept in the store.
 */
package kd.hr.hrpi.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class HRPIDepempService {
    public List<DynamicObject> listEmpOrgrelDys(List<Long> depEmpIds) {
        return DB.query("hrpi_empposorgrel", new QFilter[]{new QFilter("depemp.id", "in", depEmpIds)});
    }
}
