/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.core.element.filter;

import org.crosstalk.core.context.entity.XTEntity;

public interface FilterCriteria {

    boolean accepts(XTEntity entity);
}
