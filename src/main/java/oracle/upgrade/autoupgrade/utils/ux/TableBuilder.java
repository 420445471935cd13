/*
 * Builds a text table of rows of type T for the console commands and the job details. Each
 * column has a header and a getter that gives the cell of a row; createString lays out the rows
 * given, so one builder can print changing rows again and again. Cells are left aligned and
 * padded to the widest cell or header of their column; a null cell is empty. For example two
 * columns, Job# and DB_NAME, over one row give:
 *
 *   +----+-------+
 *   |Job#|DB_NAME|
 *   +----+-------+
 *   | 100|db1    |
 *   +----+-------+
 *
 * Numbers are right aligned, all other cells left aligned.
 */
package oracle.upgrade.autoupgrade.utils.ux;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class TableBuilder<T> {

    private final List<String> headers = new ArrayList<>();
    private final List<Function<? super T, ?>> getters = new ArrayList<>();

    /**
     * Adds a column after the existing ones.
     *
     * @param header the column title
     * @param getter gives the cell of a row
     */
    public synchronized void addColumn(String header, Function<? super T, ?> getter) {
        headers.add(header);
        getters.add(getter);
    }

    /**
     * @param rows the rows, in the order printed
     * @return the table, lines separated by the system line separator, without a final one
     */
    public synchronized String createString(List<T> rows) {
        final int columns = headers.size();
        final int[] widths = new int[columns];
        final List<Object[]> cells = new ArrayList<>();
        for (int c = 0; c < columns; c++) {
            widths[c] = headers.get(c).length();
        }
        for (T row : rows) {
            final Object[] line = new Object[columns];
            for (int c = 0; c < columns; c++) {
                line[c] = getters.get(c).apply(row);
                widths[c] = Math.max(widths[c], text(line[c]).length());
            }
            cells.add(line);
        }
        final String nl = System.lineSeparator();
        final StringBuilder border = new StringBuilder("+");
        for (int width : widths) {
            border.append("-".repeat(width)).append('+');
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(border).append(nl).append('|');
        for (int c = 0; c < columns; c++) {
            sb.append(pad(headers.get(c), widths[c], false)).append('|');
        }
        sb.append(nl).append(border);
        for (Object[] line : cells) {
            sb.append(nl).append('|');
            for (int c = 0; c < columns; c++) {
                sb.append(pad(text(line[c]), widths[c], line[c] instanceof Number)).append('|');
            }
        }
        if (!cells.isEmpty()) {
            sb.append(nl).append(border);
        }
        return sb.toString();
    }

    private static String text(Object cell) {
        return cell == null ? "" : cell.toString();
    }

    private static String pad(String text, int width, boolean right) {
        final String fill = " ".repeat(width - text.length());
        return right ? fill + text : text + fill;
    }
}
