/*
 * Carries two flags for the toolbar menu, set only through the two factories; expanded() leaves
 * searchScreen false.
 */
package com.valrorio.appviewer.events;

/**
 * Shows or hides the toolbar menu items; the search-screen form asks MainActivity not to rebuild
 * the menu.
 */
public class ChangeMenuEvent extends BaseEvent {
    private boolean expanded;
    private boolean searchScreen;

    public static ChangeMenuEvent expanded(boolean expanded) {
        ChangeMenuEvent ev = new ChangeMenuEvent();
        ev.expanded = expanded;
        return ev;
    }

    public static ChangeMenuEvent expandedForSearchScreen(boolean expanded) {
        ChangeMenuEvent ev = expanded(expanded);
        // The only place searchScreen becomes true; the expanded flag is set the same way as in
        // expanded().
        ev.searchScreen = true;
        return ev;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isSearchScreen() {
        return searchScreen;
    }
}
