// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit.entity;

import org.bukkit.Location;

/** The living entity types NeuroLag names, and an armour stand (living, no mob), each built as the kind Paper makes of it. */
public enum EntityType {
    ZOMBIE(Kind.MONSTER), SKELETON(Kind.MONSTER), CREEPER(Kind.MONSTER), SPIDER(Kind.MONSTER),
    CAVE_SPIDER(Kind.MONSTER), ENDERMAN(Kind.MONSTER), SILVERFISH(Kind.MONSTER), WITCH(Kind.MONSTER),
    DROWNED(Kind.MONSTER), HUSK(Kind.MONSTER), STRAY(Kind.MONSTER), PILLAGER(Kind.MONSTER),
    VINDICATOR(Kind.MONSTER), EVOKER(Kind.MONSTER), VEX(Kind.MONSTER), RAVAGER(Kind.MONSTER),
    GUARDIAN(Kind.MONSTER), ELDER_GUARDIAN(Kind.MONSTER), BLAZE(Kind.MONSTER), PIGLIN(Kind.MONSTER),
    ZOGLIN(Kind.MONSTER), WITHER(Kind.MONSTER), WARDEN(Kind.MONSTER),

    COW(Kind.ANIMAL), PIG(Kind.ANIMAL), SHEEP(Kind.ANIMAL), CHICKEN(Kind.ANIMAL), RABBIT(Kind.ANIMAL),
    GOAT(Kind.ANIMAL), PANDA(Kind.ANIMAL), FOX(Kind.ANIMAL), BEE(Kind.ANIMAL), TURTLE(Kind.ANIMAL),
    POLAR_BEAR(Kind.ANIMAL), OCELOT(Kind.ANIMAL), HOGLIN(Kind.ANIMAL), STRIDER(Kind.ANIMAL),
    FROG(Kind.ANIMAL), AXOLOTL(Kind.ANIMAL),

    HORSE(Kind.TAMEABLE), DONKEY(Kind.TAMEABLE), MULE(Kind.TAMEABLE), LLAMA(Kind.TAMEABLE),
    TRADER_LLAMA(Kind.TAMEABLE), CAMEL(Kind.TAMEABLE), CAT(Kind.TAMEABLE), WOLF(Kind.TAMEABLE),
    PARROT(Kind.TAMEABLE),

    SQUID(Kind.WATER), GLOW_SQUID(Kind.WATER), COD(Kind.WATER), SALMON(Kind.WATER),
    PUFFERFISH(Kind.WATER), TROPICAL_FISH(Kind.WATER), DOLPHIN(Kind.WATER),

    VILLAGER(Kind.MOB), WANDERING_TRADER(Kind.MOB), IRON_GOLEM(Kind.MOB), SNOW_GOLEM(Kind.MOB),
    ENDER_DRAGON(Kind.MOB), BAT(Kind.MOB), PHANTOM(Kind.MOB), GHAST(Kind.MOB), MAGMA_CUBE(Kind.MOB),

    ARMOR_STAND(Kind.LIVING),

    PLAYER(Kind.PLAYER);

    private enum Kind { MONSTER, ANIMAL, TAMEABLE, WATER, MOB, LIVING, PLAYER }

    private final Kind kind;

    EntityType(Kind kind) { this.kind = kind; }

    public boolean isAlive()     { return true; }
    public boolean isSpawnable() { return kind != Kind.PLAYER; }

    /**
     * Only the broad kind comes back here, such as Monster.class for ZOMBIE or Animals.class for
     * COW. Bukkit gives each type its own interface, such as Zombie.class or Cow.class.
     */
    public Class<? extends Entity> getEntityClass() {
        return switch (kind) {
            case MONSTER  -> Monster.class;
            case ANIMAL   -> Animals.class;
            case TAMEABLE -> Tameable.class;
            case WATER    -> WaterMob.class;
            case MOB      -> Mob.class;
            case LIVING   -> LivingEntity.class;
            case PLAYER   -> Player.class;
        };
    }

    /** Builds a new entity of this type at the location (used by World.spawnEntity). */
    public Entity create(Location loc) {
        return switch (kind) {
            case MONSTER  -> new Monster(this, loc);
            case ANIMAL   -> new Animals(this, loc);
            case TAMEABLE -> new Tameable(this, loc);
            case WATER    -> new WaterMob(this, loc);
            case MOB      -> new Mob(this, loc);
            case LIVING   -> new LivingEntity(this, loc);
            case PLAYER   -> throw new IllegalArgumentException("Players join, they are not spawned");
        };
    }
}
