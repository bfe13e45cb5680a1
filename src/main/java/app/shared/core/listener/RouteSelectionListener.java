package app.shared.core.listener;

/**
 * Marks a screen that shows the stored routes near the current location.
 */
public interface RouteSelectionListener {
}
