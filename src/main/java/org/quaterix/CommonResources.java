package org.quaterix;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.quaterix.config.ProxyConfig;
import org.quaterix.utils.InternalExecutor;

/**
 * Eager singleton shared by all proxy instances. QuateRix takes its pool from here at
 * construction, so setPool must be called before any QuateRix is built.
 */
public class CommonResources {
    private ProxyConfig proxyConfig = null;
    /**
     * A plain HashMap keyed by instance number; putProxyModel replaces an existing model under the
     * same key.
     */
    private Map<Integer, ProxyModel> serviceModels = new HashMap<>();
    private InternalExecutor pool;

    private CommonResources(){}

    private static final CommonResources INSTANCE = new CommonResources();

    public static CommonResources getInstance(){
        return INSTANCE;
    }

    /**
     * Returns the map's live entry view, not a copy.
     */
    public Set<Map.Entry<Integer, ProxyModel>> entrySet(){
        return serviceModels.entrySet();
    }

    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    public void setProxyConfig(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    public ProxyModel getProxyModel(Integer key) {
        return serviceModels.get(key);
    }

    public void putProxyModel(Integer key, ProxyModel value) {
        serviceModels.put(key, value);
    }

    public void setPool(InternalExecutor pool){
        this.pool = pool;
    }

    public InternalExecutor getPool(){
        return pool;
    }
}
