/*
 * Stand-in for the crosstalk framework (stubs/crosstalk): the base of context decorations,
 * written from its callers in this project. Not the real framework.
 */
package org.crosstalk.core.context.decorations;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.crosstalk.core.context.XTContext;
import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.element.filter.FilterCriteria;

/**
 * Delegates to the decorated context.
 */
public abstract class AbstractXTContextDecoration implements XTContext {

    private static final long serialVersionUID = 1L;

    private final XTContext decoratedContext;

    public AbstractXTContextDecoration(XTContext decoratedContext) {
        this.decoratedContext = decoratedContext;
    }

    @Override
    public XTContext add(XTEntity entity) {
        decoratedContext.add(entity);
        return this;
    }

    @Override
    public XTContext add(String id, XTEntity entity) {
        decoratedContext.add(id, entity);
        return this;
    }

    @Override
    public XTContext addAll(XTEntity[] entities) {
        decoratedContext.addAll(entities);
        return this;
    }

    @Override
    public XTEntity get(String id) {
        return decoratedContext.get(id);
    }

    @Override
    public <T extends XTEntity> T getAs(String id, Class<T> decorationClass) {
        return decoratedContext.getAs(id, decorationClass);
    }

    @Override
    public boolean has(String id) {
        return decoratedContext.has(id);
    }

    @Override
    public XTEntity remove(XTEntity entity) {
        return decoratedContext.remove(entity);
    }

    @Override
    public XTEntity remove(String id) {
        return decoratedContext.remove(id);
    }

    @Override
    public int size() {
        return decoratedContext.size();
    }

    @Override
    public List<XTEntity> getAll() {
        return decoratedContext.getAll();
    }

    @Override
    public XTEntity[] getAllAsArray() {
        return decoratedContext.getAllAsArray();
    }

    @Override
    public <T extends XTEntity> List<T> getAllAs(Class<T> decorationClass) {
        return decoratedContext.getAllAs(decorationClass);
    }

    @Override
    public Stream<XTEntity> streamAll() {
        return decoratedContext.streamAll();
    }

    @Override
    public List<XTEntity> filter(FilterCriteria criteria) {
        return decoratedContext.filter(criteria);
    }

    @Override
    public List<XTEntity> filter(Predicate<XTEntity> predicate) {
        return decoratedContext.filter(predicate);
    }

    @Override
    public <T extends XTEntity> List<T> filterAs(Class<T> decorationClass, Predicate<XTEntity> predicate) {
        return decoratedContext.filterAs(decorationClass, predicate);
    }
}
