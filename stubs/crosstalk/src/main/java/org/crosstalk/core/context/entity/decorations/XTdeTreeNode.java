/*
 * Stand-in for the crosstalk framework (stubs/crosstalk): the tree decoration, written from its
 * callers in this project. Not the real framework.
 */
package org.crosstalk.core.context.entity.decorations;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.crosstalk.core.context.XTContext;
import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.utility.crosstalk.XTContextUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The parent id is ctx:parent, the children are the comma-separated ids in ctx:children.
 */
public class XTdeTreeNode extends AbstractXTEntityDecoration {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(XTdeTreeNode.class);

    public XTdeTreeNode(XTEntity decoratedEntity) {
        super(decoratedEntity);
    }

    @Override
    public XTdeTreeNode setType(String type) {
        return (XTdeTreeNode) super.setType(type);
    }

    @Override
    public XTdeTreeNode setSubtype(String subtype) {
        return (XTdeTreeNode) super.setSubtype(subtype);
    }

    public boolean hasParent() {
        return has("ctx:parent");
    }

    public String getParentId() {
        return getString("ctx:parent");
    }

    public XTdeTreeNode setParentId(String parentId) {
        return (XTdeTreeNode) set("ctx:parent", parentId);
    }

    public XTdeTreeNode getParent(XTContext context) {
        return hasParent() ? context.getAs(getParentId(), XTdeTreeNode.class) : null;
    }

    /** Links both ways. */
    public XTdeTreeNode setParent(XTdeTreeNode parent) {
        parent.addChild(this, true);
        return this;
    }

    public boolean hasChildren() {
        return !getString("ctx:children", "").isEmpty();
    }

    public boolean hasChildId(String childId) {
        return XTContextUtility.getChildIds(this).contains(childId);
    }

    /** The children found in the context whose parent is this node. */
    public List<XTdeTreeNode> getChildren(XTContext context) {
        return XTContextUtility.getChildIds(this).stream()
                .map(childId -> context.getAs(childId, XTdeTreeNode.class))
                .filter(child -> child != null && Objects.equals(child.getParentId(), getId()))
                .collect(Collectors.toList());
    }

    public XTdeTreeNode getChild(XTContext context, String childId) {
        return hasChildId(childId) ? context.getAs(childId, XTdeTreeNode.class) : null;
    }

    public XTdeTreeNode addChild(XTEntity child) {
        return addChild(child, false);
    }

    /** Without force, a child that already has another parent is not taken. */
    public XTdeTreeNode addChild(XTEntity child, boolean force) {
        String parentId = child.getString("ctx:parent");
        if (!force && parentId != null && !parentId.equals(getId())) {
            logger.warn("[{}] already has parent [{}], not adding it to [{}].", child.getId(), parentId, getId());
            return this;
        }
        child.set("ctx:parent", getId());
        XTContextUtility.addChild(this, child.getId());
        return this;
    }

    public XTdeTreeNode removeChild(XTEntity child) {
        XTContextUtility.removeChild(this, child.getId());
        if (Objects.equals(child.getString("ctx:parent"), getId())) {
            child.set("ctx:parent", null);
        }
        return this;
    }

    public XTdeTreeNode changeParent(XTdeTreeNode oldParent, XTdeTreeNode newParent) {
        oldParent.removeChild(this);
        newParent.addChild(this, true);
        return this;
    }

    public XTdeTreeNode sortChildren() {
        List<String> childIds = XTContextUtility.getChildIds(this);
        childIds.sort(null);
        return (XTdeTreeNode) set("ctx:children", childIds.isEmpty() ? null : String.join(",", childIds));
    }

    /**
     * Changes id and name, keeps the entity in the context under the new id, and updates its
     * parent's list and its children's parent.
     */
    public XTdeTreeNode rename(XTContext context, String newId) {
        String oldId = getId();
        context.remove(oldId);
        setId(newId).setName(newId);
        context.add(this);
        XTdeTreeNode parent = getParent(context);
        if (parent != null && parent.hasChildId(oldId)) {
            List<String> siblingIds = XTContextUtility.getChildIds(parent);
            siblingIds.set(siblingIds.indexOf(oldId), newId);
            parent.set("ctx:children", String.join(",", siblingIds));
        }
        for (String childId : XTContextUtility.getChildIds(this)) {
            XTEntity child = context.get(childId);
            if (child != null && Objects.equals(child.getString("ctx:parent"), oldId)) {
                child.set("ctx:parent", newId);
            }
        }
        return this;
    }
}
