/*
 * Exercises the product PDF screen and the favourites screen under Robolectric, with network calls
 * going to the API server named by the api.server property. Tests set up server state through
 * post() with session(), which takes token, id and ukey from Common, so favourite calls need a
 * login first. They then drive the screens and read the results back both from the views and from
 * list_favorites. The PDF viewer on this classpath shows the file's name and its counted pages as
 * text, which is how viewerText tells a fresh download from the saved copy.
 */
package com.fk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

/** Product PDF, storage permission refused, and favourites. */
@RunWith(RobolectricTestRunner.class)
public class GoodsPdfFavoriteTest extends AppTestSupport {

    @Test
    public void productPdfShowsTheDownloadedFileAndStarAddsAndRemovesTheFavourite() throws Exception {
        logInFreshAccount();
        JSONObject goods = goodsOfType(11).getJSONObject(0); // 101 BV2, a two-page PDF
        GoodsPdfActivity pdf = openPdf(goods, true);
        assertEquals(goods.getString("title"), ((TextView) pdf.findViewById(R.id.tv_title)).getText().toString());
        // The expected text is the MD5 hex of the file URL plus ".pdf" and the page count, so this
        // checks both the name the file was saved under and that both pages arrived.
        waitFor(() -> viewerText(pdf).equals(md5(goods.getString("file_path")) + ".pdf\n2 pages"));
        assertEquals(View.GONE, pdf.findViewById(R.id.tvLoading).getVisibility());

        // 1 is what the server's checkfav answers for goods not yet in the account's favourites;
        // clicking before that answer arrives would test a star of unknown state.
        waitFor(() -> pdf.favorite_status == 1);
        pdf.btnFavorite.performClick();
        waitFor(() -> image(pdf.btnFavorite) == R.mipmap.collection_selected);
        // The server's favorites_id is the goods id, so adding goods 101 reads back as "[101]".
        assertEquals("[101]", favouriteIds());
        pdf.btnFavorite.performClick();
        waitFor(() -> image(pdf.btnFavorite) == R.mipmap.collection_normal);
        assertEquals("[]", favouriteIds());
    }

    @Test
    public void pdfIsDownloadedOnceThenOpenedFromStorage() throws Exception {
        JSONObject goods = goodsOfType(12).getJSONObject(0); // 103 BV3, two pages
        String name = md5(goods.getString("file_path"));
        File saved = new File(Environment.getExternalStorageDirectory(), name + ".pdf");
        GoodsPdfActivity first = openPdf(goods, true);
        waitFor(() -> viewerText(first).equals(name + ".pdf\n2 pages"));
        assertTrue(saved.isFile());
        assertFalse(new File(saved.getParent(), name + "_temp.pdf").exists());

        // Three "/Type /Page" markers make the viewer count 3 pages instead of the served file's
        // 2, so any later text with 3 pages can only come from this saved copy.
        Files.write(saved.toPath(), "/Type /Page /Type /Page /Type /Page".getBytes()); // mark the saved copy
        GoodsPdfActivity second = openPdf(goods, true);
        // No waitFor: the saved file must already be shown when setup returns, without a network
        // round trip.
        assertEquals(name + ".pdf\n3 pages", viewerText(second)); // shown at once, from the saved file
        // Gives a second download time to finish and then runs the main looper's queued work; a
        // fetched copy would bring the text back to 2 pages.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("not downloaded again", name + ".pdf\n3 pages", viewerText(second));
    }

    @Test
    public void anErrorAnswerIsNotKeptAsThePdf() throws Exception {
        // The server's /files handler answers 404 with a plain-text body for a name that has no
        // file behind it.
        String url = System.getProperty("api.server") + "/files/missing.pdf";
        GoodsPdfActivity pdf = openPdf(new JSONObject().put("id", 0).put("title", "x").put("file_path", url), true);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // The error body must not be stored under the URL's MD5 name, and the loading label stays
        // up because nothing was shown.
        assertFalse(new File(Environment.getExternalStorageDirectory(), md5(url) + ".pdf").exists());
        assertEquals(View.VISIBLE, pdf.findViewById(R.id.tvLoading).getVisibility());
    }

    @Test
    public void starShowsTheServersStateAndIsBehindTheLoginGate() throws Exception {
        // Only a token and no login, so the star click must divert to LoginActivity.
        newToken();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<GoodsPdfActivity> screen = Robolectric.buildActivity(GoodsPdfActivity.class, pdfIntent(goodsOfType(11).getJSONObject(1))).setup();
        GoodsPdfActivity pdf = screen.get();
        pdf.btnFavorite.performClick();
        started(pdf, LoginActivity.class);
        screen.pause();

        logInFreshAccount();
        // Adds goods 102 on the server directly, behind the screen's back; this is the goods at
        // index 1 of category 11 that the screen shows.
        post("add_favorites", session().put("goods_id", 102));
        screen.resume(); // back from the login on the same screen
        // Turning selected proves the screen asked the server again after resuming; checkfav now
        // answers status 4 and favorites_id 102.
        waitFor(() -> image(pdf.btnFavorite) == R.mipmap.collection_selected);
        pdf.btnFavorite.performClick(); // removes with the favorites_id that checkfav gave
        waitFor(() -> image(pdf.btnFavorite) == R.mipmap.collection_normal);
        assertEquals("[]", favouriteIds());
    }

