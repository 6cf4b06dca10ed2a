/*
 * Builds a release folder in a temporary directory before each test: a two-page PDF written with
 * PDFBox, a material description, an article summary and one article HTML file. Tests open it with
 * the reader core and check the parsed pages and summary. They render a page region into a pooled
 * tile on the renderer's background looper, and drive the reader activity with synthetic touches
 * while drawing its window into a bitmap to read pixels. Rendering is pumped by hand, idling the
 * background looper and the main looper in turns until a result appears. Recording listeners
 * append short strings to one shared list, so the order of page, stats and reader events can be
 * asserted.
 */
package com.evdarix.lib.pdfreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.evdarix.lib.pdfreader.articles.Article;
import com.evdarix.lib.pdfreader.articles.Summary;
import com.evdarix.lib.pdfreader.cache.BitmapPool;
import com.evdarix.lib.pdfreader.pages.Page;
import com.evdarix.lib.pdfreader.pages.PdfMaterial;
import com.evdarix.lib.pdfreader.render.EncryptedPdfRenderer;
import com.evdarix.lib.pdfreader.render.PdfRenderer;
import com.evdarix.lib.pdfreader.stats.StatsListener;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.lib.pdfreader.ui.PdfReaderView;
import com.evdarix.lib.pdfreader.ui.articles.ArticlesView;
import com.evdarix.lib.pdfreader.ui.articles.ArticleWebView;
import com.evdarix.lib.pdfreader.ui.page.PageView;
import com.evdarix.lib.pdfreader.ui.toolbar.ToolbarView;
import com.evdarix.lib.pdfreader.ui.zoom.layers.tiles.TiledZoomRenderer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Opens a two-page release content folder (PDF made with PDFBox) with the reader core and its
 * reader activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfReaderTest {

    /**
     * A new folder for each test, removed afterwards, so a test may rewrite or delete files in
     * content without affecting others.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The release folder handed to every reader as its content path.
     */
    private File content;

    @Before
    public void writeRelease() throws Exception {
        content = folder.newFolder("content");
        // Page 1 (A4) has a black square in its top left 200 x 200 points; page 2 is Letter sized.
        try (PDDocument document = new PDDocument()) {
            PDPage first = new PDPage(PDRectangle.A4);
            document.addPage(first);
            try (PDPageContentStream stream = new PDPageContentStream(document, first)) {
                stream.setNonStrokingColor(0f, 0f, 0f);
                // PDF y runs up from the bottom, so the square's lower edge is at page height
                // minus 200 (about 842 - 200 = 642 on A4), putting the square in the top left.
                stream.addRect(0, PDRectangle.A4.getHeight() - 200, 200, 200);
                stream.fill();
            }
            // Second page, Letter sized (612 x 792 points), left blank.
            document.addPage(new PDPage(PDRectangle.LETTER));
            document.save(new File(content, "issue.pdf"));
        }
        // Page 1 names a picture and a thumbnail file; page 2 carries one link item with
        // fractional bounds.
        write("material.xml", "<material title=\"Weekly\" date=\"2024-05-03\">"
                + "<page pdf=\"issue.pdf\" number=\"1\" label=\"Cover\" image=\"p1.jpg\" thumb=\"t1.jpg\"/>"
                + "<page pdf=\"issue.pdf\" number=\"2\" label=\"ii\">"
                + "<item type=\"link\" target=\"https://example.test/\" bounds=\"0.1,0.2,0.5,0.4\"/></page>"
                + "</material>");
        // Three articles: one outside any section, one in the first section with an HTML content
        // file, and one in the second section on page 2.
        write("summary.xml", "<summary><article id=\"edito\" title=\"Editorial\" page=\"1\"/>"
                + "<section title=\"News\"><article id=\"a1\" title=\"Rain\" rubric=\"Weather\" page=\"1\" content=\"a1.html\"/></section>"
                + "<section title=\"Sport\"><article id=\"a2\" title=\"Final\" page=\"2\"/></section></summary>");
        // The content file named by the first-section article.
        write("a1.html", "<html><head></head><body>Rain today</body></html>");
    }

    @Test
    public void opensReleaseAndStartsReader() {
        Context context = RuntimeEnvironment.getApplication();
        // Opens with a2 as the target article; constructing the reader makes it the current
        // reader.
        PdfReader reader = new PdfReader(context, content.getPath(), "a2", -1, new TestConfiguration());
        assertSame(reader, PdfReader.getCurrentReader());

        PdfMaterial material = reader.getMaterial();
        assertEquals("Weekly", material.getTitle());
        assertEquals(2, material.getPages().length);
        // Sizes come from the PDF in points: A4 about 595 x 842 and Letter 612 x 792.
        assertPage(material.getPage(0), 0, 595, 842, "Cover");
        assertPage(material.getPage(1), 1, 612, 792, "ii");
        // An index past the last page gives null.
        assertNull(material.getPage(2));
        // Image file names resolve against the content folder.
        assertEquals(new File(content, "p1.jpg").getPath(), material.getPage(0).getImageUri().getPath());
        assertEquals("https://example.test/", material.getPage(1).getLayout().getContentItems().get(0).getTarget());

        Summary summary = reader.getSummary();
        // Articles in document order across sections, with the unsectioned one first.
        assertArrayEquals(new String[]{"edito", "a1", "a2"}, ids(summary.getArticles()));
        assertEquals(List.of("News", "Sport"), summary.getSectionTitles());
        Article a2 = summary.getArticles()[2];
        // a2 is in the second section (index 1); the unsectioned article has -1.
        assertEquals(1, summary.getSectionIndex(a2));
        assertEquals(-1, summary.getSectionIndex(summary.getArticles()[0]));
        assertEquals("Weather", summary.getArticles()[1].getRubric());
        // The article's content is read from a1.html.
        assertTrue(summary.getArticles()[1].getContent().contains("Rain today"));
        // The target article decides the start page.
        assertEquals(1, reader.getStartPage());

        // A plain host activity; the reader must start its own activity from it for a result.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        reader.startReaderActivity(host);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The request code the reader uses when starting its activity.
        assertEquals(4242, started.requestCode);
        assertEquals(PdfReaderActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void unreadableContentReportsErrorAndCloses() {
        // Without material.xml the content cannot be read.
        new File(content, "material.xml").delete();
        PdfReader reader = new PdfReader(RuntimeEnvironment.getApplication(), content.getPath(), null, -1, new TestConfiguration());
        List<String> events = new ArrayList<>();
        reader.setReaderListener(new RecordingReaderListener(events));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // With unreadable content, starting reports the error and then finishes, in that order,
        // and no activity is launched.
        reader.startReaderActivity(host);

        assertEquals(List.of("error", "finish"), events);
        assertTrue(reader.isClosed());
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void toolbarOfAMaterialWithAShortDateShowsItsDateFields() throws Exception {
        // The date attribute holds only a year; year, month and day are also given as separate
        // attributes.
        write("material.xml", "<material title=\"Weekly\" date=\"2024\" year=\"2024\" month=\"4\" day=\"3\">"
                + "<page pdf=\"issue.pdf\" number=\"1\" label=\"Cover\" image=\"p1.jpg\" thumb=\"t1.jpg\"/></material>");
        Context context = RuntimeEnvironment.getApplication();
        PdfReader reader = new PdfReader(context, content.getPath(), null, -1, new TestConfiguration());
        // The toolbar is built without an activity; its subtitle must still show the year from the
        // date fields.
        String subtitle = new ToolbarView(context, reader, false).subtitle.getText().toString();
        assertTrue(subtitle, subtitle.contains("2024"));
    }

    @Test
    public void rendersPageRegionIntoPooledTile() {
        Context context = RuntimeEnvironment.getApplication();
        PdfReader reader = new PdfReader(context, content.getPath(), null, -1, new TestConfiguration());
        // A 256 x 256 RGB_565 bitmap from the pool; the renderer must draw into this very bitmap
        // and hand it back.
        Bitmap tile = new BitmapPool(256, 256, Bitmap.Config.RGB_565).obtain();
        Bitmap[] rendered = new Bitmap[1];

        // The page at its point size, from (100, 100): the black square covers the tile up to 100.
        EncryptedPdfRenderer renderer = EncryptedPdfRenderer.getInstance(context);
        // Renders at the page's point size (scale 1) from the region corner (100, 100), so the
        // tile covers page points 100 to 356 on each axis.
        renderer.renderFromRequest(reader.getMaterial().getPage(0), 595, 842, 100, 100, tile, new PdfRenderer.RenderCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                rendered[0] = bitmap;
            }

            @Override
            public void onError(Bitmap bitmap) {
            }
        });
        // The render runs on the renderer's background looper and its callback comes through the
        // main looper, so they are idled in that order.
        shadowOf(renderer.getThreads().getBackgroundThread().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(tile, rendered[0]);
        // Tile pixel 50 is page point 150, inside the 200-point square, so it is black; tile pixel
        // 150 is page point 250, outside it, so it is white.
        assertEquals(Color.BLACK, tile.getPixel(50, 50));
        assertEquals(Color.WHITE, tile.getPixel(150, 150));
    }

    @Test
    public void tileRecycledDuringItsDecodeTakesOnlyItsNextLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PdfReader reader = new PdfReader(context, content.getPath(), null, -1, new TestConfiguration());
        TiledZoomRenderer renderer = new TiledZoomRenderer(1, 2, true);
        renderer.attachZoomView(new PageView(context, reader, reader.getMaterial().getPage(0)));
        renderer.viewWidth = 256;
        renderer.viewHeight = 256;
        // A tile of the renderer's own type at level 1, covering the whole 256 x 256 view.
        TiledZoomRenderer.TiledTile tile = (TiledZoomRenderer.TiledTile) renderer.createTile();
        tile.level = 1;
        tile.bounds.set(0, 0, 256, 256);
        Looper background = EncryptedPdfRenderer.getInstance(context).getThreads().getBackgroundThread().getLooper();

        // First load: the decode runs when the background looper is idled, and its result is then
        // posted to the main looper, which is not idled yet.
        renderer.loadTile(tile);
        shadowOf(background).idle();
        // Recycled and reused while its decode's result waits on the main thread
        renderer.recycleTile(tile);
        renderer.loadTile(tile);
        // Blocks the background looper on a latch, so the second load's decode cannot finish while
        // the main looper delivers the first result.
        CountDownLatch hold = new CountDownLatch(1);
        new Handler(background).post(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Delivers the stale first result: the tile must take no drawable from it and keep the
        // second load's callback.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            assertNull(tile.drawable);
            assertNotNull(tile.loadCallback);
        } finally {
            // Released in finally, so the background thread is not left blocked if an assertion
            // fails.
            hold.countDown();
        }

        // The next load fills the tile
        for (int i = 0; i < 100 && tile.drawable == null; i++) {
            // Each round drains the background looper and then the main one, up to 100 rounds with
            // 10 ms sleeps, until the second decode fills the tile.
            shadowOf(background).idle();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Once filled, the tile no longer holds a pending load callback.
        assertNotNull(tile.drawable);
        assertNull(tile.loadCallback);
    }

    @Test
    public void readerActivityShowsPagesOpensArticleAndCloses() throws Exception {
        // The page picture is plain grey: black in the screen can only come from the PDF tiles.
        Bitmap picture = Bitmap.createBitmap(298, 421, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.LTGRAY);
        // Overwrites p1.jpg, the picture the material names for page 1.
        try (FileOutputStream out = new FileOutputStream(new File(content, "p1.jpg"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PdfReader reader = new PdfReader(RuntimeEnvironment.getApplication(), content.getPath(), null, -1, new TestConfiguration());
        List<String> events = new ArrayList<>();
        // The page, stats and reader listeners all append to one list, so their relative order can
        // be checked.
        reader.setPageListener(position -> events.add("page " + position));
        reader.setStatsListener(new RecordingStats(events));
        reader.setReaderListener(new RecordingReaderListener(events));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        reader.startReaderActivity(host);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The reader activity is built from the intent the reader asked the host to start.
        PdfReaderActivity activity = Robolectric.buildActivity(PdfReaderActivity.class, started.intent).setup().get();
        PdfReaderView view = activity.getReaderView();
        assertSame(activity, reader.getActivity());
        assertSame(view, reader.getReaderView());

        // First page: its picture, then its tiles rendered from the PDF.
        Bitmap screen = null;
        // Redraws after each idle, for up to 100 rounds, until the PDF tile's black shows at (120,
        // 240).
        for (int i = 0; i < 100 && (screen == null || screen.getPixel(120, 240) != Color.BLACK); i++) {
            idle(reader);
            screen = draw(activity);
        }
        // Writes the drawn screen to a PNG under target so it can be inspected.
        save(screen, "target/pdf-reader.png");
        assertEquals(0, view.getCurrentPageIndex());
        // The A4 page fits the 320 x 470 screen at 0.538: its black square ends 107 px in.
        assertEquals(Color.BLACK, screen.getPixel(50, 100));
        // (200, 300) lies beyond the square's 107 px edge on both axes, so it shows the page's
        // white.
        assertEquals(Color.WHITE, screen.getPixel(200, 300));

        // A swipe to the left shows the second page.
        swipe(view, 280, 40);
        idle(reader);
        assertEquals(1, view.getCurrentPageIndex());
        // Each move report comes before its page report; move numbers start at 1 while page
        // positions start at 0.
        assertEquals(List.of("move 1", "page 0", "move 2", "page 1"), events);

        // A tap shows the rail; its toolbar opens the article list, where an article opens.
        tap(view, 160, 400);
        // The articles button on the rail shown by the tap opens the article list.
        view.pageLayout.pageView.articlesButton.performClick();
        idle(reader);
        ArticlesView list = view.articlesView;
        // The list row of the first-section article, which the click then opens.
        int row = list.indexOf(reader.getSummary().getArticles()[1]);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle(reader);
        assertEquals("a1", activity.getCurrentArticle().getId());
        // Opening the article moves to its page, index 0, and hides the list.
        assertEquals(0, view.getCurrentPageIndex());
        assertEquals(View.GONE, list.getVisibility());
        // The article's HTML body was loaded into the article web view.
        assertTrue(shadowOf(view.articleView).getLastLoadDataWithBaseURL().data.contains("Rain today"));
        assertTrue(events.contains("article a1"));

        // Back leaves the article; the toolbar's back button ends reading.
        activity.onBackPressed();
        // The first back closes only the article; the reader stays open.
        assertNull(activity.getCurrentArticle());
        view.pageLayout.pageView.backButton.performClick();
        // The toolbar back button finishes the activity and closes the reader, with "finish" as
        // the last event.
        assertTrue(activity.isFinishing());
        assertTrue(reader.isClosed());
        assertEquals("finish", events.get(events.size() - 1));
    }

    /**
     * Five rounds: each moves the main looper's clock on by 500 ms, drains the renderer's
     * background looper, and sleeps 20 ms so posted results can arrive.
     */
    private static void idle(PdfReader reader) throws InterruptedException {
        Looper background = EncryptedPdfRenderer.getInstance(RuntimeEnvironment.getApplication()).getThreads().getBackgroundThread().getLooper();
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            shadowOf(background).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Draws the decor view into a bitmap of the window's size, so pixels are read from what the
     * screen shows.
     */
    private static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Fails the test if PNG compression reports failure.
     */
    private static void save(Bitmap bitmap, String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }

    /**
     * Sends a down, ten moves 10 ms apart and an up at 110 ms, all at the view's mid height. From
     * 280 to 40, each move shifts 24 px to the left.
     */
    private static void swipe(View view, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10f, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Moves the main looper on by one second, so tap handling posted with a delay runs before
        // the test continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Records a load error as "error" and the end of reading as "finish".
     */
    private static class RecordingReaderListener implements PdfReader.Listener {
        private final List<String> events;

        RecordingReaderListener(List<String> events) {
            this.events = events;
        }

        @Override public void onPdfLoadingError(Exception exception) { events.add("error"); }
        @Override public void onFinishReading(PdfReader pdfReader) { events.add("finish"); }
    }

    private static class RecordingStats implements StatsListener {
        private final List<String> events;

        RecordingStats(List<String> events) {
            this.events = events;
        }

        @Override public void onMoveToPageNumber(@NonNull PdfReader reader, int pageNumber) { events.add("move " + pageNumber); }
        /**
         * Records the "mid" entry of the article info.
         */
        @Override public void onOpenArticle(@NonNull PdfReader reader, Map<String, Object> articleInfo) { events.add("article " + articleInfo.get("mid")); }
        @Override public void onSwipeArticle(PdfReader reader, Map<String, Object> articleInfo) { }
        @Override public void onOpenHtml5BoxWithResourceName(@NonNull PdfReader reader, String zipName) { }
        @Override public void onOpenLinkBoxWithContentUrl(@NonNull PdfReader reader, String url) { }
        @Override public void onOpenSlideshowBoxWithResourceName(@NonNull PdfReader reader, String resourceName) { }
        @Override public void onOpenVideoBoxWithContentUrl(@NonNull PdfReader reader, String url) { }
    }

    /**
     * Width and height are compared within 0.5, because page sizes are not whole points (A4 is
     * about 595.3 x 841.9).
     */
    private static void assertPage(Page page, int index, float width, float height, String label) {
        assertEquals(index, page.getIndex());
        assertEquals(width, page.getWidth(), 0.5f);
        assertEquals(height, page.getHeight(), 0.5f);
        assertEquals(label, page.getLabel());
    }

    private static String[] ids(Article[] articles) {
        String[] ids = new String[articles.length];
        for (int i = 0; i < articles.length; i++) {
            ids[i] = articles[i].getId();
        }
        return ids;
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(content, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fixed colours, single pages, sections enabled, article sharing off, page numbers used as
     * article sections, and a plain article web view that ignores the content argument.
     */
    private static class TestConfiguration extends PdfReader.Configuration {
        @NonNull @Override public ArticleWebView createArticleWebView(@NonNull Context context, @NonNull String content) { return new ArticleWebView(context); }
        @Override public int getNavigationTextColor() { return Color.WHITE; }
        @Override public int getNavigationTintColor(@NonNull Context context) { return Color.BLACK; }
        @Override public boolean isLandscapeOnly() { return false; }
        @Override public int getDeselectedSectionTextColor(@NonNull Context context) { return Color.GRAY; }
        @Override public int getSelectedPageBorderColor(@NonNull Context context) { return Color.BLUE; }
        @Override public int getSelectedSectionTextColor() { return Color.WHITE; }
        @Override public boolean usePageNumbersAsArticleSections() { return true; }
        @Override public boolean isArticlesSharingEnabled() { return false; }
        @Override public boolean areSectionsEnabled() { return true; }
        @Override public boolean isDoublePage() { return false; }
        @Override public void shareArticleContent(@NonNull PdfReader.Article article, @NonNull Activity activity) { }
    }
}
