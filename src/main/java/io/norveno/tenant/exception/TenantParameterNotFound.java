/*
 * Unchecked exception carrying a message, so callers need not declare it.
 */
package io.norveno.tenant.exception;

public class TenantParameterNotFound extends RuntimeException {

    public TenantParameterNotFound(String message) {
        super(message);
    }

}
