/*
 * Callbacks for browsing manuals: selecting or drilling into table-of-contents sections, selecting
 * or long-pressing a manual, navigating up, and opening an anchor in a file.
 */
package com.obrilin.android.interfaces;

import com.obrilin.android.domain.Manual;
import com.obrilin.android.domain.TocSection;

public interface BrowseManualsInterface {

    public void browseSection(TocSection section, Manual manual);

    public void sectionSelected(TocSection section, Manual manual);

    public void onManualSelected(Manual manual);

    public void upButtonPressed();

    public void onManualLongClick(Manual manual);

    void openAnchorOnFile(String fileName, String anchor);
}
