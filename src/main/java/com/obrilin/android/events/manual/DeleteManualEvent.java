/*
 * Event object holding the manual that the delete dialog has just removed.
 */
package com.obrilin.android.events.manual;

import com.obrilin.android.domain.Manual;

public class DeleteManualEvent {
    Manual manual;

    public DeleteManualEvent(Manual manual) {
        this.manual = manual;
    }

}
