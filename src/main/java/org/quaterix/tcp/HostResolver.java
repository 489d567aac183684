package org.quaterix.tcp;

/**
 * чтобы не заботиться о том, что хотелось бы резолвить хост относительно быстро.
 * Aка "умный DNS"
 */
public interface HostResolver {

    /**
     * Returns an IP string, or null when no result is available or lookup failed.
     */
    String resolve(String host);
    
}
