/*
 * Drives the account SDK end to end under Robolectric against an in-process HTTP host that serves
 * AccountServer. Each test builds a plain game Activity and re-initializes the Platform singleton,
 * then clicks through the ShellActivity screens that Platform asks Android to start. Robolectric
 * only records started Intents, so openStarted builds each screen from the next Intent and keeps
 * its controller in mScreens. closeFinished and tearDown later run pause, stop and destroy on
 * those screens. Requests complete off the main thread, so waitFor polls a condition while idling
 * the main looper, and waitForRequest waits for the latest ProgressHUD to close.
 */
package com.velmenex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.velmenex.duweisdk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.AccountServer;
import standin.StandInHost;

@RunWith(RobolectricTestRunner.class)
public class AccountSdkTest {
    StandInHost mHost;
    /**
     * Accounts live in this server; register writes to it through answer directly, so a test can
     * start with known credentials without using the register screen.
     */
    AccountServer mServer = new AccountServer();
    Activity mGame;
    /**
     * Every ShellActivity a test has built, in the order opened, so mScreens.get(0) is the first
     * screen of the test.
     */
    List<ActivityController<ShellActivity>> mScreens = new ArrayList<>();
    List<Integer> mLogins = new ArrayList<>();
    /**
     * One method reference is reused for every login call, so all login and switch results land in
     * mLogins in call order.
     */
    LoginListener mLoginListener = mLogins::add;

