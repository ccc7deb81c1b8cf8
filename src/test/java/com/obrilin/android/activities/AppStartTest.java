/*
 * Robolectric tests of app start. One checks what a first launch shows and starts when no app id
 * is set. The other builds three activities and checks that each one's graph injected its fields.
 */
package com.obrilin.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;

import com.obrilin.android.resources.Config;
import com.obrilin.android.testsupport.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        AppState.reset();
    }

    /**
     * With no app id configured, the launcher must still show both tabs and then hand off to
     * registration.
     */
    @Test
    public void launcherShowsTabsAndAsksForRegistrationWithoutAppId() throws Exception {
        // An empty zoom file, as a failed write leaves it, keeps the default level.
        new File(RuntimeEnvironment.getApplication().getDir("DocuNet", Context.MODE_APPEND), "docunet-zoomlevel").createNewFile();
        DocunetViewerActivity activity = Robolectric.buildActivity(DocunetViewerActivity.class).setup().get();

        ActionBar actionBar = activity.getActionBar();
        // The two titles are ListTypePagerAdapter's tab strings, in tab order.
        assertEquals(2, actionBar.getTabCount());
        assertEquals("Manuals", actionBar.getTabAt(0).getText());
        assertEquals("Bookmarks", actionBar.getTabAt(1).getText());

        // getNextStartedActivity returns the first activity the viewer started during setup, which
        // here must be WebAuthenticatorActivity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebAuthenticatorActivity.class.getName(), next.getComponent().getClassName());
        // The empty zoom file created above must leave the level at its default of 100.
        assertEquals(100, Config.getInstance().getZoomLevel());
    }

    /**
     * Non-null fields prove that each activity's own graph ran inject during onCreate.
     */
    @Test
    public void eachGraphInjectsItsActivity() {
        DocunetViewerActivity viewer = Robolectric.buildActivity(DocunetViewerActivity.class).setup().get();
        assertNotNull(viewer.tocDataSource);
        assertNotNull(viewer.docunetJSInterface);

        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class).setup().get();
        assertNotNull(manual.webState);
        assertNotNull(manual.tocDataSource);

        UpdatesActivity updates = Robolectric.buildActivity(UpdatesActivity.class).setup().get();
        assertNotNull(updates.cm);
        // assertSame checks that the application bound in the graph is the running Application
        // instance itself, not an equal copy.
        assertSame(updates.getApplication(), updates.application);
    }
}
