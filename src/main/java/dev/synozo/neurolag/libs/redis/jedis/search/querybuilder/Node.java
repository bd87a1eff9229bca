package dev.synozo.neurolag.libs.redis.jedis.search.querybuilder;

/**
 * General interface for a Query Node.
 */
public interface Node {
    /**
     * Specifies when to parenthesize. Whether to enclose this
     * node with parenthesis or not.
     */
    enum Parenthesize {
        ALWAYS,
        NEVER,
        DEFAULT,
    }

    /**
     * Converts this node to string.
     * @param parenspec whether to parenthesize the generated node.
     * @return the serialized node.
     */
    public String toString(Node.Parenthesize parenspec);

    /**
     * Create the serialized representation of the node
     * @return the representation
     */
    @Override
    String toString();
}
