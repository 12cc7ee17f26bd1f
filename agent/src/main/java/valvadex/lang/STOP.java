package valvadex.lang;

/** Thrown to abandon the work at hand (e.g. a class transform) without it counting as a failure to report. */
public class STOP extends Error {
}
