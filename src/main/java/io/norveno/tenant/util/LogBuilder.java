package io.norveno.tenant.util;

/**
 * Builds a multi-line log message: a header line, then one "label value" line per row.
 */
public class LogBuilder {

    private final StringBuilder lines = new StringBuilder();

    public static LogBuilder of() {
        return new LogBuilder();
    }

    public LogBuilder header(String header) {
        lines.append(System.lineSeparator()).append(header);
        return this;
    }

    public LogBuilder row(String label, Object value) {
        lines.append(System.lineSeparator()).append(label).append(StringUtil.objectToString(value));
        return this;
    }

    public String build() {
        return lines.toString();
    }
}
