/*
 * Stand-in for the crosstalk framework (stubs/crosstalk): the context of entities, written from
 * its callers in this project. Not the real framework.
 */
package org.crosstalk.core.context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.context.entity.decorations.AbstractXTEntityDecoration;
import org.crosstalk.core.element.filter.FilterCriteria;

public class XTContextImpl implements XTContext {

    private static final long serialVersionUID = 1L;

    private final Map<String, XTEntity> entities = new LinkedHashMap<>();

    @Override
    public XTContext add(XTEntity entity) {
        return add(entity.getId(), entity);
    }

    @Override
    public XTContext add(String id, XTEntity entity) {
        entities.put(id, entity instanceof AbstractXTEntityDecoration
                ? ((AbstractXTEntityDecoration) entity).getDecoratedEntity() : entity);
        return this;
    }

    @Override
    public XTContext addAll(XTEntity[] entities) {
        for (XTEntity entity : entities) {
            add(entity);
        }
        return this;
    }

    @Override
    public XTEntity get(String id) {
        return entities.get(id);
    }

    @Override
    public <T extends XTEntity> T getAs(String id, Class<T> decorationClass) {
        XTEntity entity = get(id);
        return entity == null ? null : entity.as(decorationClass);
    }

    @Override
    public boolean has(String id) {
        return entities.containsKey(id);
    }

    @Override
    public XTEntity remove(XTEntity entity) {
        return remove(entity.getId());
    }

    @Override
    public XTEntity remove(String id) {
        return entities.remove(id);
    }

    @Override
    public int size() {
        return entities.size();
    }

    @Override
    public List<XTEntity> getAll() {
        return new ArrayList<>(entities.values());
    }

    @Override
    public XTEntity[] getAllAsArray() {
        return entities.values().toArray(new XTEntity[0]);
    }

    @Override
    public <T extends XTEntity> List<T> getAllAs(Class<T> decorationClass) {
        return streamAll().map(entity -> entity.as(decorationClass)).collect(Collectors.toList());
    }

    @Override
    public Stream<XTEntity> streamAll() {
        return getAll().stream();
    }

    @Override
    public List<XTEntity> filter(FilterCriteria criteria) {
        return filter((Predicate<XTEntity>) criteria::accepts);
    }

    @Override
    public List<XTEntity> filter(Predicate<XTEntity> predicate) {
        return streamAll().filter(predicate).collect(Collectors.toList());
    }

    @Override
    public <T extends XTEntity> List<T> filterAs(Class<T> decorationClass, Predicate<XTEntity> predicate) {
        return streamAll().filter(predicate).map(entity -> entity.as(decorationClass)).collect(Collectors.toList());
    }
}
