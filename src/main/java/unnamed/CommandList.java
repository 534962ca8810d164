package unnamed;

import java.util.Vector;

/**
 * The game's one list: a Vector with the index-first insert, removeAt and swap its callers use.
 */
public class CommandList extends Vector {

    /** A menu list's selected row and its visible window. */
    public int cursor, firstIndex, lastIndex, visibleRows;

    /** The member a confused unit turns on. */
    public int targetIndex;

    public CommandList() {
    }

    public CommandList(int capacity) {
        super(capacity);
    }

    public final void insert(int index, Object value) {
        // Vector takes the value first, and this takes the index first.
        insertElementAt(value, index);
    }

    public final void removeAt(int index) {
        removeElementAt(index);
    }

    public final void swap(int i, int j) {
        // The swap goes through a temporary. When i equals j the list is unchanged, and
        // out-of-range indexes throw.
        Object value = elementAt(i);
        setElementAt(elementAt(j), i);
        setElementAt(value, j);
    }
}
