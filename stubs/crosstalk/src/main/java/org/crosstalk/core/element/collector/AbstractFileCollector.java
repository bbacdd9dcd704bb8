/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.core.element.collector;

import org.crosstalk.core.element.base.ProcessingElement;
import org.crosstalk.core.exception.XTProcessingException;

/**
 * Collects entities from its data source into the context.
 */
public abstract class AbstractFileCollector extends ProcessingElement {

    private static final long serialVersionUID = 1L;

    protected Object dataSource;

    protected AbstractFileCollector(String id, String type) {
        super(id, type);
    }

    public void setDataSource(Object dataSource) {
        this.dataSource = dataSource;
    }

    public Object getDataSource() {
        return dataSource;
    }

    public <T> T getDataSourceAs(Class<T> dataSourceClass) {
        return dataSourceClass.cast(dataSource);
    }

    public abstract void collect() throws XTProcessingException;

    @Override
    protected void processStep() throws XTProcessingException {
        collect();
    }
}
