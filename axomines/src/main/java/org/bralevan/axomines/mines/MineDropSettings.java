/*
 * Holds one mine's drop configuration: a default drop mode, a base multiplier, an optional timed
 * boost and per-material rule overrides. The setters clamp multipliers to at least 1 and replace a
 * null mode or expiration with VANILLA or EPOCH, so those getters never return null.
 * effectiveMultiplier chooses between boost and base through isBoostActive. ruleFor falls back to
 * a rule built from the default mode when a material has no entry.
 */
package org.bralevan.axomines.mines;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;

public final class MineDropSettings {
    private MineBlockDropMode defaultMode = MineBlockDropMode.VANILLA;
    private double dropMultiplier = 1.0D;
    private double boostMultiplier = 1.0D;
    /**
     * EPOCH as the expiration stands for "no boost": it is always in the past, so isBoostActive is
     * false.
     */
    private Instant boostExpiration = Instant.EPOCH;
    /**
     * LinkedHashMap keeps rules in insertion order when iterated through blockRules().
     */
    private final Map<Material, MineBlockDropRule> blockRules = new LinkedHashMap<>();

    public MineBlockDropMode defaultMode() {
        return this.defaultMode;
    }

    public void defaultMode(MineBlockDropMode defaultMode) {
        this.defaultMode = defaultMode == null ? MineBlockDropMode.VANILLA : defaultMode;
    }

    public double dropMultiplier() {
        return this.dropMultiplier;
    }

    public void dropMultiplier(double dropMultiplier) {
        this.dropMultiplier = Math.max(1.0D, dropMultiplier);
    }

    public double boostMultiplier() {
        return this.boostMultiplier;
    }

    public void boostMultiplier(double boostMultiplier) {
        this.boostMultiplier = Math.max(1.0D, boostMultiplier);
    }

    public Instant boostExpiration() {
        return this.boostExpiration;
    }

    public void boostExpiration(Instant boostExpiration) {
        this.boostExpiration = boostExpiration == null ? Instant.EPOCH : boostExpiration;
    }

    public boolean isBoostActive() {
        // Both parts must hold: a boost of 2.0 expiring in an hour is active, while a boost of 1.0
        // is inactive whatever its expiration.
        return this.boostMultiplier > 1.0D && this.boostExpiration != null && this.boostExpiration.isAfter(Instant.now());
    }

    /**
     * The boost replaces the base rather than multiplying it: base 1.5 with an active boost of 3.0
     * gives 3.0, not 4.5, and gives 1.5 once the boost expires.
     */
    public double effectiveMultiplier() {
        if (this.isBoostActive()) {
            return this.boostMultiplier;
        }
        return Math.max(1.0D, this.dropMultiplier);
    }

    public Duration remainingBoostDuration() {
        if (!this.isBoostActive()) {
            return Duration.ZERO;
        }
        // Measured against the current time, so each call returns a shorter duration until the
        // boost lapses and ZERO is returned.
        return Duration.between(Instant.now(), this.boostExpiration);
    }

    /**
     * Zero or negative days make the multiplier the permanent base and clear any boost. Positive
     * days set only the boost and leave dropMultiplier unchanged, so (2.0, 7) boosts to 2.0 for
     * seven days from now.
     */
    public void setTimedBoost(double multiplier, long durationDays) {
        if (durationDays <= 0L) {
            this.dropMultiplier = Math.max(1.0D, multiplier);
            this.boostMultiplier = 1.0D;
            this.boostExpiration = Instant.EPOCH;
            return;
        }
        this.boostMultiplier = Math.max(1.0D, multiplier);
        this.boostExpiration = Instant.now().plus(Duration.ofDays(durationDays));
    }

    public Map<Material, MineBlockDropRule> blockRules() {
        // Returns the backing map itself, so entries put through it skip the filtering done in
        // setRule.
        return this.blockRules;
    }

    public MineBlockDropRule ruleFor(Material material) {
        MineBlockDropRule rule = this.blockRules.get(material);
        // A material without an entry gets a new rule carrying the current default mode, so
        // changing the default affects every unmapped material at once.
        return rule == null ? new MineBlockDropRule(this.defaultMode, null, 1) : rule;
    }

    public void setRule(Material material, MineBlockDropRule rule) {
        if (material == null || material == Material.AIR) {
            return;
        }
        // A VANILLA rule is stored only as an exception to another default mode. Otherwise the
        // entry is removed, and ruleFor falls back to the default mode.
        if (rule == null || rule.mode() == MineBlockDropMode.VANILLA && this.defaultMode == MineBlockDropMode.VANILLA) {
            this.blockRules.remove(material);
            return;
        }
        this.blockRules.put(material, rule);
    }

    public static MineBlockDropMode parseMode(String raw) {
        if (raw == null || raw.isBlank()) {
            return MineBlockDropMode.VANILLA;
        }
        // Trimmed, hyphens turned to underscores and upper-cased with ROOT, so " no-drops "
        // becomes "NO_DROPS" and maps to NONE.
        String normalized = raw.trim().replace('-', '_').toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "BLOCK", "SELF", "MATERIAL", "DIRECT" -> MineBlockDropMode.BLOCK;
            case "NONE", "DISABLED", "FALSE", "NO_DROP", "NO_DROPS" -> MineBlockDropMode.NONE;
            // Unrecognised text, including typos, gives VANILLA instead of an error.
            default -> MineBlockDropMode.VANILLA;
        };
    }
}
