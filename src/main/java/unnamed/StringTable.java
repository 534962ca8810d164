/*
 * Text lookup table loaded from /script/name.txt, with four strings per row: a numeric id, then a
 * name, a value and an extra. Each getter returns the first matching row's field; a missing id
 * gives a fixed fallback text or 0, and a non-numeric id or number cell throws
 * NumberFormatException.
 */
package unnamed;

public final class StringTable extends Element {

    private String[] rows;
    private int nameColumn, valueColumn, extraColumn;
    private int stride;

    public StringTable(String name) {
        nameColumn = 1;
        valueColumn = nameColumn + 1;
        extraColumn = valueColumn + 1;
        stride = 4;
        rows = Utils.loadStringMatrix("/script/" + name + ".txt");
    }

    public final String getText(int id) {
        for (int row = 0; row < rows.length / stride; row++) {
            if (id == Integer.parseInt(rows[row * stride])) {
                return rows[row * stride + nameColumn];
            }
        }
        return "Không có";
    }

    public final int getValue(int id) {
        for (int row = 0; row < rows.length / stride; row++) {
            if (Integer.parseInt(rows[row * stride]) == id) {
                return Integer.parseInt(rows[row * stride + valueColumn]);
            }
        }
        return 0;
    }

    public final int getExtra(int id) {
        for (int row = 0; row < rows.length / stride; row++) {
            if (Integer.parseInt(rows[row * stride]) == id) {
                return Integer.parseInt(rows[row * stride + extraColumn]);
            }
        }
        return 0;
    }

    /**
     * True for ids 200 to 299, both ends included.
     */
    public static boolean isSpecialId(int id) {
        if (id >= 200 && id <= 299) {
            return true;
        }
        return false;
    }
}
