/* Stand-in for the platform's class of this name: names the database a statement runs on; the
 * stand-in has one store. */
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