    @Before
    public void setUp() throws Exception {
        // The host must be serving before Platform is initialized below, because any request made
        // from then on goes to it.
        mHost = new StandInHost().serve(AccountServer.HOST, mServer).start();
        // Fixes ANDROID_ID, so theDevicesAccounts can query the server's accounts for deviceid
        // "device-1" and get the same list the SDK sees.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
        mGame = Robolectric.buildActivity(Activity.class).setup().get();
        // Platform is a process-wide singleton, so it is destroyed first to drop any login or
        // listeners left by an earlier test. The orientation goes back to Auto because
        // fixedOrientationsLockEachScreen changes it.
        Platform.getInstance().destroy();
        Platform.getInstance().setScreenOrientation(ScreenOrientation.Auto);
        Platform.getInstance().init(mGame, "app-id", "app-key");
        // Runs any main-thread work that init posted, before the test starts.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        for (ActivityController<ShellActivity> screen : mScreens) {
            // Uses the same getController() check as closeFinished, so screens that check skips
            // are left alone here too.
            if (screen.get().getController() != null) {
                screen.pause().stop().destroy();
            }
        }
        // Stopped after the screens are closed, so setUp of the next test can start a new host.
        mHost.stop();
    }

    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 seconds from the first call. A condition that is already true returns
        // at once without idling the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs callbacks that background requests posted to the main thread. The 5 ms
            // sleep gives those threads time to finish before the next check.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed and letting the
                // loop carry on.
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the screen that the last Platform call started, as Android would. */
    ShellActivity openStarted(Activity from) {
        // Consumes the Intent, so each call takes the next started screen. The assert fails if
        // Platform started anything else, or nothing, because getComponent would then throw.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ShellActivity.class.getName(), intent.getComponent().getClassName());
        // The screen is built with the very Intent Platform sent, so whatever extras it carries
        // reach the ShellActivity. setup runs create, start and resume.
        ActivityController<ShellActivity> screen = Robolectric.buildActivity(ShellActivity.class, intent).setup();
        mScreens.add(screen);
        return screen.get();
    }

    ShellActivity openLogin() {
        Platform.getInstance().login(mGame, mLoginListener);
        ShellActivity login = openStarted(mGame);
        // Returns at once if the latest dialog is not a ProgressHUD, so it is harmless when the
        // new screen sends no request on opening.
        waitForRequest();
        return login;
    }

    /** Waits until the request behind the latest progress dialog has been answered. */
    public static void waitForRequest() {
        // This is also true when no dialog was ever shown, because instanceof is false for null.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressHUD)
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Runs the lifecycle of the screens that finished, as Android would. */
    void closeFinished() {
        for (ActivityController<ShellActivity> screen : mScreens) {
            // finish() only sets isFinishing. Robolectric does not carry the screen through pause,
            // stop and destroy on its own, so this loop does it.
            if (screen.get().isFinishing() && screen.get().getController() != null) {
                screen.pause().stop().destroy();
            }
        }
    }

    void register(String email, String password) {
        mServer.answer(Map.of("action", "register", "email", email, "password", password));
    }

    void logIn(String email, String password) {
        // A full login through the UI. The finished login screen is destroyed afterwards, so the
        // next step starts from the game Activity alone.
        ShellActivity login = openLogin();
        type(login, R.id.dw_account_login_account, email);
        type(login, R.id.dw_account_login_password, password);
        click(login, R.id.dw_account_login_log);
        waitForRequest();
        closeFinished();
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static void clickParent(Activity screen, int id) {
        ((View) screen.findViewById(id).getParent()).performClick();
    }

    static void waitForToast(int stringId) {
        String expected = RuntimeEnvironment.getApplication().getString(stringId);
        // String.valueOf turns "no toast yet" into "null", so the wait keeps looping instead of
        // throwing.
        waitFor(() -> expected.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Clearing the toast means a later waitForToast for the same string waits for a new toast
        // and does not match this one.
        ShadowToast.reset();
    }

    /** Passwords go in request bodies, and no answer that holds one is logged. */
    static void assertNotLogged(String password) {
        // Scans every message logged so far in the test, under every tag.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(password)));
    }

    @Test
    public void initTellsItsListener() {
        List<Integer> status = new ArrayList<>();
        // The listener is set before init is called again, so the status of that init is the one
        // recorded. List.of(0) means exactly one callback, with status 0.
        Platform.getInstance().setInitCompleteListener(status::add);
        Platform.getInstance().init(mGame, "app-id", "app-key");
        waitFor(() -> !status.isEmpty());
        assertEquals(List.of(0), status);
    }

    @Test
    public void loginWithARegisteredAccount() {
        register("ann@mail.com", "secret1");
        ShellActivity login = openLogin();
        assertTrue(login.getController() instanceof LoginController);
        type(login, R.id.dw_account_login_account, "ann@mail.com");
        type(login, R.id.dw_account_login_password, "secret1");
        click(login, R.id.dw_account_login_log);
        waitForRequest();

        assertEquals(List.of(0), mLogins);
        assertTrue(login.isFinishing());
        Platform platform = Platform.getInstance();
        assertTrue(platform.isLoggedIn());
        assertEquals("1000", platform.getUserId());
        // Only the length of the session id is checked, not its value.
        assertEquals(36, platform.getSessionId().length());
        assertEquals("ann@mail.com", platform.getUserName());
        // The app id and key given to init are sent as appid and appkey on the last request the
        // server received.
        assertEquals("app-id", mServer.lastParams().get("appid"));
        assertEquals("app-key", mServer.lastParams().get("appkey"));

        // A second login while already logged in calls the listener again without starting any
        // screen.
        platform.login(mGame, mLoginListener);
        waitFor(() -> mLogins.size() == 2);
        assertNull(shadowOf(mGame).getNextStartedActivity());

        closeFinished();
        // After logout, the login screen opens prefilled with the last account and its password.
        platform.logout(mGame);
        login = openLogin();
        assertEquals("ann@mail.com", text(login, R.id.dw_account_login_account));
        assertEquals("secret1", text(login, R.id.dw_account_login_password));
        assertNotLogged("secret1");
    }

    @Test
    public void loginErrorsShowTheirToasts() {
        register("ann@mail.com", "secret1");
        ShellActivity login = openLogin();
        type(login, R.id.dw_account_login_account, "ann@mail.com");
        // With the password empty, only the toast is checked and no waitForRequest comes first.
        click(login, R.id.dw_account_login_log);
        waitForToast(R.string.dw_login_acc_pwd_missing);

        type(login, R.id.dw_account_login_password, "wrong-password");
        click(login, R.id.dw_account_login_log);
        waitForRequest();
        waitForToast(R.string.dw_login_error);

        // With the host stopped, the next login request fails and the network-error toast is
        // shown. No login result is reported.
        mHost.stop();
        click(login, R.id.dw_account_login_log);
        waitForRequest();
        waitForToast(R.string.dw_login_network_error);
        assertFalse(Platform.getInstance().isLoggedIn());
        assertTrue(mLogins.isEmpty());
    }

    @Test
    public void registerThenLogInWithTheNewAccount() {
        ShellActivity login = openLogin();
        clickParent(login, R.id.dw_account_login_reg);
        // The register screen is started from the login screen, not from the game, so openStarted
        // reads it from login.
        ShellActivity register = openStarted(login);
        assertTrue(register.getController() instanceof RegisterController);
        waitForRequest();
        type(register, R.id.dw_account_register_account, "not-an-email");
        type(register, R.id.dw_account_register_password, "secret1");
        click(register, R.id.dw_account_register_complete);
        waitForToast(R.string.dw_register_invalid_email_address);
        // A mixed-case address with a digit and a hyphen is accepted. A 5-character password is
        // rejected, and 6 characters passes at the next step.
        type(register, R.id.dw_account_register_account, "New.User@mail-2.Example.com");
        type(register, R.id.dw_account_register_password, "12345");
        click(register, R.id.dw_account_register_complete);
        waitForToast(R.string.dw_register_pwd_too_short);

        type(register, R.id.dw_account_register_password, "123456");
        click(register, R.id.dw_account_register_complete);
        // Completing registration also logs in and finishes both the register and the login
        // screens.
        waitFor(() -> login.isFinishing());
        assertTrue(register.isFinishing());
        assertEquals(List.of(0), mLogins);
        assertEquals("New.User@mail-2.Example.com", Platform.getInstance().getUserName());
        assertNotLogged("123456");
    }

    @Test
    public void forgottenPassword() {
        register("ann@mail.com", "secret1");
        ShellActivity login = openLogin();
        // An empty account fails before any request, so waitForRequest returns at once. The
        // registered account gets the success toast and the unknown one gets the error toast.
        for (String account : new String[] { "", "ann@mail.com", "nobody@mail.com" }) {
            clickParent(login, R.id.dw_account_login_forget_password);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.dw_account_reset_password_account)).setText(account);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForRequest();
            waitForToast(account.isEmpty() ? R.string.dw_reset_password_account_empty
                    : account.startsWith("ann") ? R.string.dw_reset_password_success : R.string.dw_reset_password_error);
        }
    }

    @Test
    public void theDevicesAccounts() {
        register("ann@mail.com", "secret1");
        register("bob@mail.com", "secret2");
        logIn("ann@mail.com", "secret1");
        Platform.getInstance().logout(mGame);
        logIn("bob@mail.com", "secret2");
        Platform.getInstance().logout(mGame);
        // Even after resetLastAccount, the login screen is expected to prefill the first account
        // that logged in on this device.
        Platform.getInstance().resetLastAccount();

        ShellActivity login = openLogin();
        assertEquals("ann@mail.com", text(login, R.id.dw_account_login_account));
        AutoCompleteTextView account = login.findViewById(R.id.dw_account_login_account);
        account.requestFocus();
        // Typing "b" filters the suggestions down to the one account that matches, and the wait
        // covers the filtering.
        account.setText("b");
        waitFor(() -> account.getAdapter().getCount() == 1);
        assertEquals("bob@mail.com", account.getAdapter().getItem(0).toString());
        View row = account.getAdapter().getView(0, null, form(login));
        // Suggestion rows have a title but no delete button, unlike the rows in the account
        // picker.
        assertTrue(row.findViewById(R.id.dw_account_login_item_delete) == null
                && row.findViewById(R.id.dw_account_login_item_text_title) != null);
        account.showDropDown();
        // The dropdown is reached through AutoCompleteTextView's private mPopup field, so the real
        // item-click path fills both account and password.
        ReflectionHelpers.<ListPopupWindow>getField(account, "mPopup").getListView().performItemClick(row, 0, 0);
        assertEquals("bob@mail.com", text(login, R.id.dw_account_login_account));
        assertEquals("secret2", text(login, R.id.dw_account_login_password));

        click(login, R.id.dw_account_login_more);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dw_account_list);
        // The picker opened by "more" lists both accounts used on this device.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertEquals("ann@mail.com", text(login, R.id.dw_account_login_account));
        assertEquals("secret1", text(login, R.id.dw_account_login_password));

        click(login, R.id.dw_account_login_more);
        Dialog picker = ShadowDialog.getLatestDialog();
        list = picker.findViewById(R.id.dw_account_list);
        // Deletes the first row's account from the server. The picker stays open with one row
        // left, and the server no longer lists ann for device-1.
        list.getAdapter().getView(0, null, list).findViewById(R.id.dw_account_login_item_delete).performClick();
        waitForRequest();
        waitForToast(R.string.dw_remove_account_success);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(picker.isShowing());
        String left = mServer.answer(Map.of("action", "get_accounts", "deviceid", "device-1"));
        assertTrue(left.contains("bob@mail.com") && !left.contains("ann@mail.com"));
    }

    @Test
    public void switchAccount() {
        register("ann@mail.com", "secret1");
        register("bob@mail.com", "secret2");
        logIn("ann@mail.com", "secret1");
        List<Integer> switches = new ArrayList<>();
        Platform platform = Platform.getInstance();
        platform.setSwitchAccountListener(switches::add);

        platform.switchAccount(mGame, mLoginListener);
        ShellActivity login = openStarted(mGame);
        waitForRequest();
        type(login, R.id.dw_account_login_account, "bob@mail.com");
        type(login, R.id.dw_account_login_password, "secret2");
        click(login, R.id.dw_account_login_log);
        waitForRequest();
        closeFinished();
        // A successful switch records 0 then 1 on the switch listener.
        assertEquals(List.of(0, 1), switches);
        assertEquals("bob@mail.com", platform.getUserName());

        platform.switchAccount(mGame, mLoginListener);
        login = openStarted(mGame);
        waitForRequest();
        click(login, R.id.dw_title_bar_button_left);
        closeFinished();
        // Leaving the switch screen with the back button records 2.
        assertEquals(List.of(0, 1, 2), switches);

        platform.switchAccount(mGame, mLoginListener);
        login = openStarted(mGame);
        waitForRequest();
        type(login, R.id.dw_account_login_password, "wrong-password");
        click(login, R.id.dw_account_login_log);
        waitForRequest();
        click(login, R.id.dw_title_bar_button_left);
        closeFinished();
        // A failed login followed by back records 0 then 3, after the earlier 0, 1, 2.
        assertEquals(List.of(0, 1, 2, 0, 3), switches);
    }

    @Test
    public void logout() {
        register("ann@mail.com", "secret1");
        logIn("ann@mail.com", "secret1");
        List<Integer> logouts = new ArrayList<>();
        Platform.getInstance().setLogoutListener(logouts::add);
        Platform.getInstance().logout(mGame);
        assertEquals(List.of(0), logouts);
        assertFalse(Platform.getInstance().isLoggedIn());
        // After logout the user id is the empty string, not null.
        assertEquals("", Platform.getInstance().getUserId());
    }

    @Test
    public void platformPage() {
        Platform platform = Platform.getInstance();
        platform.showPlatform(mGame);
        // While logged out, showPlatform starts no screen.
        assertNull(shadowOf(mGame).getNextStartedActivity());

        register("ann@mail.com", "secret1");
        logIn("ann@mail.com", "secret1");
        platform.showPlatform(mGame);
        ShellActivity page = openStarted(mGame);
        assertTrue(page.getController() instanceof PlatformController);
        assertEquals("ann@mail.com", ((TextView) page.findViewById(R.id.dw_platform_account)).getText().toString());
        click(page, R.id.dw_platform_modify_password);
        assertTrue(openStarted(page).getController() instanceof ModifyPasswordController);
        // Logging out from the platform page also finishes that page.
        click(page, R.id.dw_platform_logout);
        assertFalse(platform.isLoggedIn());
        assertTrue(page.isFinishing());
    }

    @Test
    public void modifyPassword() {
        register("ann@mail.com", "secret1");
        logIn("ann@mail.com", "secret1");
        Platform platform = Platform.getInstance();
        platform.showPlatform(mGame);
        ShellActivity page = openStarted(mGame);
        click(page, R.id.dw_platform_modify_password);
        ShellActivity modify = openStarted(page);

        // Checks run in this order: a missing current password, then a short new password, then
        // the server rejecting a wrong current password. Only the last one sends a request.
        click(modify, R.id.dw_account_modify_password_complete);
        waitForToast(R.string.dw_account_current_password_missing);
        type(modify, R.id.dw_account_current_password, "wrong-password");
        type(modify, R.id.dw_account_new_password, "12345");
        click(modify, R.id.dw_account_modify_password_complete);
        waitForToast(R.string.dw_register_pwd_too_short);
        type(modify, R.id.dw_account_new_password, "secret9");
        click(modify, R.id.dw_account_modify_password_complete);
        waitForRequest();
        waitForToast(R.string.dw_account_modify_password_error);
        type(modify, R.id.dw_account_current_password, "secret1");
        click(modify, R.id.dw_account_modify_password_complete);
        waitForRequest();
        waitForToast(R.string.dw_account_modify_password_success);
        assertTrue(modify.isFinishing());

        platform.logout(mGame);
        closeFinished();
        // Logging in again with the new password proves the server stored it.
        logIn("ann@mail.com", "secret9");
        assertTrue(platform.isLoggedIn());
        assertNotLogged("secret9");
    }

    @Test
    public void leavingTheLastScreenTellsTheGame() {
        List<String> leaves = new ArrayList<>();
        Platform.getInstance().setPlatformLeaveListener(() -> leaves.add("leave"));
        ShellActivity login = openLogin();
        clickParent(login, R.id.dw_account_login_reg);
        ShellActivity register = openStarted(login);
        // Going back from register to login leaves a screen open, so no leave event is sent. It
        // comes only when the last screen closes.
        click(register, R.id.dw_account_register_login);
        closeFinished();
        assertTrue(leaves.isEmpty());
        click(login, R.id.dw_title_bar_button_left);
        closeFinished();
        assertEquals(List.of("leave"), leaves);
    }

    @Test
    public void fixedOrientationsLockEachScreen() {
        register("ann@mail.com", "secret1");
        logIn("ann@mail.com", "secret1");
        Platform platform = Platform.getInstance();
        for (ScreenOrientation orientation : new ScreenOrientation[] { ScreenOrientation.Horizontal, ScreenOrientation.Vertical }) {
            platform.setScreenOrientation(orientation);
            int expected = orientation == ScreenOrientation.Horizontal ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            // Opens the login screen through startShell directly, because the player is already
            // logged in.
            platform.startShell(mGame, LoginController.getName(), null);
            ShellActivity login = openStarted(mGame);
            clickParent(login, R.id.dw_account_login_reg);
            ShellActivity register = openStarted(login);
            platform.showPlatform(mGame);
            ShellActivity page = openStarted(mGame);
            click(page, R.id.dw_platform_modify_password);
            // openStarted(page) picks up the modify-password screen started by the click above, so
            // all four screens are checked.
            for (ShellActivity screen : new ShellActivity[] { login, register, page, openStarted(page) }) {
                assertEquals(expected, screen.getRequestedOrientation());
            }
            // Waits for any request still running before the next orientation, so it cannot finish
            // during the next round.
            waitForRequest();
        }
    }

    @Test
    public void autoOrientationRebuildsTheLoginScreen() {
        // Under Auto, a portrait-to-landscape configuration change rebuilds the login form from
        // VERTICAL to HORIZONTAL and keeps the text already typed.
        RuntimeEnvironment.setQualifiers("port");
        ShellActivity login = openLogin();
        ActivityController<ShellActivity> screen = mScreens.get(0);
        assertEquals(LinearLayout.VERTICAL, form(login).getOrientation());
        type(login, R.id.dw_account_login_account, "ann@mail.com");
        type(login, R.id.dw_account_login_password, "secret1");

        RuntimeEnvironment.setQualifiers("land");
        screen.configurationChange(login.getResources().getConfiguration());
        assertEquals(LinearLayout.HORIZONTAL, form(login).getOrientation());
        assertEquals("ann@mail.com", text(login, R.id.dw_account_login_account));
        assertEquals("secret1", text(login, R.id.dw_account_login_password));
    }

    static LinearLayout form(Activity login) {
        // The form is the LinearLayout that holds the password field.
        return (LinearLayout) login.findViewById(R.id.dw_account_login_password).getParent();
    }
}
