/*
 * Checks the launcher: it fetches a token on start, its products entry hands the server's
 * categories to the grid screen, and its gated entries lead to the login until an account is
 * logged in.
 */
package com.fk.base;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher gets a token and opens every section, the gated ones behind the login. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    @Test
    public void startGetsTokenAndProductsOpenTheServersCategories() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The token arrives asynchronously, so nothing is clicked until Common holds one.
        waitFor(() -> Common.token != null);
        System.out.println("home screen token: " + Common.token);

        main.findViewById(R.id.tvProducts).performClick();
        Intent grid = started(main, GoodsTypeActivity.class);
        // The grid screen gets the categories as a JSON string in the arr_son extra.
        JSONArray categories = new JSONArray(grid.getStringExtra("arr_son"));
        System.out.println("home screen categories: " + categories);
        assertEquals("Ball Valves", categories.getJSONObject(0).getString("class_name_cn"));

        GoodsTypeActivity types = Robolectric.buildActivity(GoodsTypeActivity.class, grid).setup().get();
        // One grid cell per category handed over.
        assertEquals(categories.length(), ((GridView) types.findViewById(R.id.pull_refresh_grid)).getAdapter().getCount());
    }

    @Test
    public void gatedEntriesOpenLoginUntilLoggedIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Common.token != null);
        // gated and screens are paired by index, so an entry added to one array needs its screen
        // at the same place in the other.
        int[] gated = {R.id.tvFavorite, R.id.tvPersonal, R.id.tvChangePassword, R.id.tvCatalog};
        for (int id : gated) {
            main.findViewById(id).performClick();
            started(main, LoginActivity.class);
        }
        logIn("demo", "demo123");
        Class<?>[] screens = {FavoriteActivity.class, PersonalSettingActivity.class, ChangePasswordActivity.class, CatalogActivity.class};
        for (int i = 0; i < gated.length; i++) {
            main.findViewById(gated[i]).performClick();
            started(main, screens[i]);
        }
        // These entries open their screens without a login, and the login entry still opens
        // LoginActivity after one.
        int[] open = {R.id.tvSearch, R.id.tvCalculator, R.id.tvAbout, R.id.tvContact, R.id.tvSetting, R.id.tvLogin};
        Class<?>[] openScreens = {GoodsListActivity.class, CalcalatorActivity.class, AboutActivity.class, ContactActivity.class,
                SettingActivity.class, LoginActivity.class};
        for (int i = 0; i < open.length; i++) {
            main.findViewById(open[i]).performClick();
            started(main, openScreens[i]);
        }
    }
}
