package dev.synozo.neurolag.libs.redis.jedis.search.querybuilder;

/**
 * A Value is a complete entity within a @predicate
 * For example in the query "@age:[20 30]" the string
 * "[20 30]" is a value.
 * There are two separate value types - combinable and
 * non-combinable values. The difference between them
 * is that combinable values can be placed into a set.
 * <p>
 * On the other hand non-combinable values are more on their own,
 * are complete unto themselves.
 */
public abstract class Value {
    public Value() {
    }

    @Override
    public abstract String toString();

    public boolean isCombinable() {
        return false;
    }
}
