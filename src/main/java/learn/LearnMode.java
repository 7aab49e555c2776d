package learn;

/**
 * When the learning mode pauses for the listener to repeat: never, after the original sentence,
 * after its translation, or after both. The order is the mode spinner's, so a position is a mode.
 */
public enum LearnMode {
    NoPause,
    PauseAfterOriginal,
    PauseAfterTranslation,
    AlwaysPause;

    /** The mode at this spinner position (the stored setting); NoPause for any other number. */
    public static LearnMode fromNumber(int number) {
        LearnMode[] modes = values();
        return number >= 0 && number < modes.length ? modes[number] : NoPause;
    }
}
