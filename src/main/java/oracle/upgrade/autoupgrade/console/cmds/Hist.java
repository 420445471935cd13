/*
 * Prints the console command history with its entries ordered by their integer keys, marking the
 * entry whose key equals gIdx.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.context.Constants;

public final class Hist extends Cmd {
    private final Map<Integer, String> history;
    private final int gIdx;

    /**
     * Creates a Hist Object.
     *
     * @param history command history.
     * @param gIdx    History index to highlight.
     */
    public Hist(Map<Integer, String> history, int gIdx) {
        this.history = history;
        this.gIdx = gIdx;
    }

    /**
     * Prints the command history sorted by index.
     */
    @Override
    protected void execute() {
        if (history.size() == 0) {
            System.out.println(AppContext.lang.entxt("C_EMPTY_HIST"));
            return; /* No history entries */
        }
        List<Integer> list = new ArrayList<>(history.keySet());
        // Keys are sorted here, so the output order does not depend on how the map iterates.
        Collections.sort(list);
        StringBuilder message = new StringBuilder();
        for (final int idx : list) {
            // The highlighted entry is bracketed, as "[3] -> lsj", and the others start with a
            // space, as " 2  -> help", so for single-digit keys the arrows line up.
            if (idx == gIdx) {
                message.append("[").append(idx).append("] -> ").append(history.get(idx)).append(Constants.NEW_LINE);
                continue;
            }
            message.append(" ").append(idx).append("  -> ").append(history.get(idx)).append(Constants.NEW_LINE);
        }
        // Removes the final character so the trailing line break of the last entry is not printed;
        // the empty-history return above keeps the builder from being empty here.
        System.out.println(message.deleteCharAt(message.length() - 1).toString());
    }
}
