/*
 * Blocks the caller until none of the supplied thread ids is still alive in the JVM. Every five
 * seconds it reads the live thread ids and compares them, as decimal strings, with the given list.
 * While any match remains, it logs the name of every JVM thread. When none remains, it logs one
 * message and returns true, the only value it ever returns.
 */
package oracle.upgrade.autoupgrade.utils.threads;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;

public class CheckThreads {
  
	/**
	 * Polls the JVM threads until none of the given thread ids is alive anymore.
	 */
	public static boolean areDbUpgradThreadsDead(List<String> listThreadsIds,
			UpgLogger logger) {
		
		int sleep = 5000;
		boolean match = true;
		while(match) {
			ThreadMXBean bean = ManagementFactory.getThreadMXBean();
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
				// An interrupt during the sleep skips this pass's check and starts a new wait.
				continue;
			}

			long[] ids = bean.getAllThreadIds();
			List<String> list = new ArrayList<>();
			for (long id : ids) {
				list.add(String.valueOf(id));
			}
		
			// disjoint is true once no given id appears among the live ids; an empty input list
			// ends the loop on the first pass.
			boolean threads = Collections.disjoint(listThreadsIds, list);
		
			if (threads) {
				logger.error(AppContext.lang.entxt("NO_THREADS_CHECK_THREADS"));
				match = false;
				continue;
			}
			Thread.getAllStackTraces()
					.keySet()
					.iterator()
					.forEachRemaining(c -> logger.error(AppContext.lang.entxt("THREAD_ALIVE"), c.getName()));
		}

		return true;
	}

}
