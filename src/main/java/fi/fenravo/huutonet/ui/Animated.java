package fi.fenravo.huutonet.ui;

/**
 * Implemented by views whose animations can be paused and resumed.
 */
public interface Animated {

    /**
     * Pauses the running animations.
     */
    public void pauseAnimations();

    /**
     * Resumes the animations stopped by pauseAnimations().
     */
    public void resumeAnimations();

}
