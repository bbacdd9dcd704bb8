/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.core.element.transformer;

import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.element.base.ProcessingElement;
import org.crosstalk.core.exception.XTProcessingException;

/**
 * Reshapes the context taken from its predecessors.
 */
public abstract class AbstractTransformer extends ProcessingElement {

    private static final long serialVersionUID = 1L;

    protected AbstractTransformer(String id, String type) {
        super(id, type);
    }

    /** Every entity is transformed. */
    protected boolean shouldTransformEntity(XTEntity entity) {
        return true;
    }

    protected abstract void transform() throws XTProcessingException;

    @Override
    protected void processStep() throws XTProcessingException {
        transform();
    }
}
