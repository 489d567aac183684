/*
 * Process-wide static registry for the API, the executor and the host resolver. Each getter
 * returns null until its setter has run, and each setter replaces the earlier value for every
 * caller.
 */
package org.quaterix;

import org.quaterix.tcp.HostResolver;
import org.quaterix.tcp.InternalExecutorApi;

public class QuateRixApiHolder {

    private static QuateRixApi api;
    private static InternalExecutorApi pool;
    private static HostResolver hostResolver;

    public static QuateRixApi getApi() {
        return api;
    }

    public static void setApi(QuateRixApi api) {
        QuateRixApiHolder.api = api;
    }

    public static InternalExecutorApi getPool() {
        return pool;
    }

    public static void setPool(InternalExecutorApi pool) {
        QuateRixApiHolder.pool = pool;
    }

    public static HostResolver getHostResolver() {
        return hostResolver;
    }

    public static void setHostResolver(HostResolver hostResolver) {
        QuateRixApiHolder.hostResolver = hostResolver;
    }
}
