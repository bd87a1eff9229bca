package dev.synozo.neurolag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;

/**
 * MobBehaviorGroups — Phân nhóm mobs theo behavior để tối ưu hóa selective.
 *
 * Groups:
 * - PASSIVE: Không aggressive (pig, cow, sheep, chicken)
 * - AGGRESSIVE: Tấn công (zombie, skeleton, creeper, spider)
 * - NEUTRAL: Hỗn hợp (enderman, iron golem)
 * - SPECIAL: Đặc biệt (villager, wandering trader)
 * - AQUATIC: Sống dưới nước (dolphin, glow squid, turtle, guardian)
 */
public class MobBehaviorGroups {

    /**
     * Enum phân loại nhóm behavior
     */
    public enum BehaviorGroup {
        PASSIVE,
        AGGRESSIVE,
        NEUTRAL,
        SPECIAL,
        AQUATIC
    }

    private final Map<EntityType, BehaviorGroup> groupMap;

    public MobBehaviorGroups() {
        this.groupMap = new HashMap<>();
        initializeGroups();
    }

    private void initializeGroups() {
        // === PASSIVE ===
        groupMap.put(EntityType.COW, BehaviorGroup.PASSIVE);
        groupMap.put(EntityType.PIG, BehaviorGroup.PASSIVE);
        groupMap.put(EntityType.SHEEP, BehaviorGroup.PASSIVE);
        groupMap.put(EntityType.CHICKEN, BehaviorGroup.PASSIVE);
        groupMap.put(EntityType.RABBIT, BehaviorGroup.PASSIVE);
        groupMap.put(EntityType.SQUID, BehaviorGroup.PASSIVE);
        groupMap.put(EntityType.COD, BehaviorGroup.PASSIVE);
        groupMap.put(EntityType.SALMON, BehaviorGroup.PASSIVE);
        groupMap.put(EntityType.TROPICAL_FISH, BehaviorGroup.PASSIVE);
        groupMap.put(EntityType.PUFFERFISH, BehaviorGroup.PASSIVE);
        groupMap.put(EntityType.BAT, BehaviorGroup.PASSIVE);
        groupMap.put(EntityType.BEE, BehaviorGroup.PASSIVE);

        // === AGGRESSIVE ===
        groupMap.put(EntityType.ZOMBIE, BehaviorGroup.AGGRESSIVE);
        groupMap.put(EntityType.SKELETON, BehaviorGroup.AGGRESSIVE);
        groupMap.put(EntityType.CREEPER, BehaviorGroup.AGGRESSIVE);
        groupMap.put(EntityType.SPIDER, BehaviorGroup.AGGRESSIVE);
        groupMap.put(EntityType.CAVE_SPIDER, BehaviorGroup.AGGRESSIVE);
        groupMap.put(EntityType.DROWNED, BehaviorGroup.AGGRESSIVE);
        groupMap.put(EntityType.HUSK, BehaviorGroup.AGGRESSIVE);
        groupMap.put(EntityType.STRAY, BehaviorGroup.AGGRESSIVE);
        groupMap.put(EntityType.PHANTOM, BehaviorGroup.AGGRESSIVE);
        groupMap.put(EntityType.WITCH, BehaviorGroup.AGGRESSIVE);
        groupMap.put(EntityType.SILVERFISH, BehaviorGroup.AGGRESSIVE);
        groupMap.put(EntityType.VINDICATOR, BehaviorGroup.AGGRESSIVE);
        groupMap.put(EntityType.EVOKER, BehaviorGroup.AGGRESSIVE);
        groupMap.put(EntityType.VEX, BehaviorGroup.AGGRESSIVE);
        groupMap.put(EntityType.PILLAGER, BehaviorGroup.AGGRESSIVE);
        groupMap.put(EntityType.RAVAGER, BehaviorGroup.AGGRESSIVE);
        groupMap.put(EntityType.WARDEN, BehaviorGroup.AGGRESSIVE);

        // === NEUTRAL ===
        groupMap.put(EntityType.ENDERMAN, BehaviorGroup.NEUTRAL);
        groupMap.put(EntityType.IRON_GOLEM, BehaviorGroup.NEUTRAL);
        groupMap.put(EntityType.SNOW_GOLEM, BehaviorGroup.NEUTRAL);
        groupMap.put(EntityType.POLAR_BEAR, BehaviorGroup.NEUTRAL);
        groupMap.put(EntityType.LLAMA, BehaviorGroup.NEUTRAL);
        groupMap.put(EntityType.TRADER_LLAMA, BehaviorGroup.NEUTRAL);
        groupMap.put(EntityType.PANDA, BehaviorGroup.NEUTRAL);
        groupMap.put(EntityType.FOX, BehaviorGroup.NEUTRAL);
        groupMap.put(EntityType.GOAT, BehaviorGroup.NEUTRAL);
        groupMap.put(EntityType.FROG, BehaviorGroup.NEUTRAL);

        // === SPECIAL (cần bảo vệ) ===
        groupMap.put(EntityType.VILLAGER, BehaviorGroup.SPECIAL);
        groupMap.put(EntityType.WANDERING_TRADER, BehaviorGroup.SPECIAL);
        groupMap.put(EntityType.ELDER_GUARDIAN, BehaviorGroup.SPECIAL);
        groupMap.put(EntityType.ENDER_DRAGON, BehaviorGroup.SPECIAL);
        groupMap.put(EntityType.WITHER, BehaviorGroup.SPECIAL);
        groupMap.put(EntityType.AXOLOTL, BehaviorGroup.SPECIAL);

        // === AQUATIC ===
        groupMap.put(EntityType.DOLPHIN, BehaviorGroup.AQUATIC);
        groupMap.put(EntityType.GLOW_SQUID, BehaviorGroup.AQUATIC);
        groupMap.put(EntityType.TURTLE, BehaviorGroup.AQUATIC);
        groupMap.put(EntityType.GUARDIAN, BehaviorGroup.AQUATIC);

        // === HORSES & MOUNTS ===
        groupMap.put(EntityType.HORSE, BehaviorGroup.NEUTRAL);
        groupMap.put(EntityType.DONKEY, BehaviorGroup.NEUTRAL);
        groupMap.put(EntityType.MULE, BehaviorGroup.NEUTRAL);
        groupMap.put(EntityType.CAMEL, BehaviorGroup.NEUTRAL);
        groupMap.put(EntityType.STRIDER, BehaviorGroup.NEUTRAL);

        // === TAMEABLE ===
        groupMap.put(EntityType.WOLF, BehaviorGroup.NEUTRAL);
        groupMap.put(EntityType.CAT, BehaviorGroup.NEUTRAL);
        groupMap.put(EntityType.PARROT, BehaviorGroup.NEUTRAL);

        // === HOSTILE NETHER ===
        groupMap.put(EntityType.PIGLIN, BehaviorGroup.AGGRESSIVE);
        groupMap.put(EntityType.HOGLIN, BehaviorGroup.AGGRESSIVE);
        groupMap.put(EntityType.ZOGLIN, BehaviorGroup.AGGRESSIVE);
        groupMap.put(EntityType.BLAZE, BehaviorGroup.AGGRESSIVE);
        groupMap.put(EntityType.GHAST, BehaviorGroup.AGGRESSIVE);
        groupMap.put(EntityType.MAGMA_CUBE, BehaviorGroup.AGGRESSIVE);
    }

