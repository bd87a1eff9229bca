package dev.synozo.neurolag.libs.redis.jedis.search.querybuilder;

/**
 * Represents a group of values within a phrase. The group
 * specifies that all words within itself should be required within the
 * phrase.
 * <p>
 * For example
 * <code>
 *   @pred:{foo|bar} @pred:{baz|bang} hello world
 * </code>
 * <p>
 * This is used for "intersection".
 */
public class IntersectNode extends QueryNode {
    @Override
    protected String getJoinString() {
        return " ";
    }
}
