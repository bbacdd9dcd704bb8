/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.utility.io;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.xml.stream.XMLStreamWriter;

/**
 * Indents the output of an XMLStreamWriter: each start or empty element on a new line, indented
 * by its depth, and each end element of an element with children too.
 */
public class XmlPrettyPrintHandler implements InvocationHandler {

    private final XMLStreamWriter target;
    private final String indent;
    private final boolean newLines;
    private int depth = 0;
    private boolean hasChildElement = false;

    private XmlPrettyPrintHandler(XMLStreamWriter target, String indent, boolean newLines) {
        this.target = target;
        this.indent = indent;
        this.newLines = newLines;
    }

    public static XMLStreamWriter createProxy(XMLStreamWriter target) {
        return createProxy(target, "\t", true);
    }

    public static XMLStreamWriter createProxy(XMLStreamWriter target, String indent, boolean newLines) {
        return (XMLStreamWriter) Proxy.newProxyInstance(XMLStreamWriter.class.getClassLoader(),
                new Class<?>[] { XMLStreamWriter.class }, new XmlPrettyPrintHandler(target, indent, newLines));
    }

    private void writeIndent(int level) throws Exception {
        target.writeCharacters((newLines ? "\n" : "") + indent.repeat(level));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "writeStartElement":
                writeIndent(depth++);
                hasChildElement = false;
                break;
            case "writeEmptyElement":
                writeIndent(depth);
                hasChildElement = true;
                break;
            case "writeEndElement":
                if (hasChildElement) {
                    writeIndent(depth - 1);
                }
                depth--;
                hasChildElement = true;
                break;
            default:
                break;
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
