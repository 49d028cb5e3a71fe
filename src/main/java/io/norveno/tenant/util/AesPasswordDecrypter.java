/*
 * Decrypts stored passwords by handing them, with the key given at construction, to
 * AESUtils.decrypt.
 */
package io.norveno.tenant.util;

public class AesPasswordDecrypter implements PasswordDecrypter {
    private final String encryptionKey;

    public AesPasswordDecrypter(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    @Override
    public String decrypt(String encryptedPassword) {
        return AESUtils.decrypt(this.encryptionKey, encryptedPassword);
    }
}
