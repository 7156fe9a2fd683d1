/*
 * Stand-in for the platform's database route; the stand-in has one database.
 */
package kd.bos.db;

public class DBRoute {
    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    public String getName() {
        return name;
    }
}
