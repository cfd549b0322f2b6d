/*
 * Robolectric tests drive the account screens through their real views: they fill fields, click
 * buttons, and read the results from toasts, the latest AlertDialog's message view, started
 * intents and the static session in Common. Server answers arrive asynchronously, so those results
 * are polled with waitFor. Field checks made on the device are asserted right after the click
 * wherever the screen answers with a toast. Tests that change an account's data register a fresh
 * account first, so the demo account keeps its password and profile.
 */
package com.fk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, register, forgot and change password, personal data, profile, feedback, settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestSupport {

    // ---------- log in ----------

    @Test
    public void loginSetsTheSessionAndCloses() throws Exception {
        // Login sends nothing until Common.token is set, so a token comes first. Success shows up
        // as the activity finishing, with the demo account's uid of 1 and a non-empty ukey.
        newToken();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submitLogin(login, "demo", "demo123");
        waitFor(login::isFinishing);
        assertEquals(1, Common.uid);
        assertFalse(Common.ukey.isEmpty());
    }

    /**
     * The checks on the device stop at the first problem in the order username, password, token.
     * Their toasts appear at once, so no waiting is needed until a request goes out.
     */
    @Test
    public void loginChecksFieldsTokenAndShowsTheServersRefusal() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submitLogin(login, "", "x");
        assertEquals("username is empty", ShadowToast.getTextOfLatestToast());
        submitLogin(login, "demo", "");
        assertEquals("password is empty", ShadowToast.getTextOfLatestToast());
        submitLogin(login, "demo", "demo123");
        assertEquals("token is empty", ShadowToast.getTextOfLatestToast());

        // With a token the same form now reaches the server. Its refusal text arrives later, the
        // screen stays open and no uid is stored.
        newToken();
        submitLogin(login, "demo", "wrong1");
        waitFor(() -> "username or password is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Common.uid);
        assertFalse(login.isFinishing());

        // The register and forgot-password links open their screens without any network call.
        login.findViewById(R.id.tvRegister).performClick();
        started(login, RegisterActivity.class);
        login.findViewById(R.id.tvForgotPassword).performClick();
        started(login, ForgotPasswordActivity.class);
    }

    // ---------- register ----------

    @Test
    public void registerWithPickedCountryThenLogIn() throws Exception {
        newToken();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Waits until the zone codes have loaded, so the picker has entries to scroll through.
        waitFor(() -> reg.arrZoneCode.length() > 0);

        // Opening the country picker shows a popup together with the dimming view llBg, and
        // picker_done hides both again.
        reg.findViewById(R.id.rlCountry).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(View.VISIBLE, reg.findViewById(R.id.llBg).getVisibility());
        // A drag of 36 dp upward followed by done must select the second zone code (index 1),
        // whose code then shows in tvCountry.
        drag(popup.getContentView().findViewById(R.id.pickerscrlllview), -36 * reg.getResources().getDisplayMetrics().density);
        popup.getContentView().findViewById(R.id.picker_done).performClick();
        assertEquals(reg.arrZoneCode.getJSONObject(1).getString("code"), text(reg, R.id.tvCountry));
        assertFalse(popup.isShowing());
        assertEquals(View.GONE, reg.findViewById(R.id.llBg).getVisibility());

        // nanoTime modulo 1000000 keeps up to six digits: 123456789012 gives user789012. Reruns
        // therefore rarely reuse a registered name, and the email is built from the same name.
        String name = "user" + System.nanoTime() % 1000000;
        fill(reg, R.id.etUsername, name);
        fill(reg, R.id.etContact, "Ann");
        fill(reg, R.id.etCompany, "Acme");
        fill(reg, R.id.etPhone, "5551234");
        fill(reg, R.id.etEmail, name + "@example.com");
        fill(reg, R.id.etPassword, "pw1");
        fill(reg, R.id.etCPassword, "pw1");
        reg.findViewById(R.id.rl_register).performClick();
        // Registration reports through a dialog, and its button closes both the dialog and the
        // screen.
        waitFor(() -> "register success".equals(dialogText()));
        dialogButton().performClick();
        assertTrue(reg.isFinishing());

        // Login needs a token again before it sends anything. The new account must receive an id
        // above the demo account's 1.
        newToken();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submitLogin(login, name, "pw1");
        waitFor(login::isFinishing);
        assertTrue(Common.uid > 1);
    }

    /**
     * Each click reveals the next missing field: username, contact, company, country, phone,
     * email, password, then confirmation. Only after every local check passes does the server
     * refuse the taken name demo.
     */
    @Test
    public void registerChecksEachFieldInOrderAndShowsRefusals() throws Exception {
        newToken();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        waitFor(() -> reg.arrZoneCode.length() > 0);
        // Each row holds the field to fill, its value, and the message the next click must show.
        String[][] steps = {
                {"etUsername", "demo", "contact is empty"},
                {"etContact", "Ann", "company is empty"},
                {"etCompany", "Acme", "Please Select The Country"},
        };
        reg.findViewById(R.id.rl_register).performClick();
        waitFor(() -> "username is empty".equals(dialogText()));
        for (String[] step : steps) {
            fill(reg, id(step[0]), step[1]);
            reg.findViewById(R.id.rl_register).performClick();
            waitFor(() -> step[2].equals(dialogText()));
        }
        // Pressing done without scrolling selects 86, which is enough to pass the country check.
        reg.findViewById(R.id.rlCountry).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.picker_done).performClick();
        assertEquals("86", text(reg, R.id.tvCountry));
        reg.findViewById(R.id.rl_register).performClick();
        waitFor(() -> "phone is empty".equals(dialogText()));
        // An empty confirmation is reported as a mismatch, "confirm password is error", and not as
        // an empty field.
        String[][] rest = {
                {"etPhone", "5551234", "email is empty"},
                {"etEmail", "new@example.com", "password is empty"},
                {"etPassword", "pw1", "confirm password is error"},
                {"etCPassword", "pw1", "username is already registered"},
        };
        for (String[] step : rest) {
            fill(reg, id(step[0]), step[1]);
            reg.findViewById(R.id.rl_register).performClick();
            waitFor(() -> step[2].equals(dialogText()));
        }
        assertFalse(reg.isFinishing());
    }

    @Test
    public void passwordFieldsKeepLettersAndDigitsWithShowAndClearIcons() throws Exception {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText username = reg.findViewById(R.id.etUsername);
        username.setText("ab");
        // The input filter drops anything but letters and digits as it is typed, so "#" and "_"
        // vanish and ab plus C9 leaves abC9.
        username.append("#");
        username.append("_");
        username.append("C9");
        assertEquals("abC9", username.getText().toString());
        // The clear button becomes visible as soon as the username has text.
        assertEquals(View.VISIBLE, reg.findViewById(R.id.btnClearUsername).getVisibility());

        EditText password = reg.findViewById(R.id.etPassword);
        password.setText("pw");
        password.append("!");
        assertEquals("pw", password.getText().toString());
        // The eye button switches between visible and hidden password input types, and it shows
        // the eye_b icon while the password is visible.
        reg.findViewById(R.id.btnShowPwd).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        assertEquals(R.mipmap.eye_b, shadowOf(((android.widget.ImageView) reg.findViewById(R.id.btnShowPwd)).getDrawable()).getCreatedFromResId());
        reg.findViewById(R.id.btnShowPwd).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        // Clearing the password also hides the eye button, which becomes INVISIBLE rather than
        // GONE.
        reg.findViewById(R.id.btnClearInput).performClick();
        assertEquals("", password.getText().toString());
        assertEquals(View.INVISIBLE, reg.findViewById(R.id.btnShowPwd).getVisibility());

        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        EditText old = change.findViewById(R.id.etOldPassword);
        old.setText("ab");
        // An accented letter such as é is dropped too, so only plain ASCII letters and digits get
        // through.
        old.append("é");
        assertEquals("ab", old.getText().toString());
    }

    // ---------- forgot password ----------

    @Test
    public void forgotPasswordMailsACodeThatResetsThePassword() throws Exception {
        String name = registerAccount();
        // The fresh account's email is its name at example.com, built the same way as in the
        // registration test.
        String email = name + "@example.com";
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        fill(forgot, R.id.etEmail, email);
        // The mailed code can only be seen in console output. System.out is captured while the
        // code is requested and restored in finally, even if waiting fails.
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(console, true));
        try {
            forgot.findViewById(R.id.btnGetCode).performClick();
            waitFor(() -> "email is send".equals(dialogText()));
        } finally {
            System.setOut(out);
        }
        // After a send the code button counts down, and its text ends with " seconds...".
        waitFor(() -> text(forgot, R.id.btnGetCode).endsWith(" seconds..."));
        // The line printed for this email must carry a six-digit code, which is captured in group
        // 1.
        Matcher code = Pattern.compile("mail to " + Pattern.quote(email) + ": code (\\d{6})").matcher(console.toString());
        assertTrue(code.find());

        fill(forgot, R.id.etCode, code.group(1));
        // Submitting the code switches from llFirst to llSecond, and the second step shows the
        // email in etEmailShow.
        forgot.findViewById(R.id.rl_send).performClick();
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.llSecond).getVisibility());
        assertEquals(View.GONE, forgot.findViewById(R.id.llFirst).getVisibility());
        assertEquals(email, text(forgot, R.id.etEmailShow));
        fill(forgot, R.id.etNewPassword, "fresh2");
        fill(forgot, R.id.etConfirmNewPassword, "fresh2");
        forgot.findViewById(R.id.rl_reset).performClick();
        waitFor(() -> "reset success".equals(dialogText()));

        // A direct login with the new password shows that the reset reached the server.
        assertEquals(1, post("login", new JSONObject().put("token", Common.token)
                .put("username", name).put("password", "fresh2")).getInt("status"));
        forgot.finish();
    }

    /**
     * Leaving right after requesting a code must suppress the dialog. The test waits a second for
     * the answer, drains the main looper so the callback runs, then expects no AlertDialog.
     */
    @Test
    public void forgotPasswordShowsNoDialogOnceTheUserHasLeft() throws Exception {
        String name = registerAccount();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        fill(forgot, R.id.etEmail, name + "@example.com");
        forgot.findViewById(R.id.btnGetCode).performClick();
        forgot.finish(); // back, before the answer comes
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void forgotPasswordChecksFieldsAndTheCode() throws Exception {
        String name = registerAccount();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // The first step checks the email and then the code on the device. The made-up code 000000
        // passes this step and is only rejected at reset, after the new password checks.
        forgot.findViewById(R.id.rl_send).performClick();
        waitFor(() -> "email is empty".equals(dialogText()));
        fill(forgot, R.id.etEmail, name + "@example.com");
        forgot.findViewById(R.id.rl_send).performClick();
        waitFor(() -> "code is empty".equals(dialogText()));
        fill(forgot, R.id.etCode, "000000");
        forgot.findViewById(R.id.rl_send).performClick();
        forgot.findViewById(R.id.rl_reset).performClick();
        waitFor(() -> "new password is empty".equals(dialogText()));
        fill(forgot, R.id.etNewPassword, "a1");
        forgot.findViewById(R.id.rl_reset).performClick();
        waitFor(() -> "confirm new password is empty".equals(dialogText()));
        fill(forgot, R.id.etConfirmNewPassword, "a2");
        forgot.findViewById(R.id.rl_reset).performClick();
        // Two different passwords give "confirm new password is error"; only matching passwords
        // let the code reach the server.
        waitFor(() -> "confirm new password is error".equals(dialogText()));
        fill(forgot, R.id.etConfirmNewPassword, "a1");
        forgot.findViewById(R.id.rl_reset).performClick();
        waitFor(() -> "verification code is wrong".equals(dialogText()));
        forgot.finish();
    }

    // ---------- change password ----------

    @Test
    public void changePasswordWithPrefilledEmail() throws Exception {
        // Change password needs a session and fills etEmail from the server, so the test waits for
        // the account's email before typing.
        String name = registerAccount();
        logIn(name, "pw1");
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        waitFor(() -> (name + "@example.com").equals(text(change, R.id.etEmail)));
        fill(change, R.id.etOldPassword, "pw1");
        fill(change, R.id.etPassword, "pw2");
        fill(change, R.id.etCPassword, "pw2");
        change.findViewById(R.id.rl_reset).performClick();
        // Success closes the screen, and a login with pw2 confirms the change.
        waitFor(change::isFinishing);
        assertEquals(1, post("login", new JSONObject().put("token", Common.token)
                .put("username", name).put("password", "pw2")).getInt("status"));
    }

    /**
     * Change password reports through toasts. The field checks run in the order email, old
     * password, new password, confirmation, and show at once, while a wrong old password is
     * refused by the server later.
     */
    @Test
    public void changePasswordChecksFieldsInOrderAndShowsAWrongOldPassword() throws Exception {
        logIn(registerAccount(), "pw1");
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        waitFor(() -> text(change, R.id.etEmail).length() > 0);
        // The prefilled email is cleared so that the email check is the first to fire.
        fill(change, R.id.etEmail, "");
        String[][] steps = {
                {"etEmail", "a@example.com", "old_password is empty"},
                {"etOldPassword", "bad9", "password is empty"},
                {"etPassword", "pw2", "cpassword is empty"},
        };
        change.findViewById(R.id.rl_reset).performClick();
        assertEquals("email is empty", ShadowToast.getTextOfLatestToast());
        for (String[] step : steps) {
            fill(change, id(step[0]), step[1]);
            change.findViewById(R.id.rl_reset).performClick();
            assertEquals(step[2], ShadowToast.getTextOfLatestToast());
        }
        fill(change, R.id.etCPassword, "pw2");
        change.findViewById(R.id.rl_reset).performClick();
        waitFor(() -> "old password is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(change.isFinishing());
    }

    // ---------- personal data and profile ----------

    @Test
    public void personalDataShowsTheMemberAndEditOpensTheProfile() throws Exception {
        logIn("demo", "demo123");
        PersonalSettingActivity person = Robolectric.buildActivity(PersonalSettingActivity.class).setup().get();
        // Personal data loads asynchronously for the logged-in demo member. The phone shows the
        // zone code and the number joined by a hyphen, as in 1-5550123.
        waitFor(() -> "demo".equals(text(person, R.id.tvUsername)));
        assertEquals("Demo User", text(person, R.id.tvContact));
        assertEquals("Demo Trading Co", text(person, R.id.tvCompany));
        assertEquals("1-5550123", text(person, R.id.tvPhone));
        assertEquals("demo@example.com", text(person, R.id.tvEmail));
        // Edit passes the loaded member as a JSON string in the profile extra.
        person.findViewById(R.id.btnEdit).performClick();
        Intent edit = shadowOf(person).getNextStartedActivity();
        assertEquals(UpdateProfileActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("demo", new JSONObject(edit.getStringExtra("profile")).getString("username"));

        // With a ukey the server does not accept, the screen shows the refusal toast. Edit then
        // starts nothing, because no profile was loaded.
        Common.ukey = "expired";
        PersonalSettingActivity again = Robolectric.buildActivity(PersonalSettingActivity.class).setup().get();
        waitFor(() -> "please log in first".equals(ShadowToast.getTextOfLatestToast()));
        again.findViewById(R.id.btnEdit).performClick();
        assertNull("a refusal is no profile to edit", shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void updateProfileSavesAndPersonalDataShowsIt() throws Exception {
        String name = registerAccount();
        logIn(name, "pw1");
        // Fetches this session's member record and passes it in the profile extra, the way Edit on
        // the personal data screen does.
        JSONObject profile = post("member", new JSONObject().put("token", Common.token).put("id", Common.uid).put("ukey", Common.ukey));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateProfileActivity.class).putExtra("profile", profile.toString());
        UpdateProfileActivity update = Robolectric.buildActivity(UpdateProfileActivity.class, intent).setup().get();
        assertEquals(name, text(update, R.id.etUsername));
        // The new account shows country 86, and a single drag of 36 dp changes it to 1.
        assertEquals("86", text(update, R.id.tvCountry));
        waitFor(() -> update.arrZoneCode.length() > 0);
        update.findViewById(R.id.rlCountry).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        drag(popup.getContentView().findViewById(R.id.pickerscrlllview), -36 * update.getResources().getDisplayMetrics().density);
        popup.getContentView().findViewById(R.id.picker_done).performClick();
        assertEquals("1", text(update, R.id.tvCountry));
        fill(update, R.id.etContact, "Bea");
        fill(update, R.id.etCompany, "Valves Ltd");
        fill(update, R.id.etPhone, "777");
        // Confirm saves, shows "confirm success" and closes. A new personal data screen then shows
        // the new contact, company and 1-777.
        update.findViewById(R.id.rl_confirm).performClick();
        waitFor(update::isFinishing);
        assertEquals("confirm success", ShadowToast.getTextOfLatestToast());

        PersonalSettingActivity person = Robolectric.buildActivity(PersonalSettingActivity.class).setup().get();
        waitFor(() -> "1-777".equals(text(person, R.id.tvPhone)));
        assertEquals("Bea", text(person, R.id.tvContact));
        assertEquals("Valves Ltd", text(person, R.id.tvCompany));
    }

    @Test
    public void updateProfileChecksFieldsInOrder() throws Exception {
        // An empty JSON profile leaves every field blank, so the checks fire in the order contact,
        // company, country, phone.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateProfileActivity.class).putExtra("profile", "{}");
        UpdateProfileActivity update = Robolectric.buildActivity(UpdateProfileActivity.class, intent).setup().get();
        update.findViewById(R.id.rl_confirm).performClick();
        assertEquals("contact is empty", ShadowToast.getTextOfLatestToast());
        fill(update, R.id.etContact, "Bea");
        update.findViewById(R.id.rl_confirm).performClick();
        assertEquals("company is empty", ShadowToast.getTextOfLatestToast());
        fill(update, R.id.etCompany, "Valves Ltd");
        update.findViewById(R.id.rl_confirm).performClick();
        waitFor(() -> "Please Select The Country".equals(ShadowToast.getTextOfLatestToast()));
        // Setting zone_code directly passes the country check without opening the picker.
        update.zone_code = "44";
        update.findViewById(R.id.rl_confirm).performClick();
        waitFor(() -> "phone is empty".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---------- feedback ----------

    @Test
    public void feedbackIsSentOnlyWithContent() throws Exception {
        // Feedback is refused on the device while the content is empty. Once filled, it is sent
        // and the screen closes after "send success".
        logIn("demo", "demo123");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        feedback.findViewById(R.id.rl_send).performClick();
        assertEquals("content is empty", ShadowToast.getTextOfLatestToast());
        fill(feedback, R.id.etContent, "The PDF of NV1 is great");
        feedback.findViewById(R.id.rl_send).performClick();
        waitFor(() -> "send success".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(feedback.isFinishing());
    }

    // ---------- settings ----------

    @Test
    public void settingsShowsVersionCleansCachesAndGatesFeedback() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("Version Number 1.0", text(setting, R.id.tv_version));

        // The file sits in a subdirectory of the cache directory, so cleaning up must reach nested
        // files as well.
        File cached = new File(setting.getCacheDir(), "old/page.tmp");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        setting.findViewById(R.id.rl_CleanUp).performClick();
        assertFalse(cached.exists());
        assertEquals("Clean up cache Success", ShadowToast.getTextOfLatestToast());

        // Feedback is gated on login: without a session it opens LoginActivity, and after logIn it
        // opens FeedbackActivity.
        setting.findViewById(R.id.rl_Feedback).performClick();
        started(setting, LoginActivity.class);
        logIn("demo", "demo123");
        setting.findViewById(R.id.rl_Feedback).performClick();
        started(setting, FeedbackActivity.class);
        // The search button opens the goods list whether or not a session exists.
        setting.findViewById(R.id.btn_search).performClick();
        started(setting, GoodsListActivity.class);
    }

    // ---------- helpers ----------

    private static void submitLogin(LoginActivity login, String username, String password) {
        // Fills both fields and taps login, so each call re-runs the full validation on the
        // current values.
        fill(login, R.id.etUsername, username);
        fill(login, R.id.etPassword, password);
        login.findViewById(R.id.rl_login).performClick();
    }

    private static void fill(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Resolves a view id from its resource name, so the step tables can name fields. An unknown
     * name gives 0.
     */
    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.fk.base");
    }

    /**
     * Returns null while no dialog has been shown yet, which is why callers put the expected text
     * first in equals.
     */
    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : ((TextView) dialog.getWindow().findViewById(R.id.tv_dialog_message)).getText().toString();
    }

    /**
     * The dialog's llCancel view is the button tapped after a successful registration, and tapping
     * it also finishes the screen.
     */
    private static View dialogButton() {
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.llCancel);
    }
}
