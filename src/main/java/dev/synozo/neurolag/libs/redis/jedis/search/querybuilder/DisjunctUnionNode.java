package dev.synozo.neurolag.libs.redis.jedis.search.querybuilder;

/**
 * A disjunct node whose values are joined with "|".
 * <p>
 * This is used for "disjunct union".
 */
public class DisjunctUnionNode extends DisjunctNode {
    @Override
    protected String getJoinString() {
        return "|";
    }
}
