/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.core.element.filter;

import java.util.ArrayList;
import java.util.List;

import org.crosstalk.core.context.entity.XTEntity;

/**
 * Conjunctive: all criteria must accept; otherwise any one suffices.
 */
public class ComplexFilterCriteria implements FilterCriteria {

    private final boolean conjunctive;
    private final List<FilterCriteria> criteria = new ArrayList<>();

    public ComplexFilterCriteria(boolean conjunctive) {
        this.conjunctive = conjunctive;
    }

    public ComplexFilterCriteria addCriteria(FilterCriteria criterion) {
        criteria.add(criterion);
        return this;
    }

    @Override
    public boolean accepts(XTEntity entity) {
        return conjunctive
                ? criteria.stream().allMatch(criterion -> criterion.accepts(entity))
                : criteria.stream().anyMatch(criterion -> criterion.accepts(entity));
    }
}
