package io.norveno.tenant.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class AESUtilsTest {

    // Made with: printf '%s' tenant | openssl enc -aes-128-ecb -K "$(printf '%s' example-key-0123 | od -An -tx1 | tr -d ' \n')" -base64 -A
    static final String KEY = "example-key-0123";
    static final String ENCRYPTED_TENANT = "uA27bsLNSpAkln/clKaclw==";

    @Test
    void decryptsOpensslCipherTextAndRefusesAnotherKey() {
        assertThat(AESUtils.decrypt(KEY, ENCRYPTED_TENANT)).isEqualTo("tenant");
        assertThat(new AesPasswordDecrypter(KEY).decrypt(ENCRYPTED_TENANT)).isEqualTo("tenant");
        assertThatThrownBy(() -> AESUtils.decrypt("another-key-0123", ENCRYPTED_TENANT)).isInstanceOf(IllegalStateException.class);
    }
}
