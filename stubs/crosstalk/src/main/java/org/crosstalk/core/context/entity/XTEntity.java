/*
 * Stand-in for the crosstalk framework (stubs/crosstalk): the entity of the data model, written
 * from its callers in this project. Not the real framework.
 */
package org.crosstalk.core.context.entity;

import java.io.Serializable;
import java.util.Set;

import org.crosstalk.core.context.entity.decorations.XTdeGeometry;

/**
 * A map of properties. The core fields are properties too (ctx:id, ctx:type, ctx:subType,
 * ctx:name, ctx:shortName); setting a key to null removes it.
 */
public interface XTEntity extends Serializable, Comparable<XTEntity>, Cloneable {

    String getId();

    XTEntity setId(String id);

    String getType();

    XTEntity setType(String type);

    String getSubtype();

    XTEntity setSubtype(String subtype);

    String getName();

    XTEntity setName(String name);

    String getShortName();

    XTEntity setShortName(String shortName);

    XTEntity setDescription(String description);

    Object get(String key);

    XTEntity set(String key, Object value);

    XTEntity setIfAbsent(String key, Object value);

    XTEntity clear(String... keys);

    String getString(String key);

    String getString(String key, String defaultValue);

    Integer getInteger(String key);

    Integer getInteger(String key, Integer defaultValue);

    Double getDouble(String key);

    Double getDouble(String key, Double defaultValue);

    Boolean getBoolean(String key, Boolean defaultValue);

    boolean is(String key, Object value);

    boolean isAny(String key, Object... values);

    boolean isType(String... types);

    boolean isSubtype(String... subtypes);

    boolean isFullType(String type, String subtype);

    boolean has(String key);

    boolean hasAll(String... keys);

    boolean hasAny(String... keys);

    boolean hasSubtype();

    boolean isSameId(XTEntity other);

    XTEntity copyProperties(XTEntity other, boolean overwrite);

    /** A copy of the keys, so callers may clear keys while streaming it. */
    Set<String> getPropertyKeys();

    XTEntity clone();

    <T extends XTEntity> T as(Class<T> decorationClass);

    XTdeGeometry asGeometry();
}