    @Test
    public void refusedStoragePermissionOffersTryAgainAndExit() throws Exception {
        GoodsPdfActivity pdf = openPdf(goodsOfType(2).getJSONObject(0), false);
        // Without the grant, the screen's request must be for write access to external storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(pdf).getLastRequestedPermission().requestedPermissions[0]);

        PopupWindow popup = refuse(pdf);
        // TRY AGAIN must close the popup and ask again, since the next refuse() fails unless a
        // second prompt was started.
        popup.getContentView().findViewById(R.id.tv_jixu).performClick(); // TRY AGAIN
        assertFalse(popup.isShowing());
        popup = refuse(pdf); // refuse() finds the second prompt
        popup.getContentView().findViewById(R.id.tv_tuichu).performClick(); // EXIT
        assertFalse(popup.isShowing());
        // EXIT ends the app by killing its own process, which the process shadow records.
        waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void favouritesOpenAPdfAndDeleteTheTickedRows() throws Exception {
        // favourites() adds 101, 102, 103 in that order, and the server lists favourites in the
        // order added, so child 1 is goods 102.
        FavoriteActivity fav = favourites(101, 102, 103);
        assertEquals("BV2H High-Pressure Ball Valve", rowTitle(fav, 1));

        fav.lvGoods.performItemClick(fav.lvGoods.getChildAt(1), 1, 1);
        Intent open = shadowOf(fav).getNextStartedActivity();
        assertEquals(102, open.getIntExtra("goods_id", 0));
        GoodsPdfActivity pdf = Robolectric.buildActivity(GoodsPdfActivity.class, open).setup().get();
        // BV2H's file has one page, so this shows the started screen loaded 102's own file.
        waitFor(() -> viewerText(pdf).endsWith(".pdf\n1 pages")); // BV2H's PDF

        fav.findViewById(R.id.btn_del).performClick();
        waitFor(() -> check(fav, 0).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, fav.findViewById(R.id.rl_del).getVisibility());
        check(fav, 0).performClick();
        check(fav, 2).performClick();
        assertEquals(R.mipmap.check_selected, image(check(fav, 2)));
        // The server's del_favorites takes one id or a comma-separated list, and favorites_id
        // equals the goods id, so ticking rows 0 and 2 should leave only 102.
        fav.findViewById(R.id.rl_del).performClick();
        waitFor(() -> fav.lvGoods.getCount() == 1 && fav.lvGoods.getChildCount() == 1);
        assertEquals("[102]", favouriteIds());
        assertEquals(View.GONE, fav.findViewById(R.id.rl_del).getVisibility());
    }

    @Test
    public void deleteAfterScrollingRemovesTheTickedRow() throws Exception {
        // Twelve favourites are more rows than fit on screen, so scrolling makes the list reuse
        // row views.
        FavoriteActivity fav = favourites(101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112);
        fav.findViewById(R.id.btn_del).performClick();
        waitFor(() -> check(fav, 0).getVisibility() == View.VISIBLE);
        check(fav, 0).performClick(); // 101, then scrolled out of sight
        // Position 6 pushes the ticked first row out of sight, so the rows now shown reuse views,
        // among them the one that was ticked.
        fav.lvGoods.setSelection(6);
        waitFor(() -> fav.lvGoods.getFirstVisiblePosition() > 0);
        // tickedRows counts only attached rows, so this requires reused views not to carry 101's
        // tick over.
        assertEquals("a reused row is not ticked", 0, tickedRows(fav));
        String ticked = rowTitle(fav, 1);
        check(fav, 1).performClick();
        fav.findViewById(R.id.rl_del).performClick();
        waitFor(() -> fav.lvGoods.getCount() < 12);
        // 12 minus the two ticked rows, 101 and the one at child 1, leaves 10.
        assertEquals(10, fav.lvGoods.getCount());
        String left = post("list_favorites", session()).toString();
        assertFalse(left.contains(ticked));
        // The list starting with 102 shows 101 was deleted even though its row was out of sight
        // when the delete ran.
        assertTrue(favouriteIds().startsWith("[102,"));
    }

    @Test
    public void aNewDeleteRoundStartsWithNoTicks() throws Exception {
        FavoriteActivity fav = favourites(101, 102, 103);
        fav.findViewById(R.id.btn_del).performClick();
        waitFor(() -> check(fav, 0).getVisibility() == View.VISIBLE);
        check(fav, 0).performClick();
        fav.findViewById(R.id.rl_del).performClick();
        waitFor(() -> fav.lvGoods.getChildCount() == 2);
        assertEquals("[102,103]", favouriteIds());
        fav.findViewById(R.id.btn_del).performClick();
        waitFor(() -> check(fav, 0).getVisibility() == View.VISIBLE);
        // Ticks from the finished round must not survive into the next one.
        assertEquals("a new delete round starts with no ticks", 0, tickedRows(fav));
    }

    // ---- helpers

    private static Intent pdfIntent(JSONObject goods) throws Exception {
        return new Intent(RuntimeEnvironment.getApplication(), GoodsPdfActivity.class)
                .putExtra("goods_id", goods.getInt("id")).putExtra("title", goods.getString("title"))
                .putExtra("pdf_url", goods.getString("file_path"));
    }

    private static GoodsPdfActivity openPdf(JSONObject goods, boolean grant) throws Exception {
        if (grant) {
            // Granting before setup lets the screen skip its prompt; with grant false the request
            // is left pending for refuse().
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return Robolectric.buildActivity(GoodsPdfActivity.class, pdfIntent(goods)).setup().get();
    }

    /** Answers the pending storage prompt with "deny" the way the system does, returns the app's popup. */
    private static PopupWindow refuse(GoodsPdfActivity pdf) {
        // The screen's permission request shows up as an activity started for result; this
        // consumes the next pending one, so a second call finds the second prompt.
        ShadowActivity.IntentForResult prompt = shadowOf(pdf).getNextStartedActivityForResult();
        assertEquals(100, prompt.requestCode);
        // Returns the denial in the names and results extras the system's permission screen uses,
        // so the activity's permission callback sees WRITE_EXTERNAL_STORAGE denied.
        shadowOf(pdf).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_DENIED}));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    private static void logInFreshAccount() throws Exception {
        logIn(registerAccount(), "pw1");
    }

