/*
 * Holds the listener that NavigationActivity calls when the toolbar's up button is pressed.
 */
package unnamed;

/**
 * The toolbar's navigation (up) button of a NavigationActivity.
 */
public class NavigationMenu {
    public final MainMenuListener listener;

    public NavigationMenu(MainMenuListener listener) {
        this.listener = listener;
    }
}
