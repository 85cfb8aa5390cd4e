package tech.belnevex.core.glide;

/**
 * A container that finds its placeholder view by tag: it is told the view's tag when the tag
 * changes, so that it still finds the view to remove it.
 */
public interface TagSetter {
    void setPlaceholderTag(Object tag);
}