    private static JSONObject session() throws Exception {
        // Account calls on the server need the token plus the ukey and id of the same login; any
        // mismatch answers "please log in first".
        return new JSONObject().put("token", Common.token).put("id", Common.uid).put("ukey", Common.ukey);
    }

    private static JSONArray goodsOfType(int typeId) throws Exception {
        // Every server call except "token" needs a known token, so without one from the app this
        // fetches a fresh one.
        String token = Common.token != null ? Common.token : post("token", new JSONObject()).getString("token");
        return post("goods_list", new JSONObject().put("token", token).put("type_id", typeId)).getJSONArray("list");
    }

    private static String favouriteIds() throws Exception {
        JSONArray list = post("list_favorites", session()).getJSONArray("list");
        StringBuilder ids = new StringBuilder();
        // Joins the ids with commas inside brackets, e.g. favourites 102 and 103 give "[102,103]"
        // and none gives "[]".
        for (int i = 0; i < list.length(); i++) ids.append(i > 0 ? "," : "").append(list.getJSONObject(i).getInt("id"));
        return "[" + ids + "]";
    }

    private static String viewerText(GoodsPdfActivity pdf) {
        return pdf.pdfView.getText().toString();
    }

    private static int image(ImageView view) {
        // Compares drawables by the resource they were created from, so tests can match them
        // against R.mipmap ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static FavoriteActivity favourites(int... ids) throws Exception {
        logInFreshAccount();
        for (int id : ids) post("add_favorites", session().put("goods_id", id));
        FavoriteActivity fav = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        // Waits for the adapter to hold every id and for at least one attached row, since check()
        // and rowTitle() read attached children.
        waitFor(() -> fav.lvGoods.getCount() == ids.length && fav.lvGoods.getChildCount() > 0);
        return fav;
    }

    private static int tickedRows(FavoriteActivity fav) {
        int n = 0;
        for (int i = 0; i < fav.lvGoods.getChildCount(); i++) {
            if (check(fav, i).isSelected()) n++;
        }
        return n;
    }

    private static ImageView check(FavoriteActivity fav, int child) {
        return fav.lvGoods.getChildAt(child).findViewById(R.id.ivCheck);
    }

    private static String rowTitle(FavoriteActivity fav, int child) {
        return ((TextView) fav.lvGoods.getChildAt(child).findViewById(R.id.tvTitle)).getText().toString();
    }

    private static String md5(String s) throws Exception {
        // The digest is read as a positive number and padded to 32 hex digits; a digest whose
        // first byte is 0x0a would otherwise print as 31 digits and miss the saved file's name.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
    }
}
