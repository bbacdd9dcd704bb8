/*
 * Stand-in for the crosstalk framework (stubs/crosstalk): the context of entities, written from
 * its callers in this project. Not the real framework.
 */
package org.crosstalk.core.context;

import java.io.Serializable;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.element.filter.FilterCriteria;

/**
 * Entities by id, in insertion order. The list results are new lists.
 */
public interface XTContext extends Serializable {

    /** Stores the plain entity when given a decoration; an existing id is replaced. */
    XTContext add(XTEntity entity);

    XTContext add(String id, XTEntity entity);

    XTContext addAll(XTEntity[] entities);

    XTEntity get(String id);

    <T extends XTEntity> T getAs(String id, Class<T> decorationClass);

    boolean has(String id);

    XTEntity remove(XTEntity entity);

    XTEntity remove(String id);

    int size();

    List<XTEntity> getAll();

    XTEntity[] getAllAsArray();

    <T extends XTEntity> List<T> getAllAs(Class<T> decorationClass);

    Stream<XTEntity> streamAll();

    List<XTEntity> filter(FilterCriteria criteria);

    List<XTEntity> filter(Predicate<XTEntity> predicate);

    <T extends XTEntity> List<T> filterAs(Class<T> decorationClass, Predicate<XTEntity> predicate);
}
