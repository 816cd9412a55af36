/*
 * Parses a bypass list and matches hostnames against it. read accepts at most 4096 lines of up to
 * 1024 characters, skipping blank lines and '#' comments. A line starting with '=' names one exact
 * host; any other line names a domain that also covers its subdomains. Entries and queries both
 * pass through normalize, which converts them to lowercase ASCII via IDN, with strict STD3 rules
 * for entries only.
 */
package app.velterix.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.net.IDN;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class DomainPolicy {
    private final Set<String> domains;
    private final Set<String> exact;

    private DomainPolicy(Set<String> domains, Set<String> exact) {
        this.domains = Collections.unmodifiableSet(domains);
        this.exact = Collections.unmodifiableSet(exact);
    }

    public static DomainPolicy read(Reader reader) throws IOException {
        Set<String> domains = new LinkedHashSet<>();
        Set<String> exact = new LinkedHashSet<>();
        BufferedReader input = new BufferedReader(reader);
        String line;
        int lines = 0;
        while ((line = input.readLine()) != null) {
            // The count includes blank and comment lines, and the length check runs before
            // trimming.
            if (++lines > 4096 || line.length() > 1024) {
                throw new IOException("Domain list too large");
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            boolean exactName = line.startsWith("=");
            String value = exactName ? line.substring(1) : line;
            try {
                String normalized = normalize(value, true);
                // A null from normalize becomes the same exception as an IDN failure, so both
                // report the line number.
                if (normalized == null) {
                    throw new IllegalArgumentException("Invalid domain");
                }
                (exactName ? exact : domains).add(normalized);
            } catch (IllegalArgumentException error) {
                throw new IOException("Invalid domain list entry on line " + lines, error);
            }
        }
        return new DomainPolicy(domains, exact);
    }

    public boolean bypasses(String host) {
        String name = normalize(host, false);
        if (name == null) return false;
        if (exact.contains(name) || domains.contains(name)) return true;
        // Walks each suffix that follows a dot: "a.b.example.com" tries "b.example.com",
        // "example.com", then "com".
        int dot = name.indexOf('.');
        while (dot >= 0) {
            if (domains.contains(name.substring(dot + 1))) return true;
            dot = name.indexOf('.', dot + 1);
        }
        return false;
    }

    /**
     * Returns the first entry in file order, preferring domain entries over exact ones, or null
     * when the list is empty.
     */
    public String probeHost() {
        if (!domains.isEmpty()) return domains.iterator().next();
        if (!exact.isEmpty()) return exact.iterator().next();
        return null;
    }

    private static String normalize(String value, boolean strict) {
        if (value == null || value.isEmpty()) return null;
        // A single trailing dot is dropped, so "example.com." matches "example.com".
        if (value.endsWith(".")) value = value.substring(0, value.length() - 1);
        int flags = strict ? IDN.USE_STD3_ASCII_RULES : 0;
        try {
            String ascii = IDN.toASCII(value, flags).toLowerCase(Locale.ROOT);
            if (ascii.length() > 253 || !ascii.contains(".") || ascii.matches("[0-9.]+")) return null;
            for (String label : ascii.split("\\.", -1)) {
                if (label.isEmpty() || label.length() > 63 || !label.matches("[a-z0-9_-]+")) return null;
            }
            return ascii;
        } catch (IllegalArgumentException error) {
            return null;
        }
    }
}
