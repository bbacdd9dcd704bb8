/*
 * Stand-in for the crosstalk framework (stubs/crosstalk): the base of entity decorations,
 * written from its callers in this project. Not the real framework.
 */
package org.crosstalk.core.context.entity.decorations;

import java.util.Set;

import org.crosstalk.core.context.entity.XTEntity;

/**
 * Delegates to the plain entity it decorates; its setters return the decoration itself.
 */
public abstract class AbstractXTEntityDecoration implements XTEntity {

    private static final long serialVersionUID = 1L;

    private final XTEntity decoratedEntity;

    public AbstractXTEntityDecoration(XTEntity decoratedEntity) {
        this.decoratedEntity = decoratedEntity instanceof AbstractXTEntityDecoration
                ? ((AbstractXTEntityDecoration) decoratedEntity).getDecoratedEntity()
                : decoratedEntity;
    }

    public XTEntity getDecoratedEntity() {
        return decoratedEntity;
    }

    @Override
    public String getId() {
        return decoratedEntity.getId();
    }

    @Override
    public XTEntity setId(String id) {
        decoratedEntity.setId(id);
        return this;
    }

    @Override
    public String getType() {
        return decoratedEntity.getType();
    }

    @Override
    public XTEntity setType(String type) {
        decoratedEntity.setType(type);
        return this;
    }

    @Override
    public String getSubtype() {
        return decoratedEntity.getSubtype();
    }

    @Override
    public XTEntity setSubtype(String subtype) {
        decoratedEntity.setSubtype(subtype);
        return this;
    }

    @Override
    public String getName() {
        return decoratedEntity.getName();
    }

    @Override
    public XTEntity setName(String name) {
        decoratedEntity.setName(name);
        return this;
    }

    @Override
    public String getShortName() {
        return decoratedEntity.getShortName();
    }

    @Override
    public XTEntity setShortName(String shortName) {
        decoratedEntity.setShortName(shortName);
        return this;
    }

    @Override
    public XTEntity setDescription(String description) {
        decoratedEntity.setDescription(description);
        return this;
    }

    @Override
    public Object get(String key) {
        return decoratedEntity.get(key);
    }

    @Override
    public XTEntity set(String key, Object value) {
        decoratedEntity.set(key, value);
        return this;
    }

    @Override
    public XTEntity setIfAbsent(String key, Object value) {
        decoratedEntity.setIfAbsent(key, value);
        return this;
    }

    @Override
    public XTEntity clear(String... keys) {
        decoratedEntity.clear(keys);
        return this;
    }

    @Override
    public String getString(String key) {
        return decoratedEntity.getString(key);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return decoratedEntity.getString(key, defaultValue);
    }

    @Override
    public Integer getInteger(String key) {
        return decoratedEntity.getInteger(key);
    }

    @Override
    public Integer getInteger(String key, Integer defaultValue) {
        return decoratedEntity.getInteger(key, defaultValue);
    }

    @Override
    public Double getDouble(String key) {
        return decoratedEntity.getDouble(key);
    }

    @Override
    public Double getDouble(String key, Double defaultValue) {
        return decoratedEntity.getDouble(key, defaultValue);
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) {
        return decoratedEntity.getBoolean(key, defaultValue);
    }

    @Override
    public boolean is(String key, Object value) {
        return decoratedEntity.is(key, value);
    }

    @Override
    public boolean isAny(String key, Object... values) {
        return decoratedEntity.isAny(key, values);
    }

    @Override
    public boolean isType(String... types) {
        return decoratedEntity.isType(types);
    }

    @Override
    public boolean isSubtype(String... subtypes) {
        return decoratedEntity.isSubtype(subtypes);
    }

    @Override
    public boolean isFullType(String type, String subtype) {
        return decoratedEntity.isFullType(type, subtype);
    }

    @Override
    public boolean has(String key) {
        return decoratedEntity.has(key);
    }

    @Override
    public boolean hasAll(String... keys) {
        return decoratedEntity.hasAll(keys);
    }

    @Override
    public boolean hasAny(String... keys) {
        return decoratedEntity.hasAny(keys);
    }

    @Override
    public boolean hasSubtype() {
        return decoratedEntity.hasSubtype();
    }

    @Override
    public boolean isSameId(XTEntity other) {
        return decoratedEntity.isSameId(other);
    }

    @Override
    public XTEntity copyProperties(XTEntity other, boolean overwrite) {
        decoratedEntity.copyProperties(other, overwrite);
        return this;
    }

    @Override
    public Set<String> getPropertyKeys() {
        return decoratedEntity.getPropertyKeys();
    }

    @Override
    public XTEntity clone() {
        return decoratedEntity.clone();
    }

    @Override
    public <T extends XTEntity> T as(Class<T> decorationClass) {
        return decoratedEntity.as(decorationClass);
    }

    @Override
    public XTdeGeometry asGeometry() {
        return decoratedEntity.asGeometry();
    }

    @Override
    public int compareTo(XTEntity other) {
        return decoratedEntity.compareTo(other);
    }

    @Override
    public String toString() {
        return decoratedEntity.toString();
    }
}
