/*
 * Event object that carries one ManualUpdate, set once at construction.
 */
package com.obrilin.android.events.manual;

import com.obrilin.android.domain.ManualUpdate;

public class InstallUpdateEvent {
    ManualUpdate update;

    public InstallUpdateEvent(ManualUpdate update) {
        this.update = update;
    }
}
