/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.utility.crosstalk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.crosstalk.core.context.entity.XTEntity;

/**
 * Decorates lists and edits the comma-separated ids in ctx:children.
 */
public class XTContextUtility {

    private XTContextUtility() {
    }

    public static <T extends XTEntity> List<T> decorateEntities(Class<T> decorationClass, List<XTEntity> entities) {
        return entities.stream().map(entity -> entity.as(decorationClass)).collect(Collectors.toList());
    }

    /** The ids in ctx:children, as a new list. */
    public static List<String> getChildIds(XTEntity parent) {
        String children = parent.getString("ctx:children", "");
        return children.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(children.split(",")));
    }

    /** Adds the id unless the parent lists it already. */
    public static void addChild(XTEntity parent, String childId) {
        List<String> childIds = getChildIds(parent);
        if (!childIds.contains(childId)) {
            childIds.add(childId);
            parent.set("ctx:children", String.join(",", childIds));
        }
    }

    public static void removeChild(XTEntity parent, String childId) {
        List<String> childIds = getChildIds(parent);
        childIds.remove(childId);
        parent.set("ctx:children", childIds.isEmpty() ? null : String.join(",", childIds));
    }

    public static void moveChild(XTEntity oldParent, XTEntity newParent, XTEntity child) {
        removeChild(oldParent, child.getId());
        addChild(newParent, child.getId());
        child.set("ctx:parent", newParent.getId());
    }
}
