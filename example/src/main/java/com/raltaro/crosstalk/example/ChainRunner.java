package com.raltaro.crosstalk.example;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.crosstalk.core.element.ElementFactory;
import org.crosstalk.core.element.base.ProcessingElement;
import org.crosstalk.core.element.base.config.CTXConfig;
import org.crosstalk.core.element.collector.AbstractFileCollector;
import org.crosstalk.core.element.generator.AbstractFileGenerator;

/**
 * Plays the host's part from the command line:
 * <pre>ChainRunner ELEMENT [PATH] [KEY=VALUE]... [ELEMENT [PATH] [KEY=VALUE]...]...</pre>
 * ELEMENT is the class name of a processing element. PATH is a collector's data source or a
 * generator's data sink. KEY=VALUE sets the element's @CTXConfig field KEY, or else calls its
 * one-argument method setKey or KEY (a value for a List is split on commas, a value naming a
 * class is an instance of that class). Each element gets the one before it as predecessor; the
 * last is processed, then every entity of its context and every problem is printed.
 */
public class ChainRunner {

    public static void main(String[] args) throws Exception {
        List<ProcessingElement> chain = new ArrayList<>();
        for (String arg : args) {
            ProcessingElement last = chain.isEmpty() ? null : chain.get(chain.size() - 1);
            if (isElementClass(arg)) {
                ProcessingElement element = ElementFactory.getInstance().createElement(arg);
                if (last != null) {
                    element.addPredecessor(last);
                }
                chain.add(element);
            } else if (arg.contains("=")) {
                configure(last, arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            } else if (last instanceof AbstractFileCollector) {
                ((AbstractFileCollector) last).setDataSource(new File(arg).getAbsoluteFile());
            } else {
                ((AbstractFileGenerator) last).setDataSink(new File(arg).getAbsoluteFile());
            }
        }

        ProcessingElement last = chain.get(chain.size() - 1);
        last.process();
        last.getContext().getAll().forEach(System.out::println);
        chain.forEach(element -> element.getProblems().forEach(System.out::println));
    }

    private static boolean isElementClass(String name) {
        try {
            return ProcessingElement.class.isAssignableFrom(Class.forName(name));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static void configure(ProcessingElement element, String key, String value) throws Exception {
        for (Class<?> type = element.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals(key) && field.isAnnotationPresent(CTXConfig.class)) {
                    field.setAccessible(true);
                    field.set(element, convert(value, field.getType()));
                    return;
                }
            }
        }
        String setterName = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (String name : new String[] { setterName, key }) {
            for (Method method : element.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 1) {
                    method.invoke(element, convert(value, method.getParameterTypes()[0]));
                    return;
                }
            }
        }
        throw new IllegalArgumentException("No setting [" + key + "] in [" + element.getClass().getName() + "].");
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convert(String value, Class<?> type) throws Exception {
        if (type == String.class) {
            return value;
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(value);
        } else if (type == int.class || type == Integer.class) {
            return Integer.parseInt(value);
        } else if (type == double.class || type == Double.class) {
            return Double.parseDouble(value);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, value);
        } else if (type == List.class) {
            return List.of(value.split(","));
        }
        return Class.forName(value).getConstructor().newInstance();
    }
}
