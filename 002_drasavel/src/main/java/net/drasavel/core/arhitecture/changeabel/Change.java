/*
 * Immutable value for one change: two int ids, a short change type, and the old and new values as
 * strings. ChangeableTable buffers these and inserts each as one history row, with columns in
 * constructor order.
 */
package net.drasavel.core.arhitecture.changeabel;

public class Change {
    private final int idBase;
    private final int idChanger;
    /**
     * Stored in an int(3) column of the history table.
     */
    private final short changeType;
    private final String oldValue;
    private final String newValue;

    public Change(int idBase, int idChanger, short changeType, String oldValue, String newValue) {
        this.idBase = idBase;
        this.idChanger = idChanger;
        this.changeType = changeType;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getIdBase() {
        return idBase;
    }

    public int getIdChanger() {
        return idChanger;
    }

    public short getChangeType() {
        return changeType;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }
}
