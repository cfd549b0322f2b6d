package com.fk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** Job 1: the launcher gets a token and opens every section, the gated ones behind the login. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    @Test
    public void startGetsTokenAndProductsOpenTheServersCategories() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Common.token != null);
        System.out.println("home screen token: " + Common.token);

        main.findViewById(R.id.tvProducts).performClick();
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(GoodsTypeActivity.class.getName(), started[0].getComponent().getClassName());
        JSONArray categories = new JSONArray(started[0].getStringExtra("arr_son"));
        System.out.println("home screen categories: " + categories);
        assertEquals("Ball Valves", categories.getJSONObject(0).getString("class_name_cn"));

        GoodsTypeActivity grid = Robolectric.buildActivity(GoodsTypeActivity.class, started[0]).setup().get();
        assertEquals(categories.length(), ((GridView) grid.findViewById(R.id.pull_refresh_grid)).getAdapter().getCount());
    }

    @Test
    public void gatedEntriesOpenLoginUntilLoggedIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Common.token != null);
        int[] gated = {R.id.tvFavorite, R.id.tvPersonal, R.id.tvChangePassword, R.id.tvCatalog};
        for (int id : gated) {
            main.findViewById(id).performClick();
            assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        logIn("demo", "demo123");
        Class<?>[] screens = {FavoriteActivity.class, PersonalSettingActivity.class, ChangePasswordActivity.class, CatalogActivity.class};
        for (int i = 0; i < gated.length; i++) {
            main.findViewById(gated[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        int[] open = {R.id.tvSearch, R.id.tvCalculator, R.id.tvAbout, R.id.tvContact, R.id.tvSetting, R.id.tvLogin};
        Class<?>[] openScreens = {GoodsListActivity.class, CalcalatorActivity.class, AboutActivity.class, ContactActivity.class,
                SettingActivity.class, LoginActivity.class};
        for (int i = 0; i < open.length; i++) {
            main.findViewById(open[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertNotNull(intent);
            assertEquals(openScreens[i].getName(), intent.getComponent().getClassName());
        }
    }
}
