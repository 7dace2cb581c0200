package png;

/**
 * A node of the binary code tree a fax decoder walks bit by bit: 0 goes left, 1 goes right. A
 * leaf carries the run length of its code.
 */
public final class TrieNode {
    public TrieNode left;
    public TrieNode right;
    /** The run length a leaf stands for. */
    public int code;
    public boolean leaf;
    /** Set on the nodes of the path of code 0. */
    public boolean zeroPrefix;
}
