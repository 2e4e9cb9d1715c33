/*
 * Stand-in for the HR base platform's SQL helper. It runs the one statement form the service
 * sends, "update <table> set f<field> = ? where f<field> = ?", on the store's rows of the table's
 * entity, and returns the number of rows changed.
 */
package kd.hr.hbp.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class HRDBUtil {
    private static final Pattern UPDATE = Pattern.compile(
            "update\\s+t_(\\S+)\\s+set\\s+f(\\w+)\\s*=\\s*\\?\\s+where\\s+f(\\w+)\\s*=\\s*\\?", Pattern.CASE_INSENSITIVE);

    public static int update(DBRoute route, String sql, Object[] params) {
        Matcher matcher = UPDATE.matcher(sql.trim());
        if (!matcher.matches()) {
            throw new UnsupportedOperationException("unsupported sql: " + sql);
        }
        QFilter filter = new QFilter(matcher.group(3), "=", params[1]);
        int count = 0;
        for (DynamicObject row : DB.rows(matcher.group(1))) {
            if (filter.test(row)) {
                row.set(matcher.group(2), params[0]);
                count++;
            }
        }
        return count;
    }
}
