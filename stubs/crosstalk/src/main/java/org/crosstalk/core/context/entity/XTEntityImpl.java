/*
 * Stand-in for the crosstalk framework (stubs/crosstalk): the plain entity, written from its
 * callers in this project. Not the real framework.
 */
package org.crosstalk.core.context.entity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.crosstalk.core.context.entity.decorations.XTdeGeometry;

public class XTEntityImpl implements XTEntity {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> properties = new LinkedHashMap<>();

    public XTEntityImpl(String id) {
        this(id, null);
    }

    public XTEntityImpl(String id, String type) {
        setId(id);
        setType(type);
    }

    @Override
    public String getId() {
        return getString("ctx:id");
    }

    @Override
    public XTEntity setId(String id) {
        return set("ctx:id", id);
    }

    @Override
    public String getType() {
        return getString("ctx:type");
    }

    @Override
    public XTEntity setType(String type) {
        return set("ctx:type", type);
    }

    @Override
    public String getSubtype() {
        return getString("ctx:subType");
    }

    @Override
    public XTEntity setSubtype(String subtype) {
        return set("ctx:subType", subtype);
    }

    @Override
    public String getName() {
        return getString("ctx:name");
    }

    @Override
    public XTEntity setName(String name) {
        return set("ctx:name", name);
    }

    @Override
    public String getShortName() {
        return getString("ctx:shortName");
    }

    @Override
    public XTEntity setShortName(String shortName) {
        return set("ctx:shortName", shortName);
    }

    @Override
    public XTEntity setDescription(String description) {
        return set("ctx:description", description);
    }

    @Override
    public Object get(String key) {
        return properties.get(key);
    }

    @Override
    public XTEntity set(String key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
        return this;
    }

    @Override
    public XTEntity setIfAbsent(String key, Object value) {
        return has(key) ? this : set(key, value);
    }

    @Override
    public XTEntity clear(String... keys) {
        for (String key : keys) {
            properties.remove(key);
        }
        return this;
    }

    @Override
    public String getString(String key) {
        return getString(key, null);
    }

    @Override
    public String getString(String key, String defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    @Override
    public Integer getInteger(String key) {
        return getInteger(key, null);
    }

    @Override
    public Integer getInteger(String key, Integer defaultValue) {
        Object value = get(key);
        if (value == null) {
            return defaultValue;
        }
        return value instanceof Number ? ((Number) value).intValue() : (int) Double.parseDouble(value.toString().trim());
    }

    @Override
    public Double getDouble(String key) {
        return getDouble(key, null);
    }

    @Override
    public Double getDouble(String key, Double defaultValue) {
        Object value = get(key);
        if (value == null) {
            return defaultValue;
        }
        return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : Boolean.valueOf(value.toString().trim());
    }

    @Override
    public boolean is(String key, Object value) {
        return has(key) && value != null && getString(key).equals(String.valueOf(value));
    }

    @Override
    public boolean isAny(String key, Object... values) {
        return Stream.of(values).anyMatch(value -> is(key, value));
    }

    @Override
    public boolean isType(String... types) {
        return Stream.of(types).anyMatch(type -> Objects.equals(type, getType()));
    }

    @Override
    public boolean isSubtype(String... subtypes) {
        return Stream.of(subtypes).anyMatch(subtype -> Objects.equals(subtype, getSubtype()));
    }

    @Override
    public boolean isFullType(String type, String subtype) {
        return isType(type) && isSubtype(subtype);
    }

    @Override
    public boolean has(String key) {
        return properties.containsKey(key);
    }

    @Override
    public boolean hasAll(String... keys) {
        return Stream.of(keys).allMatch(this::has);
    }

    @Override
    public boolean hasAny(String... keys) {
        return Stream.of(keys).anyMatch(this::has);
    }

    @Override
    public boolean hasSubtype() {
        return has("ctx:subType");
    }

    @Override
    public boolean isSameId(XTEntity other) {
        return other != null && Objects.equals(getId(), other.getId());
    }

    @Override
    public XTEntity copyProperties(XTEntity other, boolean overwrite) {
        for (String key : other.getPropertyKeys()) {
            if (overwrite || !has(key)) {
                set(key, other.get(key));
            }
        }
        return this;
    }

    @Override
    public Set<String> getPropertyKeys() {
        return new LinkedHashSet<>(properties.keySet());
    }

    @Override
    public XTEntity clone() {
        try {
            XTEntityImpl copy = (XTEntityImpl) super.clone();
            copy.properties = new LinkedHashMap<>(properties);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends XTEntity> T as(Class<T> decorationClass) {
        try {
            return decorationClass.getConstructor(XTEntity.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot decorate with [" + decorationClass + "].", e);
        }
    }

    @Override
    public XTdeGeometry asGeometry() {
        return as(XTdeGeometry.class);
    }

    @Override
    public int compareTo(XTEntity other) {
        return String.valueOf(getId()).compareTo(String.valueOf(other.getId()));
    }

    @Override
    public String toString() {
        return getType() + "[" + getId() + "] " + properties;
    }
}
