/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.core.element.filter;

import org.crosstalk.core.context.entity.XTEntity;

public class SimpleFilterCriterion implements FilterCriteria {

    private final String key;
    private final FilterOperation operation;
    private final Object value;

    public SimpleFilterCriterion(String key, FilterOperation operation, Object value) {
        this.key = key;
        this.operation = operation;
        this.value = value;
    }

    @Override
    public boolean accepts(XTEntity entity) {
        String actual = entity.getString(key);
        if (actual == null || value == null) {
            return false;
        }
        return operation == FilterOperation.EQUALS
                ? actual.equals(String.valueOf(value))
                : actual.matches(String.valueOf(value));
    }
}
