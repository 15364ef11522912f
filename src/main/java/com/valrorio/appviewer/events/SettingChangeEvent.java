/*
 * Pairs a setting name with an untyped new value, so handlers must cast getNewValue themselves.
 * The value stays null if value() is never called.
 */
package com.valrorio.appviewer.events;

/**
 * Built as setting(name).value(newValue).
 */
public class SettingChangeEvent extends BaseEvent {
    private String settingName;
    private Object newValue;

    public static SettingChangeEvent setting(String settingName) {
        SettingChangeEvent ev = new SettingChangeEvent();
        ev.settingName = settingName;
        return ev;
    }

    public SettingChangeEvent value(Object newValue) {
        // Returns this so the call chains off setting(); calling it again overwrites the earlier
        // value.
        this.newValue = newValue;
        return this;
    }

    public String getSettingName() {
        return settingName;
    }

    public Object getNewValue() {
        return newValue;
    }
}
