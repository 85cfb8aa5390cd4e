package tech.belnevex.core.glide;

/**
 * A container that finds its placeholder view by tag. Whatever gives that view another tag (as an
 * image loader that tags the views it fills may) hands the new tag on here, so that the container
 * still finds the view to remove it.
 */
public interface TagSetter {
    void setPlaceholderTag(Object tag);
}
