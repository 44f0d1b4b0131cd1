/* Stand-in for the platform's class of this name: names the database a statement runs on; the
 * stand-in has one store. */
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
