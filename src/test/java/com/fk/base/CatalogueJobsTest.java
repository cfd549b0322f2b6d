/*
 * Checks the catalogue screens (about, contact, news, product categories, goods of a category, and
 * catalog and part-number search) against the stub backend from AppTestSupport. Each test first
 * gets a token, with newToken or logIn, or lets MainActivity fetch one. It then opens a screen
 * with Robolectric from an Intent and uses waitFor to idle the main looper until the network
 * answers reach the views. Rows are read through the adapter and compared with
 * stubs/data/catalog.json or with literal values, and the screens a click starts are checked with
 * started(). Some tests add interceptors to the shared HTTP client to hold back or record
 * requests. They remove those interceptors afterwards so later tests are not affected.
 */
package com.fk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.*;

import com.squareup.okhttp.Interceptor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** About, contact, news, categories, goods of a category, catalog and P/N search, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest extends AppTestSupport {
    /**
     * These names serve both as goods row titles and as the titles the PDF screen is started with.
     */
    private static final String NV1 = "NV1 Integral Bonnet Needle Valve", NV2 = "NV2 Union Bonnet Needle Valve";
    /**
     * The description of part NV1-4N-316. It appears in the part panel and as the sub-title of a
     * part result row.
     */
    private static final String NV1_4N = "Needle valve, integral bonnet, 1/4 in. female NPT, 316 SS";

    @Test
    public void aboutShowsTitleHtmlContentAndImage() throws Exception {
        // A guest token without a login is enough for the about screen.
        newToken();
        AboutActivity about = open(intent(AboutActivity.class));
        // Waits for both answers: the title text and the image decoded from the downloaded file
        // rather than the placeholder.
        waitFor(() -> text(about, R.id.tvTitle).length() > 0 && shows(about.findViewById(R.id.ivImage), "about.png"));
        assertEquals("About Us", text(about, R.id.tvTitle));
        String content = text(about, R.id.tvContent);
        // The content arrives as HTML and must be shown rendered, with no tags left.
        assertTrue(content, content.startsWith("Demo Valve Works designs and makes") && !content.contains("<"));
    }

    @Test
    public void contactRowsWithIconsAndFeedbackBehindLogin() throws Exception {
        newToken();
        ContactActivity contact = open(intent(ContactActivity.class));
        ListView list = contact.findViewById(R.id.lvGoods);
        JSONArray expected = catalog().getJSONArray("contact");
        // The row count must match the contact array the stub serves.
        waitFor(() -> count(list) == expected.length());
        // Icons depend on row position; the first row shows the default goods image. Each is
        // checked by the resource id its drawable was created from.
        int[] icons = {R.mipmap.goods_default, R.mipmap.c_2, R.mipmap.c_3, R.mipmap.c_4, R.mipmap.c_5};
        for (int i = 0; i < expected.length(); i++) {
            View row = row(list, i);
            JSONObject item = expected.getJSONObject(i);
            assertEquals(item.getString("title"), text(row, R.id.tvTitle));
            // The expected text has its tags stripped, and the row text is trimmed, since the
            // rendered HTML can carry surrounding whitespace.
            assertEquals(item.getString("content").replaceAll("<[^>]+>", ""), text(row, R.id.tvContent).trim());
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.ivHead)).getDrawable()).getCreatedFromResId());
        }
        // While no one is logged in, Feedback leads to LoginActivity. After logIn fills uid and
        // ukey, the same button opens the feedback screen.
        click(contact, R.id.btnFeedback);
        started(contact, LoginActivity.class);
        logIn("demo", "demo123");
        click(contact, R.id.btnFeedback);
        started(contact, FeedbackActivity.class);
    }

    @Test
    public void catalogNewsRowsShowTitleTextImageAndMinuteDate() throws Exception {
        logIn("demo", "demo123");
        CountDownLatch opened = new CountDownLatch(1);
        // The interceptor blocks the request on the OkHttp worker thread until the latch opens, so
        // the answer cannot arrive before setup() has finished.
        Interceptor held = chain -> { // the answer waits until the screen is up
            try { opened.await(); } catch (InterruptedException e) { throw new IOException(e); }
            return chain.proceed(chain.request());
        };
        List<Interceptor> interceptors = HttpUtil.getInstance(null).getHttpClient().interceptors();
        interceptors.add(held);
        CatalogActivity news = open(intent(CatalogActivity.class));
        // Releases the held request only once the activity is fully set up.
        opened.countDown();
        Thread.sleep(1000); // the answer is in, but rows change only on the UI thread
        // The client is shared by every later test. The latch is already open, but the interceptor
        // must not stay in the chain.
        interceptors.remove(held);
        ListView list = news.findViewById(R.id.lvGx);
        JSONArray expected = catalog().getJSONArray("news");
        // The answer has arrived, but the main looper has not been idled yet. An empty list here
        // proves rows are added only on the UI thread.
        assertEquals(0, count(list));
        waitFor(() -> count(list) == expected.length());
        // addtime is in seconds, so it is multiplied by 1000 before formatting to the minute.
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (int i = 0; i < expected.length(); i++) {
            JSONObject item = expected.getJSONObject(i);
            View row = row(list, i);
            assertEquals(item.getString("title"), text(row, R.id.tvTitle));
            assertEquals(item.getString("content"), text(row, R.id.tvSubTitle));
            assertEquals(minutes.format(new Date(item.getLong("addtime") * 1000L)), text(row, R.id.tvDate));
            // Each row's image loads on its own, so it is awaited per row rather than once.
            waitFor(() -> shows(row.findViewById(R.id.ivHead), item.getString("image")));
        }
    }

    @Test
    public void productsGridDrillsDownThroughSonsAndALeafOpensItsGoods() throws Exception {
        // No token was requested here. MainActivity fetches one itself, and the next line waits
        // for it.
        MainActivity home = open(intent(MainActivity.class));
        waitFor(() -> Common.token != null);
        click(home, R.id.tvProducts);
        // The started intent carries the category tree as a JSON string in arr_son, which open()
        // then hands to the screen.
        Intent products = started(home, GoodsTypeActivity.class);
        GoodsTypeActivity top = open(products);
        assertEquals("Products", text(top, R.id.tv_title));
        AdapterView<?> grid = top.findViewById(R.id.pull_refresh_grid);
        String[] names = {"Ball Valves", "Needle Valves", "Check Valves", "Tube Fittings"};
        assertEquals(names.length, count(grid));
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(row(grid, i), R.id.id_grid_item_text));
        }
        // Category 4 has no sons, so tapping its image opens its goods list with c_id 4.
        clickIn(grid, 3, R.id.id_grid_item_img); // a leaf
        assertEquals(4, started(top, GoodsListActivity.class).getIntExtra("c_id", 0));
        clickIn(grid, 0, R.id.id_grid_item_text); // has sons
        Intent ballValves = started(top, GoodsTypeActivity.class);
        // The expected extra is the son array of the first top-level category, compared as a JSON
        // string.
        JSONArray sons = new JSONArray(products.getStringExtra("arr_son")).getJSONObject(0).getJSONArray("son");
        assertEquals(sons.toString(), ballValves.getStringExtra("arr_son"));
        GoodsTypeActivity sub = open(ballValves);
        assertEquals("Ball Valves", text(sub, R.id.tv_title));
        AdapterView<?> subGrid = sub.findViewById(R.id.pull_refresh_grid);
        assertEquals(2, count(subGrid));
        assertEquals("Three-Piece Ball Valves", text(row(subGrid, 1), R.id.id_grid_item_text));
        clickIn(subGrid, 0, R.id.id_grid_item_img);
        // A leaf in the sub-grid opens its goods with c_id 11.
        assertEquals(11, started(sub, GoodsListActivity.class).getIntExtra("c_id", 0));
    }

    @Test
    public void goodsOfACategoryAreListedAndARowOpensItsPdf() throws Exception {
        newToken();
        // Category 2 holds the two needle valves.
        GoodsListActivity goods = open(intent(GoodsListActivity.class).putExtra("c_id", 2));
        ListView list = goods.findViewById(R.id.lvGoods);
        waitFor(() -> count(list) == 2);
        View first = row(list, 0);
        assertEquals(NV1, text(first, R.id.tvTitle));
        assertEquals(NV2, text(row(list, 1), R.id.tvTitle));
        waitFor(() -> shows(first.findViewById(R.id.ivHead), "nv1.png"));
        list.performItemClick(row(list, 1), 1, 1);
        // The second row opens its PDF screen with goods id 106 and that goods' file.
        assertPdf(started(goods, GoodsPdfActivity.class), 106, NV2, "nv2.pdf");
    }

    @Test
    public void catalogSearchListsGoodsWhileTypingAndSearchListsParts() throws Exception {
        newToken();
        GoodsListActivity search = openSearch();
        ListView list = search.findViewById(R.id.lvGoods);
        // In the default Catalog type, typing alone queries goods; no Search tap is needed.
        type(search, "needle");
        waitFor(() -> count(list) == 2);
        list.performItemClick(row(list, 1), 1, 1);
        assertPdf(started(search, GoodsPdfActivity.class), 106, NV2, "nv2.pdf");
        // A fresh search screen lists NV2 under the empty keyword, so opening a goods row recorded
        // it in the catalog history.
        assertTips(openSearch(), NV2);

        type(search, "NV1");
        waitFor(() -> count(list) == 1);
        // Search turns the result into part rows: two rows, with NV1-4T-316 first.
        click(search, R.id.btnSearch);
        waitFor(() -> count(list) == 2 && "NV1-4T-316".equals(text(row(list, 0), R.id.tvTitle)));
        // Kept so that it can be passed back later as a recycled convertView.
        View partRow = row(list, 1);
        assertEquals(NV1_4N, text(partRow, R.id.tvSubTitle));
        list.performItemClick(row(list, 1), 1, 1);
        // A part row opens the PDF of the goods it belongs to, id 105.
        assertPdf(started(search, GoodsPdfActivity.class), 105, NV1, "nv1.pdf");

        type(search, "NV2"); // typing again after a Search lists goods, not parts
        waitFor(() -> count(list) == 1 && NV2.equals(text(row(list, 0), R.id.tvTitle)));
        assertEquals("a recycled goods row keeps no part sub-title", "", text(list.getAdapter().getView(0, partRow, list), R.id.tvSubTitle));
        list.performItemClick(row(list, 0), 0, 0);
        assertPdf(started(search, GoodsPdfActivity.class), 106, NV2, "nv2.pdf");
    }

    @Test
    public void partNumberSearchSuggestsThenShowsPartPanelAndPdf() throws Exception {
        newToken();
        GoodsListActivity search = openSearch();
        ListView tips = search.findViewById(R.id.lvSearchTig);
        // Switched before typing, so the keyword is treated as a part number and yields
        // suggestions.
        switchTo(search, R.id.tvMenuPart);
        type(search, "NV1-4");
        waitFor(() -> count(tips) == 2 && visible(search, R.id.llSearchTig));
        assertTips(search, "NV1-4T-316", "NV1-4N-316");
        // Tapping a suggestion copies it into the keyword and hides the suggestions.
        clickIn(tips, 1, R.id.item_linearLayout);
        assertEquals("NV1-4N-316", text(search, R.id.etKeyword));
        assertFalse(visible(search, R.id.llSearchTig));
        click(search, R.id.btnSearch);
        waitFor(() -> visible(search, R.id.llPart) && shows(search.findViewById(R.id.ivPart), "nv1.png"));
        // tvPartOther carries the other reference number and tvPartFitok the searched one.
        assertEquals("QX-N1-04N", text(search, R.id.tvPartOther));
        assertEquals("NV1-4N-316", text(search, R.id.tvPartFitok));
        assertEquals(NV1_4N, text(search, R.id.tvPartDesc));
        // The part panel replaces the goods list rather than overlaying it.
        assertFalse(visible(search, R.id.lvGoods));
        // The panel's download row opens the PDF of the part's goods.
        click(search, R.id.rlPartDown);
        assertPdf(started(search, GoodsPdfActivity.class), 105, NV1, "nv1.pdf");

        type(search, "ZZ-0"); // no match: the server's refusal, and the previous part is gone
        click(search, R.id.btnSearch);
        // The server's refusal text is shown as a toast.
        waitFor(() -> "no product matches ZZ-0".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(visible(search, R.id.llPart));
        click(search, R.id.rlPartDown);
        // With the panel cleared, the download row starts nothing.
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void switchingTypeSetsTextAndHintHidesPanelAndShowsThatTypesHistory() throws Exception {
        newToken();
        GoodsListActivity search = openSearch();
        ListView goods = search.findViewById(R.id.lvGoods);
        type(search, "NV1");
        waitFor(() -> count(goods) == 1);
        // The type label opens the llMenu drop-down.
        click(search, R.id.tvSearchType);
        assertTrue(visible(search, R.id.llMenu));
        click(search, R.id.tvMenuPart);
        // Each type has its own label, with ▼, and its own hint. Switching clears the keyword and
        // hides both the menu and the part panel.
        assertType(search, "Acme P/N ▼", "Acme P/N");
        type(search, "NV1"); // the same text as in Catalog must now suggest part numbers
        waitFor(() -> count(search.findViewById(R.id.lvSearchTig)) == 2);
        click(search, R.id.btnSearch); // without picking a suggestion
        waitFor(() -> visible(search, R.id.llPart));
        assertFalse("the suggestions no longer cover the part panel", visible(search, R.id.llSearchTig));

        switchTo(search, R.id.tvMenuOther);
        assertType(search, "Other P/N ▼", "Other reference P/N");
        // Nothing has been searched as an Other P/N, so that history is empty and hidden.
        assertTips(search);
        switchTo(search, R.id.tvMenuPart);
        // The plain Search above stored the typed NV1 in the part history.
        assertTips(search, "NV1");

        switchTo(search, R.id.tvMenuCatalog);
        assertType(search, "Catalog ▼", "please input keyword");
        type(search, "NV2"); // the goods list must be back in view after a P/N search
        waitFor(() -> count(goods) == 1);
        // After a part search the goods list was hidden; a catalog query must show it again.
        assertTrue(visible(search, R.id.lvGoods));
    }

    @Test
    public void historyIsPerTypeNewestFirstWithoutDuplicatesAndRowsFillOrDelete() throws Exception {
        logIn("demo", "demo123");
        GoodsListActivity search = openSearch();
        ListView tips = search.findViewById(R.id.lvSearchTig);
        switchTo(search, R.id.tvMenuPart);
        searchPart(search, "NV1-4T-316", R.id.tvPartFitok);
        searchPart(search, "BV2-4T-316", R.id.tvPartFitok);
        // Repeats the search for BV2-4T-316, which must not add a second history row.
        click(search, R.id.btnSearch);
        switchTo(search, R.id.tvMenuOther);
        assertTips(search);
        searchPart(search, "QX-C1-04-1", R.id.tvPartOther);

        switchTo(search, R.id.tvMenuPart);
        // Newest first, and the repeated search appears once.
        assertTips(search, "BV2-4T-316", "NV1-4T-316");
        // llDel removes the row from the history.
        clickIn(tips, 0, R.id.llDel);
        assertTips(search, "NV1-4T-316");
        clickIn(tips, 0, R.id.item_linearLayout);
        assertEquals("NV1-4T-316", text(search, R.id.etKeyword));
        assertFalse(visible(search, R.id.llSearchTig));
        switchTo(search, R.id.tvMenuOther);
        // The Other P/N history is separate from the part history.
        assertTips(search, "QX-C1-04-1");
    }

    @Test
    public void searchIgnoresEmptyCatalogKeywordToastsEmptyPartAndGatesOtherPart() throws Exception {
        newToken();
        GoodsListActivity search = openSearch();
        // Synchronized because the interceptor runs on OkHttp threads while the test reads the
        // list.
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        // List.add returns true, so every request is recorded and then allowed through.
        Interceptor recorder = chain -> sent.add(chain.request().urlString()) ? chain.proceed(chain.request()) : null;
        List<Interceptor> interceptors = HttpUtil.getInstance(search).getHttpClient().interceptors();
        interceptors.add(recorder);
        try {
            click(search, R.id.btnSearch);
            // Idles the looper once, letting any request or toast the click queued take place.
            waitFor(() -> true);
            assertNull(ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(search).getNextStartedActivity());
            assertEquals("[]", sent.toString());

            switchTo(search, R.id.tvMenuPart);
            click(search, R.id.btnSearch);
            // An empty part number gives a toast and still sends no request.
            assertEquals("keyword is empty", ShadowToast.getTextOfLatestToast());
            assertEquals("[]", sent.toString());

            switchTo(search, R.id.tvMenuOther);
            type(search, "QX-N1-04");
            waitFor(() -> visible(search, R.id.llSearchTig));
            // Drops the suggestion requests, so only what Search sends is counted.
            sent.clear();
            click(search, R.id.btnSearch);
            // A guest's Other P/N search leads to LoginActivity without calling the server.
            started(search, LoginActivity.class);
            assertEquals("[]", sent.toString());
        } finally {
            // Removed in finally, so a failed assertion cannot leave the recorder on the shared
            // client.
            interceptors.remove(recorder);
        }
    }

    private static JSONObject catalog() throws Exception {
        // The path is relative to the working directory, the same directory the stub's files are
        // read from.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/catalog.json")), StandardCharsets.UTF_8));
    }

    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /**
     * The class comes from the intent's component, so open() works both for intents built here and
     * for those returned by started().
     */
    private static <T extends Activity> T open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** As the home screen opens it: no extras. */
    private static GoodsListActivity openSearch() throws Exception {
        return open(intent(GoodsListActivity.class));
    }

    private static void assertPdf(Intent pdf, int goodsId, String title, String file) {
        assertEquals(goodsId, pdf.getIntExtra("goods_id", 0));
        assertEquals(title, pdf.getStringExtra("title"));
        // Only the suffix is checked, because the server's host and port change from run to run.
        assertTrue(pdf.getStringExtra("pdf_url"), pdf.getStringExtra("pdf_url").endsWith("/files/" + file));
    }

    private static int count(AdapterView<?> list) {
        // Uses the adapter count, which includes rows that are not laid out.
        return list.getAdapter().getCount();
    }

    private static View row(AdapterView<?> list, int position) {
        // A null convertView makes the adapter inflate a fresh row every time.
        return list.getAdapter().getView(position, null, list);
    }

    private static void clickIn(AdapterView<?> list, int position, int id) {
        row(list, position).findViewById(id).performClick();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static boolean visible(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void type(GoodsListActivity search, String keyword) {
        ((EditText) search.findViewById(R.id.etKeyword)).setText(keyword);
    }

    private static void switchTo(GoodsListActivity search, int menuItem) {
        // The menu items are reachable only after the type label has opened the menu.
        click(search, R.id.tvSearchType);
        click(search, menuItem);
    }

    private static void assertType(GoodsListActivity search, String menuText, String hint) {
        assertEquals(menuText, text(search, R.id.tvSearchType));
        assertEquals(hint, ((EditText) search.findViewById(R.id.etKeyword)).getHint().toString());
        assertEquals("", text(search, R.id.etKeyword));
        assertFalse(visible(search, R.id.llMenu));
        assertFalse(visible(search, R.id.llPart));
    }

    /** The rows under the keyword (history or suggestions), shown only when there are any. */
    private static void assertTips(GoodsListActivity search, String... titles) {
        ListView tips = search.findViewById(R.id.lvSearchTig);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < count(tips); i++) {
            shown.add(text(row(tips, i), R.id.tvTitle));
        }
        assertEquals(Arrays.asList(titles), shown);
        // The suggestion box must be visible exactly when there are rows to show.
        assertEquals(titles.length > 0, visible(search, R.id.llSearchTig));
    }

    private static void searchPart(GoodsListActivity search, String partNumber, int panelField) throws Exception {
        ListView tips = search.findViewById(R.id.lvSearchTig);
        type(search, partNumber);
        // Waits until the top suggestion equals the exact part number, so Search runs on the
        // server's answer.
        waitFor(() -> count(tips) > 0 && partNumber.equals(text(row(tips, 0), R.id.tvTitle)));
        click(search, R.id.btnSearch);
        waitFor(() -> partNumber.equals(text(search, panelField)));
    }

    /** Whether the view shows stubs/files/name, not the placeholder. */
    private static boolean shows(ImageView view, String name) {
        // The placeholder is not a BitmapDrawable, so a view that still shows it returns false.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        Bitmap file = BitmapFactory.decodeFile("stubs/files/" + name);
        // The bitmaps are compared by width and by the single pixel at (8, 8), not by full
        // content.
        return shown.getWidth() == file.getWidth() && shown.getPixel(8, 8) == file.getPixel(8, 8);
    }
}
