/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.core.element.generator;

import org.crosstalk.core.element.base.ProcessingElement;
import org.crosstalk.core.exception.XTProcessingException;

/**
 * Writes the context to its data sink.
 */
public abstract class AbstractFileGenerator extends ProcessingElement {

    private static final long serialVersionUID = 1L;

    private Object dataSink;

    protected AbstractFileGenerator(String id, String type) {
        super(id, type);
    }

    public void setDataSink(Object dataSink) {
        this.dataSink = dataSink;
    }

    public Object getDataSink() {
        return dataSink;
    }

    public <T> T getDataSinkAs(Class<T> dataSinkClass) {
        return dataSinkClass.cast(dataSink);
    }

    public abstract void generate() throws XTProcessingException;

    @Override
    protected void processStep() throws XTProcessingException {
        generate();
    }
}
