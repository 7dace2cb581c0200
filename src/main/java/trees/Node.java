package trees;

import java.util.Iterator;

/**
 * A node of a tree; its children may be nodes themselves.
 */
public interface Node {
    Iterator children();
}
