/*
 * Holds one mine's switches for reset feedback (chat messages, sounds, particles, boss bar and
 * action bar), plus the names of a reset sound and a particle. Every switch defaults to on except
 * the boss bar. Each setter stores its value as given.
 */
package org.bralevan.axomines.mines;

public final class MineVisualSettings {
    private boolean messagesEnabled = true;
    private boolean soundsEnabled = true;
    private boolean particlesEnabled = true;
    /**
     * Left false by default, so the boss bar is off until it is set.
     */
    private boolean bossbarEnabled;
    private boolean actionbarEnabled = true;
    private String resetSound = "ENTITY_PLAYER_LEVELUP";
    private String particle = "END_ROD";

    public boolean messagesEnabled() {
        return messagesEnabled;
    }

    public void messagesEnabled(boolean messagesEnabled) {
        this.messagesEnabled = messagesEnabled;
    }

    public boolean soundsEnabled() {
        return soundsEnabled;
    }

    public void soundsEnabled(boolean soundsEnabled) {
        this.soundsEnabled = soundsEnabled;
    }

    public boolean particlesEnabled() {
        return particlesEnabled;
    }

    public void particlesEnabled(boolean particlesEnabled) {
        this.particlesEnabled = particlesEnabled;
    }

    public boolean bossbarEnabled() {
        return bossbarEnabled;
    }

    public void bossbarEnabled(boolean bossbarEnabled) {
        this.bossbarEnabled = bossbarEnabled;
    }

    public boolean actionbarEnabled() {
        return actionbarEnabled;
    }

    public void actionbarEnabled(boolean actionbarEnabled) {
        this.actionbarEnabled = actionbarEnabled;
    }

    public String resetSound() {
        return resetSound;
    }

    public void resetSound(String resetSound) {
        // Stored exactly as passed, including null, unlike the permission setters, which trim and
        // lower-case their input.
        this.resetSound = resetSound;
    }

    public String particle() {
        return particle;
    }

    public void particle(String particle) {
        this.particle = particle;
    }
}
