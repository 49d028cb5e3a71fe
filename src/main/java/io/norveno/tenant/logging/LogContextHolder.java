/*
 * Keeps one active log record per thread: the thread holds a random UUID in a ThreadLocal, and the
 * record lives in a shared map under that UUID. Each init method makes a new UUID, points the
 * current thread at it, stores a new record and returns it, and later code on the same thread
 * reaches it through getActualLog(). Cleanup takes two calls in order: clearActual() drops the map
 * entry, then unset() drops the thread's key, since after unset() the entry can no longer be found
 * from this thread.
 */
package io.norveno.tenant.logging;

import io.norveno.tenant.logging.amqp.AmqpListenerLog;
import io.norveno.tenant.logging.http.HttpLog;
import io.norveno.tenant.logging.schedule.ScheduleLog;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogContextHolder {

    private static final Logger log = LoggerFactory.getLogger(LogContextHolder.class);

    private static final ThreadLocal<String> contextHolder = new ThreadLocal<>();

    /**
     * Static, so every instance, not only the lazy singleton, sees the same records.
     */
    private static final ConcurrentHashMap<String, GeneralLog> logMap = new ConcurrentHashMap<>();


    private static class LazyHolder {
        static final LogContextHolder INSTANCE = new LogContextHolder();
    }

    public static LogContextHolder getInstance() {
        return LazyHolder.INSTANCE;
    }

    public GeneralLog initHttp(HttpServletRequest request, String traceId) {
        String uuid = UUID.randomUUID().toString();
        contextHolder.set(uuid);
        logMap.put(uuid, new HttpLog(request, traceId));
        log.debug("Initializing Http Log Context with ID: {}", uuid);
        return getActualLog();
    }

    public GeneralLog initAmqpListener(String traceId) {
        String uuid = UUID.randomUUID().toString();
        contextHolder.set(uuid);
        logMap.put(uuid, new AmqpListenerLog(traceId));
        log.debug("Initializing Amqp Log Context with ID: {}", uuid);
        return getActualLog();
    }

    public GeneralLog initSchedule(String traceId, String scheduleName) {
        String uuid = UUID.randomUUID().toString();
        contextHolder.set(uuid);
        logMap.put(uuid, new ScheduleLog(traceId, scheduleName));
        log.debug("Initializing Schedule Log Context with ID: {}", uuid);
        return getActualLog();
    }

    /**
     * Returns null when this thread has no key, and also when its entry was already removed by
     * clearActual().
     */
    public GeneralLog getActualLog() {
        if (contextHolder.get() == null) {
            return null;
        }
        return logMap.get(contextHolder.get());
    }

    public void clearActual() {
        if (contextHolder.get() != null) {
            logMap.remove(contextHolder.get());
        }
    }

    public void unset() {
        contextHolder.remove();
    }
}
