/*
 * Stand-in for the HR base platform's staff query result: a result map per queried key.
 */
package kd.hr.hbp.common.model.org.staff;

import java.util.LinkedHashMap;
import java.util.Map;

public class StaffQueryOutParamMap extends LinkedHashMap<String, Map<String, Object>> {
}
