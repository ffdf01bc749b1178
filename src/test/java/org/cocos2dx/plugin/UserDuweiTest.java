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

import standin.AccountServer;
import standin.StandInHost;

@RunWith(RobolectricTestRunner.class)
public class UserDuweiTest {

    static List<String> actionResults() {
        return ShadowLog.getLogsForTag("UserWrapper").stream().map(log -> log.msg).collect(Collectors.toList());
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

        user.login();
        ShadowLooper.idleMainLooper();
        ActivityController<ShellActivity> screen = Robolectric.buildActivity(ShellActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        ShellActivity login = screen.get();
        waitForRequest();
        type(login, R.id.dw_account_login_account, "ann@mail.com");
        type(login, R.id.dw_account_login_password, "secret1");
        click(login, R.id.dw_account_login_log);
        waitForRequest();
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

        user.logout();
        ShadowLooper.idleMainLooper();
        assertFalse(user.isLogined());
        assertFalse(platform.isLoggedIn());
        host.stop();
    }
}
