/*
 * Stand-in for the platform's transactions: each handle remembers the store as it was when it
 * opened.
 */
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
