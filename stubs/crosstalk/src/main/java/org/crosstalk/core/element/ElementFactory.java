/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.core.element;

import org.crosstalk.core.element.base.ProcessingElement;

/**
 * Creates elements by class name, each with its generated id.
 */
public class ElementFactory {

    private static final ElementFactory INSTANCE = new ElementFactory();

    public static ElementFactory getInstance() {
        return INSTANCE;
    }

    public ProcessingElement createElement(String className) throws ReflectiveOperationException {
        return (ProcessingElement) Class.forName(className).getConstructor().newInstance();
    }
}
