/*
 * Base class for types that record changes. Each instance gets the history table for its concrete
 * runtime class through ChangeableController, so all instances of one subclass share one buffer.
 */
package net.drasavel.core.arhitecture.changeabel;

@SuppressWarnings("unused")
public abstract class Changeable {

    private final ChangeableTable changeableTable;

    protected Changeable() {
        changeableTable = ChangeableController.initChangeableTable(this.getClass());
    }

    public void change(int idBase, int idChanger, short changeType, String oldValue, String newValue) {
        changeableTable.saveChange(new Change(idBase, idChanger, changeType, oldValue, newValue));
    }

    /**
     * String.valueOf turns a null value into the text "null", not a null column.
     */
    public void change(int idBase, int idChanger, short changeType, Object oldValue, Object newValue) {
        changeableTable.saveChange(new Change(idBase, idChanger, changeType, String.valueOf(oldValue), String.valueOf(newValue)));
    }
}
