/*
 * Keeps one tenant id per thread: the request filter sets it from a header and clears it when the
 * request ends, and log records read it.
 */
package io.norveno.tenant;

/**
 * Holds the tenant id of the current thread.
 */
public class TenantContext {

    private static final ThreadLocal<String> currentTenant = new ThreadLocal<>();

    private TenantContext() {
    }

    public static String getTenantId() {
        return currentTenant.get();
    }

    public static void setTenantId(String tenantId) {
        currentTenant.set(tenantId);
    }

    /**
     * remove drops the thread's entry, so a pooled thread does not carry the id into its next
     * task.
     */
    public static void clear() {
        currentTenant.remove();
    }
}
