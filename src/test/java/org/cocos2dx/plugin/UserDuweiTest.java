package org.cocos2dx.plugin;

import static com.velmenex.sdk.AccountSdkTest.click;
import static com.velmenex.sdk.AccountSdkTest.type;
import static com.velmenex.sdk.AccountSdkTest.waitForRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.velmenex.duweisdk.R;
import com.velmenex.sdk.Platform;
import com.velmenex.sdk.ShellActivity;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.AccountServer;
import standin.StandInHost;

@RunWith(RobolectricTestRunner.class)
public class UserDuweiTest {

    static List<String> actionResults() {
        return ShadowLog.getLogsForTag("UserWrapper").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Opens the login screen that user.login() started, as Android would. */
    static ActivityController<ShellActivity> openLogin(UserDuwei user, AppActivity game) {
        user.login();
        ShadowLooper.idleMainLooper();
        ActivityController<ShellActivity> screen = Robolectric.buildActivity(ShellActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        waitForRequest();
        return screen;
    }

    static void logIn(ShellActivity login) {
        type(login, R.id.dw_account_login_account, "ann@mail.com");
        type(login, R.id.dw_account_login_password, "secret1");
        click(login, R.id.dw_account_login_log);
        waitForRequest();
    }

    @Test
    public void loginIsReportedWhenTheScreenCloses() throws Exception {
        Platform.getInstance().destroy(); // no player left logged in by another test
        AccountServer server = new AccountServer();
        StandInHost host = new StandInHost().serve(AccountServer.HOST, server).start();
        server.answer(Map.of("action", "register", "email", "ann@mail.com", "password", "secret1"));
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        UserDuwei user = new UserDuwei(game);
        ShadowLooper.idleMainLooper();

        ActivityController<ShellActivity> screen = openLogin(user, game);
        click(screen.get(), R.id.dw_title_bar_button_left);
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("1 login failed"), actionResults());
        ShadowLog.clear();

        screen = openLogin(user, game);
        ShellActivity login = screen.get();
        logIn(login);
        assertTrue(login.isFinishing());
        assertTrue(actionResults().isEmpty());
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper();

        Platform platform = Platform.getInstance();
        String expected = "0 1:1000:" + platform.getSessionId() + ":ann@mail.com";
        assertEquals(List.of(expected), actionResults());
        assertTrue(user.isLogined());
        user.login();
        assertEquals(List.of(expected, expected), actionResults());

        ReflectionHelpers.callInstanceMethod(platform, "onSessionInvalid");
        assertFalse(user.isLogined());
        screen = openLogin(user, game);
        logIn(screen.get());
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(3, actionResults().size());
        assertTrue(user.isLogined());

        user.logout();
        ShadowLooper.idleMainLooper();
        assertFalse(user.isLogined());
        assertFalse(platform.isLoggedIn());
        host.stop();
    }
}
