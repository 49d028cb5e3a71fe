/*
 * Contract for turning an encrypted password string back into plain text.
 */
package io.norveno.tenant.util;

public interface PasswordDecrypter {
    String decrypt(String password);
}
