package org.quaterix.tcp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.quaterix.config.ProxyConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Резолвинг хостов в фоне с кэшированием результатов.
 * <p>
 * - при запросе уже резолвнутого хоста - отдаём результат из кэша;
 * - при первом запросе нового хоста (которого нет в кэше) - запускаем резолвинг в фоне
 * и ждём его не дольше dnsResolvingTimeout секунд; если результата нет - отвечаем null.
 * При последующих запросах результат либо станет доступен, либо тоже будет возвращён null - до появления результата.
 * - после кэширования результат доступен в течение dnsResultLifetime секунд,
 * недопустимый результат - в течение dnsInvalidResultLifetime секунд.
 */
public class BackgroundHostResolver implements HostResolver, Callable<String> {

    private static final Logger log = LoggerFactory.getLogger(BackgroundHostResolver.class);
    private static final String LOCALHOST = "127.0.0.1";


    /**
     * Entries are never removed, only replaced; a null ip marks a failed lookup kept for the
     * invalid-result lifetime.
     */
    private final Map<String, HostResolutionResult> resolvedHost = Collections.synchronizedMap(new HashMap<String, HostResolutionResult>());
    //ключ - хост
    private final Map<String, Long> toResolve = Collections.synchronizedMap(new HashMap<String, Long>());
    /**
     * Guards the snapshot-and-clear of toResolve in call() and the rescheduling check against
     * concurrent additions.
     */
    private final ReentrantLock submissionLock = new ReentrantLock();
    /**
     * Latest submitted run; while it is not done, new hosts are only queued.
     */
    private final AtomicReference<Future<String>> resolvingFuture = new AtomicReference<>();
    private final InternalExecutorApi executor;
    private final ProxyConfig proxyConfig;

    public BackgroundHostResolver(InternalExecutorApi executor, ProxyConfig proxyConfig) {
        this.executor = executor;
        this.proxyConfig = proxyConfig;
    }

    /**
     * выполняется в фоне
     */
    @Override
    public String call() {
        Set<String> hostsToResolve;
        submissionLock.lock();
        try {
            // Copy then clear under the lock, so hosts queued during this batch wait for the next
            // run and are not lost.
            hostsToResolve = new HashSet<>(toResolve.keySet());
            toResolve.clear();
        } finally {
            submissionLock.unlock();
        }

        for (String hostToResolve : hostsToResolve) {
            String resolved = resolveHost(hostToResolve);
            if (isValidResolved(resolved)) {
                saveResult(hostToResolve, resolved, TimeUnit.SECONDS.toMillis(proxyConfig.getDnsResultLifetime()));
            } else {
                //чтобы избежать частого повторного резолвинга - если результат "недопустимый" -- запрещаем повторный резолвинг на определённое время
                saveResult(hostToResolve, null, TimeUnit.SECONDS.toMillis(proxyConfig.getDnsInvalidResultLifetime()));
            }
        }

        submissionLock.lock();
        try {
            // A run resubmits itself for hosts queued while it was resolving.
            if (!toResolve.isEmpty()) {
                //если набралось еще -- запускаем еще
                log.debug("Rescheduling resolving");
                resolvingFuture.set(executor.submit(this, "BackgroundHostResolver"));
            }
        } finally {
            submissionLock.unlock();
        }

        return null;
    }

    private boolean isValidResolved(String rawResolved) {
        //но будем помнить, что возможно некорректные DNS-серверы отдают не "ничего" (null), а "localhost"
        // -- что может даже стать кэшированным результатом
        // => проверяем в том числе и на такой вариант
        String resolved = StringUtils.trimToNull(rawResolved);
        return resolved != null && !resolved.equals(LOCALHOST);
    }

    private void saveResult(String hostToResolve, String resolved, long millis) {
        // Expiry is absolute: now plus lifetime, e.g. now=1000 ms and 300 s gives 301000.
        resolvedHost.put(hostToResolve, new HostResolutionResult(resolved, System.currentTimeMillis() + millis));
    }

    private String resolveHost(String host) {
        try {
            log.trace("Starting resolving host {}...", host);
            String result = InetAddress.getByName(host).getHostAddress();
            log.trace("Host {} resolved to IP {}", host, result);
            return result;
        } catch (UnknownHostException e) {
            log.debug("Unknown host {}: {}", host, e.getMessage());
            // The resolv.conf fallback is tried only for UnknownHostException; other errors give
            // null.
            return DnsResolveUtils.resolveFromConfig(host);
        } catch (Exception e) {
            log.debug("Unknown host {}: {}", host, e.getMessage());
            return null;
        }
    }

    @Override
    public String resolve(String host) {
        // A cached failure returns null until it expires, without resubmitting.
        HostResolutionResult resolved = resolvedHost.get(host);
        if (resolved == null) {
            log.trace("No result yet for host {}. To submit to resolve", host);
            return submitToResolve(host);
        }
        if (isExpired(resolved)) {
            log.trace("Expired result for host {}. To submit to resolve", host);
            return submitToResolve(host, resolved);
        }

        String result = resolved.getIp();
        log.trace("Cached resolved result {} for host {}", result, host);
        return result;
    }

    private String getResolved(String host) {
        HostResolutionResult resolved = resolvedHost.get(host);
        if (resolved != null && !isExpired(resolved)) {
            return resolved.getIp();
        }
        return null;
    }

    private String submitToResolve(String host) {
        submissionLock.lock();
        try {
            toResolve.put(host, System.currentTimeMillis());
        } finally {
            submissionLock.unlock();
        }

        Future<String> existFuture = resolvingFuture.get();
        // The running batch picks the host up when it reschedules; this caller gets null now.
        if (existFuture != null && !existFuture.isDone()) {
            log.trace("Already submitted"); //результат "на подходе" - при последующем запросе он уже "готов"
            return null;
        }

        Future<String> result = executor.submit(this, "BackgroundHostResolver");
        resolvingFuture.set(result);

        try {
            //не дольше dnsResolvingTimeout секунд
            result.get(proxyConfig.getDnsResolvingTimeout(), TimeUnit.SECONDS);
            // The answer is read from the cache; the future itself always yields null.
            String resolved = getResolved(host);
            if (resolved != null) {
                log.trace("Resolved result {} for host {}", resolved, host);
            }
            return resolved;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            return null;
        } catch (TimeoutException e) {
            //если не удалось резолвнуть за отведённое время -- считаем, что функция вернула null;
            //результат рано или поздно появится -- он станет доступен при последующем вызове resolve(String)
            log.trace("Host resolving not finished in {} seconds", proxyConfig.getDnsResolvingTimeout());
            return null;
        }
    }

    /**
     * отправляет хост на повторный резолвинг;
     * если актуальный результат не получен - возвращает устаревший.
     */
    private String submitToResolve(String host, HostResolutionResult expiredResult) {
        // Prefers a fresh result obtained within the timeout, else the stale ip, which is null if
        // the stale entry was a failure.
        String actualIp = submitToResolve(host);
        if (actualIp != null) {
            return actualIp;
        }
        return expiredResult.getIp();
    }

    private boolean isExpired(HostResolutionResult resolved) {
        // Strictly greater, so a result is still valid at exactly its expiry time.
        return System.currentTimeMillis() > resolved.getExpiryTime();
    }

}
