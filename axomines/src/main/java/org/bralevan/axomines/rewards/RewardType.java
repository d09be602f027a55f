/*
 * Reward kinds; EFFECT and ACTION run the command list like COMMAND.
 */
package org.bralevan.axomines.rewards;

public enum RewardType {
    ITEM,
    COMMAND,
    MONEY,
    EXPERIENCE,
    EFFECT,
    ACTION
}
