package unnamed;

/**
 * Saved viewer state; MobiViewer.getState has none to give, so it is never made.
 */
public final class ScreenState {
}
