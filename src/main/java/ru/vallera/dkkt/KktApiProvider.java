package ru.vallera.dkkt;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The interface for getting an agent for use in other applications
 *
 */
public interface KktApiProvider {
	/**
	 * Get agent list instances
	 * @return agent instances
	 */
	List<KktApi> getKktApiList();

	/**
	 * @return common thread pool
	 */
	ExecutorService getPool();
}
