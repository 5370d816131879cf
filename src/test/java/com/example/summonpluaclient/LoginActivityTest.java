/*
 * Robolectric tests that drive LoginActivity through its login, register, real-name and
 * agreement-page groups against a live AccountServer on localhost. The server starts once per
 * class and keeps its accounts for every test, so each test registers its own account names. The
 * helpers start an activity from the launch intent, fill fields and click, and each click waits
 * for the background request and its main-thread answer before the assertions run. startedGame
 * then picks the game screen's intent out of whatever the activity started.
 */
package com.example.summonpluaclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import accountserver.AccountServer;
import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.Semaphore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Birth years are counted back from the current year so the IDs stay adult and minor in any
     * year; each is 6 + 4 + 8 = 18 characters, the only length AccountServer accepts.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    private static final String ADULT_ID = "110101" + (YEAR - 30) + "01011234";
    private static final String MINOR_ID = "110101" + (YEAR - 10) + "01011234";
    private static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Shared by all tests, so an account registered in one test still exists in the next.
     */
    private static AccountServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new AccountServer();
        // Daemon threads, so a server that is still running cannot keep the test JVM alive.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static LoginActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        // Using the launcher's own intent starts LoginActivity as the app icon would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() carries the activity through create, start and resume, so its views and
        // permission request exist on return.
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    // Every LoginActivity of a test receives each result: only what this click starts is kept.
    private static void click(View view) {
        // Empties the queue of started activities, so later checks see only intents from this
        // click.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        view.performClick();
        awaitAnswers();
    }

    // HttpManager asks the account server on AsyncTask's serial executor and hands its answer to the main thread.
    private static void awaitAnswers() {
        // Holds no permits, so acquiring blocks until the release below has run.
        Semaphore done = new Semaphore(0);
        // The serial executor runs tasks one at a time in order, so this release runs only after
        // the request the click queued has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::release);
        done.acquireUninterruptibly();
        // Delivers the answer that the background task posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    private static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static ClickableSpan link(TextView line, String title) {
        Spanned text = (Spanned) line.getText();
        int start = text.toString().indexOf(title);
        // Exactly one span must cover the title; a missing title or overlapping links fail here.
        ClickableSpan[] spans = text.getSpans(start, start + title.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        return spans[0];
    }

    /**
     * Both password fields get the same text and the agreement box is ticked, so none of the input
     * checks stops the request.
     */
    private static LoginActivity register(String account, String password) {
        LoginActivity activity = start();
        click(activity, R.id.gotoResignBtn);
        type(activity, R.id.reAccountInput, account);
        type(activity, R.id.rePasswordInput, password);
        type(activity, R.id.reComfirmPasswordInput, password);
        ((CheckBox) activity.findViewById(R.id.userProtoCheckBox)).setChecked(true);
        click(activity, R.id.resignBtn);
        return activity;
    }

    private static void verify(LoginActivity activity, String name, String idCard) {
        type(activity, R.id.userNameInput, name);
        type(activity, R.id.IDCardInput, idCard);
        click(activity, R.id.verifyBtn);
    }

    private static LoginActivity login(String account, String password) {
        LoginActivity activity = start();
        type(activity, R.id.userAccountInput, account);
        type(activity, R.id.passwordInput, password);
        click(activity, R.id.loginBtn);
        return activity;
    }

    private static Intent startedGame(LoginActivity activity) {
        ComponentName game = new ComponentName(activity, MainActivity.class);
        Intent started;
        // Skips intents for other screens and returns null when no game start is queued, which
        // lets tests assert that the game was not entered.
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (started != null && !game.equals(started.getComponent()));
        return started;
    }

    private static void assertEntersGame(LoginActivity activity) {
        assertTrue(startedGame(activity).getStringExtra("sid").length() > 0);
        // Entering the game also closes the login screen, so Back does not return to it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appStartsOnTheLoginGroup() {
        LoginActivity activity = start();
        assertEquals(View.VISIBLE, visibility(activity, R.id.loginGroup));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.resignGroup));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.VerificationGroup));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.webViewGroup));
        assertEquals("com.example.summonpluaclient_1_1", HttpRecieverBroadcast.baseConst);
        TextView line = activity.findViewById(R.id.userProtoText);
        link(line, "《用户协议》");
        link(line, "《隐私政策》");
    }

    @Test
    public void switchesBetweenLoginAndRegister() {
        LoginActivity activity = start();
        click(activity, R.id.gotoResignBtn);
        assertEquals(View.VISIBLE, visibility(activity, R.id.resignGroup));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.loginGroup));
        click(activity, R.id.returnLoginBtn);
        assertEquals(View.VISIBLE, visibility(activity, R.id.loginGroup));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.resignGroup));
    }

    @Test
    public void checksInputBeforeSending() {
        LoginActivity activity = start();
        click(activity, R.id.loginBtn);
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.userAccountInput, "无密码");
        click(activity, R.id.loginBtn);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        click(activity, R.id.gotoResignBtn);
        click(activity, R.id.resignBtn);
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.reAccountInput, "未勾选协议");
        type(activity, R.id.rePasswordInput, "pw");
        type(activity, R.id.reComfirmPasswordInput, "other");
        click(activity, R.id.resignBtn);
        TextView hint = activity.findViewById(R.id.comfirmHintText);
        assertEquals(Color.RED, hint.getCurrentTextColor());
        assertEquals("密码输入不一致", hint.getText().toString());
        type(activity, R.id.reComfirmPasswordInput, "pw");
        click(activity, R.id.resignBtn);
        assertEquals("请勾选用户协议与隐私政策", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, visibility(activity, R.id.VerificationGroup));

        click(activity, R.id.verifyBtn);
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.userNameInput, "张三");
        click(activity, R.id.verifyBtn);
        assertEquals("请输入身份证号码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensAndClosesTheAgreementPages() {
        LoginActivity activity = start();
        TextView line = activity.findViewById(R.id.userProtoText);
        WebView page = activity.findViewById(R.id.protoWebView);
        // Pairs each link title with the URL from the app's string resources that it must load.
        String[][] links = {{"《用户协议》", activity.getString(R.string.url_userProto)}, {"《隐私政策》", activity.getString(R.string.url_privacy)}};
        for (String[] titleAndUrl : links) {
            link(line, titleAndUrl[0]).onClick(line);
            assertEquals(titleAndUrl[1], shadowOf(page).getLastLoadedUrl());
            // The page stays hidden while loading; only onPageFinished, called here through the
            // shadow's WebViewClient, shows it.
            assertEquals(View.INVISIBLE, visibility(activity, R.id.webViewGroup));
            shadowOf(page).getWebViewClient().onPageFinished(page, titleAndUrl[1]);
            assertEquals(View.VISIBLE, visibility(activity, R.id.webViewGroup));
            click(activity, R.id.closeMask);
            assertEquals(View.INVISIBLE, visibility(activity, R.id.webViewGroup));
        }
    }

    @Test
    public void cancelOfVerificationReturnsToLogin() {
        LoginActivity activity = start();
        click(activity, R.id.gotoResignBtn);
        ViewGroup verification = activity.findViewById(R.id.VerificationGroup);
        // Shown directly, with no server round trip; the test relies on the cancel button being
        // the group's last child.
        verification.setVisibility(View.VISIBLE);
        click(verification.getChildAt(verification.getChildCount() - 1));
        assertEquals(View.INVISIBLE, verification.getVisibility());
        assertEquals(View.INVISIBLE, visibility(activity, R.id.resignGroup));
        assertEquals(View.VISIBLE, visibility(activity, R.id.loginGroup));
    }

    @Test
    public void receiverToastsTheName() {
        Application app = RuntimeEnvironment.getApplication();
        // An explicit intent reaches the receiver class directly; idling the main looper delivers
        // it.
        app.sendBroadcast(new Intent(app, HttpRecieverBroadcast.class).putExtra("name", "消息"));
        ShadowLooper.idleMainLooper();
        assertEquals("消息", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksForStoragePermissionsUntilGranted() {
        // The first start asks for both storage permissions in this order; once they are granted a
        // fresh start asks for nothing.
        assertArrayEquals(STORAGE, shadowOf(start()).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void registerOpensTheRealNameCheck() {
        LoginActivity activity = register("新玩家", "pw");
        assertEquals(View.VISIBLE, visibility(activity, R.id.VerificationGroup));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.resignGroup));
        // "新玩家" is already taken, so if the & split the account parameter the server would see
        // that name and answer 账号已存在 instead of opening the check.
        assertEquals(View.VISIBLE, visibility(register("新玩家&二", "pw"), R.id.VerificationGroup));
        register("新玩家", "pw");
        assertEquals("账号已存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void realNameCheckLetsOnlyAdultsIn() {
        LoginActivity activity = register("实名玩家", "pw");
        // Ten characters fail the server's length check of 18, and its message is toasted.
        verify(activity, "张三", "1101011990");
        assertEquals("身份证号码格式错误", ShadowToast.getTextOfLatestToast());
        // The 18-character minor ID passes the server, which checks only length, so the app itself
        // refuses minors with the child hint and starts no game.
        verify(activity, "张三", MINOR_ID);
        assertEquals(activity.getString(R.string.str_childHint), ShadowToast.getTextOfLatestToast());
        assertNull(startedGame(activity));
        verify(activity, "张三", ADULT_ID);
        assertEntersGame(activity);
    }

    @Test
    public void loginFollowsTheRealNameCheck() {
        // Registration stores an empty ID card, so the unverified account is sent back to the
        // real-name check, while the two verified ones are judged by the ID card that login
        // returns.
        register("未实名", "pw");
        verify(register("成年人", "pw"), "张三", ADULT_ID);
        verify(register("未成年人", "pw"), "李四", MINOR_ID);
        assertEquals(View.VISIBLE, visibility(login("未实名", "pw"), R.id.VerificationGroup));
        assertEntersGame(login("成年人", "pw"));
        LoginActivity minor = login("未成年人", "pw");
        assertEquals(minor.getString(R.string.str_childHint), ShadowToast.getTextOfLatestToast());
        assertNull(startedGame(minor));
        // The main thread runs on while the request waits its turn on the background thread.
        LoginActivity waiting = start();
        type(waiting, R.id.userAccountInput, "成年人");
        type(waiting, R.id.passwordInput, "wrong");
        Semaphore busy = new Semaphore(0);
        // Occupies the serial executor until busy is released, so the login request queues behind
        // it.
        AsyncTask.SERIAL_EXECUTOR.execute(busy::acquireUninterruptibly);
        int shown = ShadowToast.shownToastCount();
        // performClick rather than click, since click would wait on the blocked executor and never
        // return.
        waiting.findViewById(R.id.loginBtn).performClick();
        ShadowLooper.idleMainLooper();
        int shownWhileBusy = ShadowToast.shownToastCount();
        busy.release();
        // No toast appeared while the request waited, so the click returned without waiting for
        // the server.
        assertEquals(shown, shownWhileBusy);
        // After the blocker is released, the queued login runs and its error reaches the main
        // thread.
        awaitAnswers();
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gameShowsTheSessionId() {
        verify(register("进入游戏", "pw"), "王五", ADULT_ID);
        Intent handedOn = startedGame(login("进入游戏", "pw"));
        // The game screen is built from the exact intent the login started, sid extra included.
        MainActivity game = Robolectric.buildActivity(MainActivity.class, handedOn).setup().get();
        // MainActivity's only view is one TextView, the first child of the content frame.
        TextView shown = (TextView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(handedOn.getStringExtra("sid"), shown.getText().toString());
    }
}
