/*
 * Describes how the toolbar should look for the screen being shown; instances come only from
 * forStyle.
 */
package com.valrorio.appviewer.events;

/**
 * Toolbar style for the screen being shown. No screen sets an icons theme or a collapsed burger
 * yet: a null icons theme counts as DARK (white icons), LIGHT would tint them with the secondary
 * color.
 */
public class ChangeToolbarEvent extends BaseEvent {
    public enum ToolbarStyle {
        SOLID, TRANSLUCENT, TRANSLUCENT_NO_TITLE, NO_TOOLBAR
    }

    public enum IconsTheme {
        DARK, LIGHT
    }

    private ToolbarStyle newToolbarStyle;
    private IconsTheme iconsTheme;
    private boolean collapsedBurger;

    /**
     * Sets only the style: the class has no way to set iconsTheme or collapsedBurger, so every
     * event carries null and false for them.
     */
    public static ChangeToolbarEvent forStyle(ToolbarStyle style) {
        ChangeToolbarEvent ev = new ChangeToolbarEvent();
        ev.newToolbarStyle = style;
        return ev;
    }

    public ToolbarStyle getNewToolbarStyle() {
        return newToolbarStyle;
    }

    public IconsTheme getIconsTheme() {
        return iconsTheme;
    }

    public boolean isCollapsedBurger() {
        return collapsedBurger;
    }
}
