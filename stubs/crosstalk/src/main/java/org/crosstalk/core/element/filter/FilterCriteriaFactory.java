/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.core.element.filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class FilterCriteriaFactory {

    private static final Pattern CLAUSE = Pattern.compile("\\s*(\\S+)\\s+(EQUALS|MATCHES)\\s+(?:'([^']*)'|(\\S+))\\s*");

    private FilterCriteriaFactory() {
    }

    /** Every key holds the value. */
    public static FilterCriteria isEqual(String value, String... keys) {
        return entity -> Stream.of(keys).allMatch(key -> entity.is(key, value));
    }

    /** Every key is set. */
    public static FilterCriteria isNotNull(String... keys) {
        return entity -> entity.hasAll(keys);
    }

    /**
     * Parses clauses such as "ctx:type EQUALS 'Conveyor' OR ctx:id MATCHES .+A1\\+B.+": key,
     * operation, then the value, quoted or bare; clauses joined by OR or AND (AND binds first).
     */
    public static FilterCriteria fromString(String text) {
        ComplexFilterCriteria anyOf = new ComplexFilterCriteria(false);
        for (String disjunct : text.split("\\s+OR\\s+")) {
            ComplexFilterCriteria allOf = new ComplexFilterCriteria(true);
            for (String clause : disjunct.split("\\s+AND\\s+")) {
                Matcher matcher = CLAUSE.matcher(clause);
                if (!matcher.matches()) {
                    throw new IllegalArgumentException("Invalid filter clause [" + clause + "].");
                }
                String value = matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
                allOf.addCriteria(new SimpleFilterCriterion(matcher.group(1), FilterOperation.valueOf(matcher.group(2)), value));
            }
            anyOf.addCriteria(allOf);
        }
        return anyOf;
    }
}
