package com.fk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import apistub.ApiServer;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;

/**
 * Starts the stubs/ backend once per JVM, points the app at it and resets the session.
 */
public abstract class AppTestSupport {
    private static ApiServer server;
    private static int accounts;

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null) {
            server = ApiServer.start(0);
            System.setProperty("api.server", server.url());
            // The screens name https hosts; api.server only moves their requests to the replacement.
            HttpUtil.getInstance(null).getHttpClient().interceptors().add(0, chain -> {
                if (!chain.request().isHttps()) throw new IOException("cleartext " + chain.request().urlString());
                return chain.proceed(chain.request());
            });
        }
        Common.token = null;
        Common.uid = 0;
        Common.ukey = null;
    }

    /** Loops the main looper until the condition holds, at most ten seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", false);
    }

    /** Posts a JSON body straight to the backend, the way the app's screens do. */
    static JSONObject post(String act, JSONObject body) throws Exception {
        Request request = new Request.Builder().url(server.url() + "/act/" + act)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    /** Opens a session as the seed account without going through LoginActivity. */
    static void logIn(String username, String password) throws Exception {
        newToken();
        JSONObject res = post("login", new JSONObject().put("token", Common.token)
                .put("username", username).put("password", password));
        Common.uid = res.getInt("id");
        Common.ukey = res.getString("ukey");
    }

    static void newToken() throws Exception {
        Common.token = post("token", new JSONObject()).getString("token");
    }

    /** Registers a fresh account with password pw1 on the backend and leaves a token set. */
    static String registerAccount() throws Exception {
        newToken();
        String name = "acct" + (++accounts) + System.nanoTime() % 100000;
        JSONObject res = post("reg", new JSONObject().put("token", Common.token).put("username", name)
                .put("company", "Acme").put("nickname", "Ann").put("area", "86").put("phone", "5551234")
                .put("email", name + "@example.com").put("password", "pw1").put("qrpassword", "pw1"));
        assertEquals(1, res.getInt("status"));
        return name;
    }

    /** A vertical drag by dy pixels. */
    static void drag(View view, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 200 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, 200 + dy, 0));
    }

    /** Waits for the next screen the activity starts and checks which one it is. */
    static Intent started(Activity from, Class<?> screen) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }
}
