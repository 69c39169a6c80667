package org.dalvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.dalvavo.activities.MainActivity;
import org.dalvavo.lib.R;
import org.dalvavo.models.feeds.MediaFeed;
import org.dalvavo.models.feeds.MediaInfo;
import org.dalvavo.models.feeds.SearchEngineInfo;
import org.dalvavo.stubs.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each search engine's feed, as the app makes it, answers a search and pages on, or answers nothing. */
@RunWith(RobolectricTestRunner.class)
public class EnginesTest {

    @Test
    public void everyEngineAnswersAndPagesOn() throws Exception {
        // more matches than any engine's first page: 101 photos and 31 videos of trees
        File dir = Files.createTempDirectory("trees").toFile();
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int i = 1; i <= 132; i++) {
            ImageIO.write(picture, "png", new File(dir, i <= 101 ? "tree " + i + ".png" : "tree video " + i + ".png"));
        }
        Host.server();
        StubServer trees = StubServer.start(dir);
        try {
            for (SearchEngineInfo engine : SearchEngineInfo.engines) {
                pages(engine.engine);
                List<MediaInfo> none = feed(engine.engine, "unicorn").getMore();
                assertTrue(engine.engine, none == null || none.isEmpty());
            }
            StubServer.googleResultsPage = false;
            pages("google");
        } finally {
            StubServer.googleResultsPage = true;
            trees.stop();
            // the JVM back to the shared server (start pointed it at this one)
            String port = String.valueOf(Host.server().getPort());
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyPort", port);
        }
    }

    /**
     * An RSS item's title comes whole when it holds escaped text, and an item without a thumbnail
     * or a content is left out, the rest of the page kept.
     */
    @Test
    public void rssTitleWithEscapedTextAndItemWithoutPicture() throws Exception {
        String rss = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
                + "<item><media:title>salt &amp; pepper</media:title><media:content url=\"http://a/1.jpg\"/>"
                + "<media:thumbnail url=\"http://a/1_q.jpg\"/></item>"
                + "<item><media:title>salt mill</media:title><media:content url=\"http://a/2.jpg\"/></item>"
                + "</channel></rss>";
        Host.server();
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(Host.serve("application/rss+xml", rss.getBytes("UTF-8"))));
        try {
            List<MediaInfo> found = feed("visualizeus", "salt").getMore();
            assertEquals(1, found.size());
            assertEquals("salt & pepper", found.get(0).getName());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    /** A search matching nothing leaves the wall empty and offers to retry. */
    @Test
    public void searchMatchingNothingOffersRetry() throws Exception {
        MainActivity main = Host.launch(MainActivity.class, new Intent(Intent.ACTION_SEARCH)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("query", "unicorn"));
        Host.runUntil("the retry dialog", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing()
                    && main.getString(R.string.retry_dialog_title).equals(shadowOf(dialog).getTitle().toString());
        });
        assertTrue(Host.wall(main).isEmpty());
    }

    private static MediaFeed feed(String engine, String query) {
        return SearchEngineInfo.createSearchFeed(engine, query, true, "a", RuntimeEnvironment.getApplication());
    }

    /**
     * The first two pages of a search for trees: both with trees, no item twice. YouTube (31
     * videos) and 500px (101 photos, 60 a page) have then given all and say so.
     */
    private static void pages(String engine) {
        MediaFeed feed = feed(engine, "tree");
        List<MediaInfo> first = feed.getMore(), both = new ArrayList<MediaInfo>(first);
        both.addAll(feed.getMore());
        assertTrue(engine, first.size() > 0 && both.size() > first.size());
        HashSet<String> urls = new HashSet<String>();
        for (MediaInfo info : both) {
            assertTrue(engine + ": " + info.getName(), info.getName().contains("tree"));
            assertEquals(engine, engine.equals("youtube") ? 1 : 0, info.getContentType());
            urls.add(info.getFullUrl());
        }
        assertEquals(engine, both.size(), urls.size());
        assertEquals(engine, !List.of("youtube", "500px").contains(engine), feed.hasMore());
    }
}
