/*
 * Pins how Parameter turns its text value into typed values: null, text that does not parse and
 * values out of range all give zero, and the boolean value is true only for lowercase true.
 */
package io.norveno.tenant.model;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class ParameterTest {

    private static Parameter param(String value) {
        return Parameter.builder().value(value).build();
    }

    @Test
    void typedValuesParseTheTextOrFallBackToZeroAndFalse() {
        assertThat(param("42").getIntegerValue()).isEqualTo(42);
        // 9000000000 exceeds the int maximum of 2147483647, so the integer value falls back to 0
        // while the long value parses.
        assertThat(param("9000000000").getIntegerValue()).isZero();
        assertThat(param("9000000000").getLongValue()).isEqualTo(9_000_000_000L);
        assertThat(param("1.5").getLongValue()).isZero();
        assertThat(param("1.25").getBigDecimalValue()).isEqualByComparingTo("1.25");
        assertThat(param("abc").getBigDecimalValue()).isEqualByComparingTo("0");
        assertThat(param(null).getIntegerValue()).isZero();
        assertThat(param(null).getBigDecimalValue()).isEqualByComparingTo("0");
        assertThat(param("true").getBooleanValue()).isTrue();
        // TRUE is expected to give false, so the boolean conversion is case-sensitive.
        assertThat(param("TRUE").getBooleanValue()).isFalse();
        assertThat(param("yes").getBooleanValue()).isFalse();
    }
}
