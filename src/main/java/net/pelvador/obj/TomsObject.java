package net.pelvador.obj;

import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;

public class TomsObject {

    /**
     * Both null and the literal text "null" become empty, so nn("null") returns "".
     */
    protected String nn(String string) {
        string = (string == null) ? "" : string;
        return string.equals("null") ? "" : string;
    }

    /**
     * Storage hooks for subclasses that keep a local row, such as Chat. An object with no row of
     * its own stores nothing, so the base versions report false.
     */
    public boolean load() {
        return false;
    }

    public boolean insert() {
        return false;
    }

    public boolean update() {
        return false;
    }

    public boolean delete() {
        return false;
    }

    protected void log(String string) {
        if (TomsManager.showLogs) {
            TomsLog.log(this, string);
        }
    }

    /**
     * Logs regardless of TomsManager.showLogs, unlike log(String).
     */
    protected void log2(String string) {
        TomsLog.log(this, string);
    }

    protected void log(String string, Throwable e) {
        TomsLog.log(this, string, e);
    }
}
