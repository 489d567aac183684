package org.quaterix.monitor;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.quaterix.CommonResources;
import org.quaterix.ProxyModel;
import org.quaterix.utils.InternalExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs, at debug, the state of each proxy instance and of the pool, once a minute, until
 * interrupted.
 */
public class MonitorThread implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(MonitorThread.class);
    private static final long PERIOD_MILLIS = 60_000;

    private final InternalExecutor pool;

    public MonitorThread(InternalExecutor pool) {
        this.pool = pool;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(PERIOD_MILLIS);
            } catch (InterruptedException e) {
                break;
            }
            for (Map.Entry<Integer, ProxyModel> entry : CommonResources.getInstance().entrySet()) {
                ProxyModel model = entry.getValue();
                LOG.debug("Instance {}: printer connected {}, TCP read mode {}, queue to agent {}", entry.getKey(),
                        model.getHardwareChecker().isFiscalPrinterConnected(), model.isTcpReadMode(),
                        model.getQueueToAgentSize());
            }
            ThreadPoolExecutor executor = (ThreadPoolExecutor) pool.getPool();
            LOG.debug("Pool: {} threads, {} active, {} queued, {} completed", executor.getPoolSize(),
                    executor.getActiveCount(), executor.getQueue().size(), executor.getCompletedTaskCount());
        }
    }
}
