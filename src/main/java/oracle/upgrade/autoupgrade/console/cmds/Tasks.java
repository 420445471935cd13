/*
 * Console command that prints a table of the JVM's live threads, showing each thread's id, name
 * and state, leaves out threads in the group named system, and sorts the rows by ascending thread
 * id.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.context.AppContext;

public final class Tasks extends Cmd {

    @Override
    public void execute() {
        final TableBuilder<Thread> tableBuilder = new TableBuilder<>();
        tableBuilder.addColumn(AppContext.lang.txt("TB_ID"), Thread::getId);
        tableBuilder.addColumn(AppContext.lang.txt("TB_NAME"), Thread::getName);
        tableBuilder.addColumn(AppContext.lang.txt("TB_JOBID"), Thread::getState);
        final List<Thread> threadSet = new ArrayList<>();
        // Thread.getAllStackTraces supplies a snapshot of live threads; only its keys are used and
        // the stack traces are discarded.
        for (final Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            try {
                final Thread thread = entry.getKey();
                if (!thread.getThreadGroup().getName().equals("system"))
                    threadSet.add(thread);
            }catch(NullPointerException ex){
                // thread terminated, so it has no thread group anymore
                continue;
            }
        }
        // Compares the long ids directly instead of casting a difference to int: ids 7 and 3
        // compare as 1, so thread 3 prints first.
        threadSet.sort((t1,t2)->{
            if (t1.getId() == t2.getId())
                return 0;
            return (t1.getId() < t2.getId() ? -1 : 1);
        });
        System.out.println(tableBuilder.createString(threadSet));
    }
}
