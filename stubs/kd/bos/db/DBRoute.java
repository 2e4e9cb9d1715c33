/*
 * Stand-in for the platform's database route: one store serves every route.
 */
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
