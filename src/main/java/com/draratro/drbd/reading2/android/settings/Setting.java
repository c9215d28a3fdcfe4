/*
 * Holds one setting's value together with enabled and visible flags, and reports each change to
 * ISettingListener objects kept in an EventListenerCollection. Every mutator stores the new state
 * first and then loops over the collection under its lock, skipping null entries and casting each
 * getListener() result to ISettingListener. It finishes with onChanged, so an accepted change
 * reaches a listener as a specific callback followed by onChanged. The value starts null, and
 * setValue is dropped entirely while the setting is disabled.
 */
package com.draratro.drbd.reading2.android.settings;

import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.ReadingEnums.SettingEnum;
import com.draratro.drbd.reading2.android.utils.EventListener;
import com.draratro.drbd.reading2.android.utils.EventListenerCollection;
import com.draratro.drbd.reading2.android.utils.Logger;

public class Setting {
    /**
     * Final and used as the lock for every add, remove, clear and notification loop, so
     * registration cannot interleave with a loop running on another thread.
     */
    private final EventListenerCollection listeners;
    private boolean enabled;
    private boolean visible;
    private ReadingEnums.SettingEnum type;
    private Object value;

    public Setting(ReadingEnums.SettingEnum type) {
        this.listeners = new EventListenerCollection();
        this.enabled = true;
        this.visible = true;
        this.type = type;
    }

    private void notifyChanged() {
        // Notify changed
        synchronized (listeners) {
            for (int index = 0; index < listeners.size(); index++) {
                EventListener listener = listeners.get(index);
                if (listener != null) {
                    ((ISettingListener) listener.getListener()).onChanged(this);
                }
            }
        }
    }

    private void notifyValueChanged(boolean isAutoSetting) {
        // Notify value changed
        synchronized (listeners) {
            for (int index = 0; index < listeners.size(); index++) {
                EventListener listener = listeners.get(index);
                if (listener != null) {
                    ((ISettingListener) listener.getListener()).onValueChanged(this, isAutoSetting);
                }
            }
        }
    }

    /**
     * Detaches listeners from this setting
     */
    public void detach() {
        // Clear the collection of event listeners
        synchronized (listeners) {
            listeners.clear();
        }
    }

    public ReadingEnums.SettingEnum getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void registerListener(ISettingListener listener) {
        synchronized (listeners) {
            // Registered with a null second argument.
            listeners.add(listener, null);
        }
    }

    public void setEnabled(boolean enabled) {
        // There is no equality check, so setEnabled(true) on an enabled setting still fires both
        // callbacks. The field is written before notifying so that listeners calling isEnabled see
        // the new state.
        this.enabled = enabled;

        // Notify enabled changed
        synchronized (listeners) {
            for (int index = 0; index < listeners.size(); index++) {
                EventListener listener = listeners.get(index);
                if (listener != null) {
                    ((ISettingListener) listener.getListener()).onEnabledChanged(this, enabled);
                }
            }
        }

        // Notify changed
        notifyChanged();
    }

    /**
     * The isAutoSetting flag is not stored; it is only handed on to onValueChanged.
     */
    public void setValue(Object value, boolean isAutoSetting) {
        // If disabled, don't accept changes
        if (!enabled) {
            // Returns before storing, logging or notifying, so a rejected value leaves no trace
            // and no listener hears of it.
            return;
        }

        // If the value is different, log it
        if (value != null && !value.equals(this.value)) {
            // Logs only a non-null value that differs from the stored one. Setting null, or the
            // same value twice, skips the log yet still notifies.
            Logger.v("Setting", "Setting " + type.name() + " to \"" + value.toString() + "\"");
        }

        // Stored even when equal to the old value, so listeners receive callbacks for every
        // accepted call, repeats included.
        this.value = value;

        // Notify value changed
        notifyValueChanged(isAutoSetting);

        // Notify changed
        notifyChanged();
    }

    public void setVisible(boolean visible) {
        // As with setEnabled, the flag is written before the loop and no equality check guards the
        // callbacks.
        this.visible = visible;

        // Notify visibility changed
        synchronized (listeners) {
            for (int index = 0; index < listeners.size(); index++) {
                EventListener listener = listeners.get(index);
                if (listener != null) {
                    ((ISettingListener) listener.getListener()).onVisibilityChanged(this, visible);
                }
            }
        }

        // Notify changed
        notifyChanged();
    }

    @Override
    public String toString() {
        return "Setting type:" + type + " value:" + value + " enabled:" + enabled + " visible:" + visible;
    }

    public void unregisterListener(ISettingListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
