package dev.synozo.neurolag.libs.redis.jedis.search.querybuilder;

/**
 * Represents a group of values within a phrase. The group
 * specifies that any words within itself should be
 * logically or'd together the phrase.
 * <p>
 * For example
 * <code>
 * (@pred:{foo|bar}|baz)
 * </code>
 * <p>
 * This is used for "union".
 */
public class UnionNode extends QueryNode {
    @Override
    protected String getJoinString() {
        return "|";
    }
}
