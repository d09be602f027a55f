/*
 * Why a mine reset started: the timer, a manual request, the mined-percentage threshold, or an API
 * call.
 */
package org.bralevan.axomines.mines;

public enum ResetCause {
    AUTOMATIC,
    MANUAL,
    PERCENTAGE,
    API
}
