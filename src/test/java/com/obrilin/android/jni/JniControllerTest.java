/*
 * Checks JniController's search and highlighting against the OPS sample that Host installs before
 * each test. setUp clears the singleton first, so getInstance is built on this test's application,
 * and then reads the OPS row at revision "1". Query results are reduced to toc ids in the order
 * returned, so each list assertion pins both which sections match and how they are ranked.
 */
package com.obrilin.android.jni;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.obrilin.android.db.MasterDataSource;
import com.obrilin.android.db.Result;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.testsupport.Host;
import com.obrilin.android.testsupport.StandIn;
import com.obrilin.android.testsupport.SampleContent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;


/** The native search rules, through JniController against an installed sample manual's fts.sqlite. */
@RunWith(RobolectricTestRunner.class)
public class JniControllerTest {

    @Rule
    public StandIn standIn = new StandIn("device-1");

    private Manual ops;
    private JniController jni;

    @Before
    public void setUp() throws Exception {
        // JniController keeps the Context it was made with; each test has its own app folders
        ReflectionHelpers.setStaticField(JniController.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        Host.install(SampleContent.OPS);
        MasterDataSource db = new MasterDataSource(app);
        db.open();
        ops = db.getManualForCodeAndRevisionId(SampleContent.OPS, "1");
        db.close();
        jni = JniController.getInstance(app);
    }

    /**
     * Keeps the order queryManual returns and passes limit straight through: -1 gives every hit,
     * and 2 keeps the first two.
     */
    private List<String> tocIds(String query, boolean titlesOnly, int limit) {
        List<String> ids = new ArrayList<String>();
        for (Result result : jni.queryManual(ops, query, titlesOnly, limit)) {
            ids.add(result.getTocId());
        }
        return ids;
    }

    @Test
    public void wordsArePrefixesAndedCaseInsensitivelyAndTheLimitCuts() {
        // Capitals match lower-case text, and engine also finds engines, so words match
        // case-insensitively as prefixes.
        assertEquals(List.of("procedures", "proc-start", "proc-stop"), tocIds("ENG", false, -1));
        assertEquals(List.of("procedures", "proc-start"), tocIds("engine", false, 2));
        // Every word must occur: only proc-stop has both lever and fuel, and one word found
        // nowhere empties the whole result.
        assertEquals(List.of("proc-stop"), tocIds("lever fuel", false, -1));
        assertEquals(List.of(), tocIds("fuel nowhere", false, -1));
        Result first = jni.queryManual(ops, "pressure", false, -1).get(0);
        assertEquals("Starting the engine", first.getTitle());
        assertEquals("1", first.getPageSeq());
    }

    @Test
    public void titlesOnlyAndPhraseNarrowTheSearch() {
        // titlesOnly drops procedures, which matched engine only through its text. It also drops
        // manual, which occurs in the text of five sections but in no title.
        assertEquals(List.of("proc-start", "proc-stop"), tocIds("engine", true, -1));
        assertEquals(List.of(), tocIds("manual", true, -1));
        assertEquals(5, tocIds("manual", false, -1).size());
        // A quoted phrase needs its words next to each other and in that order, so the reversed
        // phrase finds nothing.
        assertEquals(List.of("proc-stop"), tocIds("\"fuel lever\"", false, -1));
        assertEquals(List.of(), tocIds("\"lever fuel\"", false, -1));
    }

    @Test
    public void highlightWrapsMatchesOutsideTagsNumberedFromZero() {
        // Each match in the text gets a span numbered from zero in document order. The same word
        // inside attribute values such as id and title is skipped, and &amp; is kept whole.
        Result result = new Result("Starting the engine", "proc-start", "1");
        result.setManual(ops);
        result.setQuery("engine");
        String html = "<h1 id=\"engine\" title=\"Engine\">Engine</h1><p>Two engines &amp; engine-room</p>";
        assertEquals("<h1 id=\"engine\" title=\"Engine\"><span id=\"search_highlight_0\" class=\"search_highlight\">Engine</span></h1>"
                + "<p>Two <span id=\"search_highlight_1\" class=\"search_highlight\">engines</span> &amp; "
                + "<span id=\"search_highlight_2\" class=\"search_highlight\">engine</span>-room</p>", jni.highlightHtml(html, result));

        // A phrase becomes a single span, the later lone fuel stays plain, and numbering restarts
        // at zero for the new call.
        result.setQuery("\"fuel lever\"");
        assertEquals("<p>move the <span id=\"search_highlight_0\" class=\"search_highlight\">fuel lever</span>, not the fuel</p>",
                jni.highlightHtml("<p>move the fuel lever, not the fuel</p>", result));
    }
}
