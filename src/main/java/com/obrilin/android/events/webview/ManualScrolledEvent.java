/*
 * Event whose only state is the TocSection given at construction, handed back unchanged by
 * getNewSection.
 */
package com.obrilin.android.events.webview;

import com.obrilin.android.domain.TocSection;

public class ManualScrolledEvent {
    private TocSection tocSection;

    public ManualScrolledEvent(TocSection tocSection) {
        this.tocSection = tocSection;
    }

    public TocSection getNewSection() {
        return tocSection;
    }
}
