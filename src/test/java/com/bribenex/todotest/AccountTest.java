/*
 * Robolectric tests of the account page and cloud sync, run against a stub backend started in
 * setUp. The static helpers signUp and sync call Cloud and CloudSync directly and wait until their
 * callbacks have filled a result slot; MainActivity tests can reuse them. Page tests build
 * AccountActivity, fill fields by id, click buttons, and then wait for visible text or the latest
 * toast. Every account gets a new nanoTime-based address, so tests sharing the stub never meet
 * each other's users.
 */
package com.bribenex.todotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.CloudStub;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The column list that the sync reads, used here to check what the cloud holds for the
     * signed-in user.
     */
    private static final String ROWS = "todos?select=client_uid,title,remind_at,done,deleted,updated_at";
    private final Application app = RuntimeEnvironment.getApplication();
    private AccountActivity a;

    @Before
    public void setUp() throws Exception {
        Stubs.start();
    }

    static String newEmail() {
        // nanoTime makes every address unique, so a test never finds an account left behind by
        // another test.
        return "u" + System.nanoTime() + "@example.com";
    }

    /** Signs a new user up through Cloud, as the account page does. */
    static String signUp(Context c) throws Exception {
        String email = newEmail();
        // One-element arrays carry values out of the anonymous callbacks, which can capture only
        // effectively final locals.
        String[] vid = new String[1];
        Cloud.sendCode(c, email, new Cloud.CodeSent() {
            @Override public void onSent(String v, boolean existing) { vid[0] = v; }
            @Override public void onFail(String m) { throw new AssertionError(m); }
        });
        Stubs.await(() -> vid[0] != null);
        // The stub records the code it mailed for each address in MAILED, and the test reads it
        // there the way a user would read their mailbox.
        Cloud.verifyAndSignUp(c, email, "secret1", vid[0], CloudStub.MAILED.get(email), new Cloud.Done() {
            @Override public void onOk() { }
            @Override public void onFail(String m) { throw new AssertionError(m); }
        });
        // onOk does nothing, so the wait checks for the stored token instead.
        Stubs.await(() -> Cloud.signedIn(c));
        return email;
    }

    /** One sync; returns its count, or throws its error. */
    static int sync(Context c) throws Exception {
        Object[] r = new Object[1];
        CloudSync.syncAsync(c, new CloudSync.Callback() {
            // The slot ends up holding an Integer on success or a String on error, and the type
            // tells the two apart below.
            @Override public void onDone(int n) { r[0] = n; }
            @Override public void onError(String m) { r[0] = m; }
        }, true);
        Stubs.await(() -> r[0] != null);
        if (r[0] instanceof String) throw new AssertionError(r[0]);
        return (Integer) r[0];
    }

    /** A fresh install: every store of the app is emptied. */
    private void wipe() {
        // Every preferences file the app writes to, cleared with commit so the next step sees them
        // empty at once.
        for (String sp : new String[]{"todos_v1", "cloud_v1", "prefs", "vault_v1", "ledger_v1",
                "schedule_v1", "settings_v1", "usage_v1"}) {
            app.getSharedPreferences(sp, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    private void open() {
        a = Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    private void fill(int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void sendCodeChecksTheAddressAndCountsDown() throws Exception {
        open();
        click(R.id.btnSendCode);
        // The empty email is rejected first and the malformed one second, each before any request
        // is sent.
        assertEquals("先填邮箱", ShadowToast.getTextOfLatestToast());
        fill(R.id.etEmail, "not-an-email");
        click(R.id.btnSendCode);
        assertEquals("邮箱格式看着不对", ShadowToast.getTextOfLatestToast());

        String email = newEmail();
        fill(R.id.etEmail, email);
        click(R.id.btnSendCode);
        // The button is disabled as soon as it is clicked; the "60s" countdown shows that the
        // server's reply has arrived.
        assertFalse(a.findViewById(R.id.btnSendCode).isEnabled());
        Stubs.await(() -> text(R.id.btnSendCode).equals("60s"));
        assertEquals("验证码已发到 " + email, ShadowToast.getTextOfLatestToast());
        // The mailed code is six characters long.
        assertEquals(6, CloudStub.MAILED.get(email).length());

        // An address that is already registered makes the page mention it, because the stub
        // answers with the existing flag set.
        String known = signUp(app);
        Cloud.signOut(app);
        open();
        fill(R.id.etEmail, known);
        click(R.id.btnSendCode);
        Stubs.await(() -> text(R.id.btnSendCode).equals("60s"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("这个邮箱注册过"));
    }

    @Test
    public void registerNeedsPasswordAndTheMailedCodeThenSyncs() throws Exception {
        open();
        String email = newEmail();
        fill(R.id.etEmail, email);
        fill(R.id.etPassword, "12345");
        click(R.id.btnRegister);
        assertEquals("密码至少 6 位", ShadowToast.getTextOfLatestToast());
        fill(R.id.etPassword, "123456");
        click(R.id.btnRegister);
        assertEquals("先点「获取验证码」", ShadowToast.getTextOfLatestToast());
        click(R.id.btnSendCode);
        Stubs.await(() -> text(R.id.btnSendCode).equals("60s"));
        click(R.id.btnRegister);
        assertEquals("填一下邮箱里的验证码", ShadowToast.getTextOfLatestToast());

        String code = CloudStub.MAILED.get(email);
        // Picks a code that cannot match: 111111 if the real one is 000000, and 000000 otherwise.
        fill(R.id.etCode, code.equals("000000") ? "111111" : "000000");
        click(R.id.btnRegister);
        Stubs.await(() -> text(R.id.tvHint).equals("验证码不对或已过期"));
        assertFalse(Cloud.signedIn(app));

        // A to-do added before registering is uploaded by the sync that follows sign-up, which is
        // why the cloud's first row is this one.
        TodoStore.add(app, "注册前的待办", 0);
        fill(R.id.etCode, code);
        click(R.id.btnRegister);
        Stubs.await(() -> text(R.id.tvSyncState).startsWith("刚刚同步过"));
        // "本机 1 条" counts the one local to-do.
        assertEquals("刚刚同步过 · 本机 1 条", text(R.id.tvSyncState));
        assertEquals(View.VISIBLE, a.findViewById(R.id.groupAccount).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.groupLogin).getVisibility());
        assertEquals(email, text(R.id.tvAccountEmail));
        assertEquals("注册前的待办", Cloud.selectAll(app, ROWS).getJSONObject(0).getString("title"));
    }

    @Test
    public void loginByPasswordThenLogoutStopsSyncing() throws Exception {
        String email = signUp(app);
        Cloud.signOut(app);
        open();
        fill(R.id.etEmail, email);
        fill(R.id.etPassword, "wrong-pass");
        click(R.id.btnLogin);
        // A wrong password shows a hint and stores no token.
        Stubs.await(() -> text(R.id.tvHint).equals("邮箱或密码不对"));
        assertFalse(Cloud.signedIn(app));

        fill(R.id.etPassword, "secret1");
        click(R.id.btnLogin);
        Stubs.await(() -> "已登录并同步完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(email, Cloud.email(app));

        // The new account holds no to-dos, so a manual sync reports 0 local items.
        click(R.id.btnSyncNow);
        Stubs.await(() -> text(R.id.tvSyncState).startsWith("同步完成"));
        assertEquals("同步完成 · 本机 0 条", text(R.id.tvSyncState));

        click(R.id.btnLogout);
        // Logging out asks for confirmation; pressing the positive button signs out.
        MainActivityTest.press(ShadowAlertDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(Cloud.signedIn(app));
        assertEquals(View.VISIBLE, a.findViewById(R.id.groupLogin).getVisibility());

        // signed out, an added to-do stays on this phone and no sync is tried
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) m.findViewById(R.id.etTitle)).setText("只在本机");
        m.findViewById(R.id.btnAdd).performClick();
        // The sleep and the looper idle give any sync triggered by the add time to start and log;
        // neither the log nor CloudSync.isRunning shows one.
        Thread.sleep(200);
        shadowOf(m.getMainLooper()).idle();
        assertFalse(Prefs.logText(app).contains("同步"));
        assertFalse(CloudSync.isRunning());
    }

    /** Waits until the cloud's only row has the field at the value. */
    private void awaitCloud(String field, Object value) throws Exception {
        Stubs.await(() -> {
            try {
                JSONArray rows = Cloud.selectAll(app, ROWS);
                // opt returns a Boolean for true, so equals works for the done and deleted flags;
                // a failed poll counts as not yet.
                return rows.length() == 1 && value.equals(rows.getJSONObject(0).opt(field));
            } catch (Exception e) {
                return false;
            }
        });
        // Also waits for the sync to finish, so the next step does not overlap a sync that is
        // still running.
        Stubs.await(() -> !CloudSync.isRunning());
    }

    @Test
    public void mainScreenSyncsEachChangeWhileSignedIn() throws Exception {
        signUp(app);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stubs.await(() -> !CloudSync.isRunning());   // the sync that the screen starts on resume
        ((EditText) m.findViewById(R.id.etTitle)).setText("同步我");
        m.findViewById(R.id.btnAdd).performClick();
        awaitCloud("title", "同步我");

        android.widget.ListView lv = m.findViewById(R.id.lvTodo);
        // getView with a null convertView builds a fresh row, and its check icon toggles the
        // to-do's done state.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.ivCheck).performClick();
        awaitCloud("done", true);

        // A long press opens the delete dialog, and confirming it turns the cloud row into a
        // deleted one.
        lv.getAdapter().getView(0, null, lv).performLongClick();
        MainActivityTest.press(ShadowAlertDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        awaitCloud("deleted", true);
    }

    @Test
    public void twoDevicesShareTodosDeletionsAndBlobs() throws Exception {
        String email = signUp(app);
        // A reminder one hour ahead; the first sync below reports 1, and after the wipe it reports
        // 0 even though the to-do comes down.
        int id = TodoStore.add(app, "A 机的待办", System.currentTimeMillis() + 3_600_000);
        String uid = TodoStore.get(app, id).uid;
        VaultStore.save(app, "[{\"site\":\"mail\"}]");
        LedgerStore.save(app, "[{\"amount\":12}]");
        ScheduleStore.save(app, "[]");
        SettingsStore.save(app, "{\"theme\":\"dark\"}");
        assertEquals(1, sync(app));

        // a fresh install signs in to the same account and gets all of it
        wipe();
        boolean[] ok = new boolean[1];
        Cloud.signIn(app, email, "secret1", new Cloud.Done() {
            @Override public void onOk() { ok[0] = true; }
            @Override public void onFail(String m) { throw new AssertionError(m); }
        });
        Stubs.await(() -> ok[0]);
        assertEquals(0, sync(app));
        Todo t = TodoStore.findByUid(app, uid);
        assertEquals("A 机的待办", t.title);
        assertEquals("[{\"site\":\"mail\"}]", VaultStore.payload(app));
        assertEquals("[{\"amount\":12}]", LedgerStore.payload(app));
        assertEquals("{\"theme\":\"dark\"}", SettingsStore.payload(app));

        // the other device's newer edit wins; an older one is overwritten by ours
        Cloud.upsertTodo(app, new JSONObject().put("client_uid", uid).put("title", "B 机改过")
                .put("remind_at", t.remindAt).put("done", true).put("updated_at", t.updatedAt + 1000));
        // The cloud row stamped 1000 ms after ours wins on this sync, done flag included; the next
        // row, stamped 1000 ms earlier, loses, and ours is written back over it.
        sync(app);
        assertEquals("B 机改过", TodoStore.findByUid(app, uid).title);
        assertTrue(TodoStore.findByUid(app, uid).done);
        Cloud.upsertTodo(app, new JSONObject().put("client_uid", uid).put("title", "旧的")
                .put("updated_at", t.updatedAt - 1000));
        sync(app);
        assertEquals("B 机改过", TodoStore.findByUid(app, uid).title);
        assertEquals("B 机改过", Cloud.selectAll(app, ROWS).getJSONObject(0).getString("title"));

        // blobs that the other device wrote later come down; usage is only read
        String token = app.getSharedPreferences("cloud_v1", Context.MODE_PRIVATE).getString("token", null);
        // Usage has no push method, so its row is written with a raw request using the stored
        // token.
        String base = System.getProperty("helper.cloud.url");
        // Five seconds ahead, so these blobs are newer than anything stored locally.
        long later = System.currentTimeMillis() + 5000;
        Cloud.pushSchedule(app, "[{\"id\":1,\"title\":\"体检\"}]", later);
        Cloud.request("POST", base + "/rest/usage", token,
                new JSONObject().put("payload", "{\"minutes\":42}").put("updated_at", later).toString());
        sync(app);
        assertEquals("[{\"id\":1,\"title\":\"体检\"}]", ScheduleStore.payload(app));
        // The schedule is adopted with the cloud's timestamp, not with the time of the sync.
        assertEquals(later, ScheduleStore.updatedAt(app));
        assertEquals("{\"minutes\":42}", UsageStore.payload(app));

        // a deletion on the other device removes it here, and ours reaches the cloud
        Cloud.deleteTodo(app, uid);
        // Marks the row deleted as another device would; the sync then removes the local to-do.
        sync(app);
        assertNull(TodoStore.findByUid(app, uid));
        int mine = TodoStore.add(app, "删我", 0);
        String mineUid = TodoStore.get(app, mine).uid;
        sync(app);
        // Removing a to-do that was already synced leaves a tombstone, which the next sync sends
        // up and then clears.
        TodoStore.remove(app, mine);
        sync(app);
        assertTrue(TodoStore.tombstones(app).isEmpty());
        JSONArray rows = Cloud.selectAll(app, ROWS);
        for (int i = 0; i < rows.length(); i++) assertTrue(rows.getJSONObject(i).getBoolean("deleted"));
        // Two rows: the first to-do and mineUid, both marked deleted.
        assertEquals(2, rows.length());
        assertTrue(rows.toString().contains(mineUid));
    }

    @Test
    public void backEndDownReportsAndTheAppGoesOnLocally() throws Exception {
        String[] err = new String[1];
        // Called before anyone signs in, so the error is the missing-token message from
        // Cloud.token.
        CloudSync.syncAsync(app, new CloudSync.Callback() {
            @Override public void onDone(int n) { }
            @Override public void onError(String m) { err[0] = m; }
        });
        Stubs.await(() -> err[0] != null);
        assertEquals("还没有登录", err[0]);

        signUp(app);
        String base = System.getProperty("helper.cloud.url");
        // Points the client at an unreachable host; finally restores it so later tests reach the
        // stub again.
        System.setProperty("helper.cloud.url", Stubs.DOWN);
        try {
            open();
            click(R.id.btnSyncNow);
            Stubs.await(() -> text(R.id.tvSyncState).startsWith("同步失败"));
            // The connection failure reaches the page as a readable message, and local saving
            // keeps working.
            assertEquals("同步失败：连不上服务器，检查一下网络", text(R.id.tvSyncState));
            TodoStore.add(app, "断网也能记", 0);
            assertEquals(1, TodoStore.all(app).size());
        } finally {
            System.setProperty("helper.cloud.url", base);
        }
    }
}
