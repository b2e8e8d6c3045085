package com.Free.Natural.Sounds.Ringtones.Effects.Cricket;

import android.os.Binder;

/**
 * Handed out by a service's onBind so that callers in the same process reach the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