    /**
     * Lấy behavior group của loại mob (mặc định AGGRESSIVE)
     */
    public BehaviorGroup getGroup(EntityType type) {
        return groupMap.getOrDefault(type, BehaviorGroup.AGGRESSIVE);
    }

    /**
     * Lấy behavior group của mob entity
     */
    public BehaviorGroup getGroup(Mob mob) {
        return getGroup(mob.getType());
    }

    /**
     * Trả về mức độ ưu tiên tối ưu cho nhóm
     * 5 = Critical priority (giữ nguyên)
     * 3 = Medium priority
     * 1 = Low priority (optimize aggressive)
     */
    public int getOptimizationPriority(BehaviorGroup group) {
        return switch (group) {
            case PASSIVE -> 4; // Medium-high, ít khi tấn công
            case AGGRESSIVE -> 1; // Low, có thể optimize aggressive
            case NEUTRAL -> 3; // Medium
            case SPECIAL -> 5; // Critical, không động vào
            case AQUATIC -> 2; // Medium-low
        };
    }

    /**
     * Kiểm tra xem mob có nên được optimize aggressive không dựa trên group
     */
    public boolean shouldAggressivelyOptimize(Mob mob, String tpsState) {
        BehaviorGroup group = getGroup(mob);
        int priority = getOptimizationPriority(group);

        return switch (tpsState) {
            case "CRITICAL" -> priority <= 3; // Optimize priority 3 trở xuống
            case "MEDIUM" -> priority <= 2; // Optimize priority 2 trở xuống
            default -> false; // Không optimize aggressive ở trạng thái khác
        };
    }

    /**
     * Lấy danh sách mobs theo group
     */
    public Set<EntityType> getEntitiesInGroup(BehaviorGroup group) {
        Set<EntityType> result = new HashSet<>();
        groupMap.forEach((type, g) -> {
            if (g == group) {
                result.add(type);
            }
        });
        return result;
    }

    /**
     * Kiểm tra xem mob có trong nhóm cụ thể không
     */
    public boolean isInGroup(EntityType type, BehaviorGroup group) {
        return getGroup(type) == group;
    }
}
