package com.bribenex.todotest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 把本地数据和云端对齐。两个动作：
 *
 *  - {@link #syncAsync}  主动同步：先把墓碑里记着的删除推掉，
 *                        再按「updatedAt 较新者胜」逐条比对，拉取/上传差异，结束后重排全部闹钟。
 *                        完成后回调主线程。
 *  - {@link #syncSoon}   短暂防抖后触发一次主动同步。
 *
 * 比对发生在拉取之后的"推送"一段：只有本机记录的 updatedAt 晚于云端（含云端没有），才 upsert。
 */
final class CloudSync {

    /** syncSoon 防抖：一串改动合并成一次比对推送。 */
    private static final long DEBOUNCE_MS = 15_000;

    interface Callback { void onDone(int changed); void onError(String err); }

    /**
     * Every callback and the debounced run are posted through this main-looper handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is set by the calling thread and cleared by the cloud-sync worker
     * thread.
     */
    private static volatile boolean running;
    /** 在同步作业运行时提交的"等着拿结果"的回调，作业结束（成功/失败）后由 drainWaiters 交付。 */
    private static final List<Callback> waiters = new ArrayList<>();
    /**
     * Stays true from the first syncSoon until its delayed run starts, so calls in that window
     * schedule nothing extra.
     */
    private static boolean debouncePending;
    /**
     * Holds the most recent application context passed to syncSoon, and the delayed run uses it in
     * preference to the one it captured.
     */
    private static Context appContext;

    private CloudSync() {}

    /** 当前是否有一轮同步在跑。 */
    static boolean isRunning() { return running; }

    /** 数据改了：防抖后做一次主动同步（立即返回，不堵 UI）。 */
    static void syncSoon(Context ctx) {
        // Only the application context is kept, so the 15-second delayed lambda holds no Activity.
        Context c = ctx.getApplicationContext();
        appContext = c;
        if (!Cloud.signedIn(c)) return;          // 没登录无处可同步，本地照常工作
        // The window counts from the first call, not the last: edits at 0 s, 5 s and 12 s produce
        // one sync at 15 s.
        if (debouncePending) return;             // 已有一笔在等，合并即可
        debouncePending = true;
        MAIN.postDelayed(() -> {
            // Cleared before syncing, so edits made during the sync can schedule a fresh run.
            debouncePending = false;
            // With a null callback nobody is notified, and if a run is already going this call
            // just returns without queuing anything.
            syncAsync(appContext != null ? appContext : c, null);
        }, DEBOUNCE_MS);
    }

    /** 主动双向同步。onDone 回主线程；未登录或出错回 onError，不阻塞。 */
    static void syncAsync(Context ctx, Callback cb) {
        syncAsync(ctx, cb, false);
    }

    /** 同 syncAsync，但 force 时不管上次拉取时间，强制对齐所有 blob。 */
    static void syncAsync(Context ctx, Callback cb, boolean force) {
        Context c = ctx.getApplicationContext();
        if (!Cloud.signedIn(c)) {
            // Posted rather than called directly, so errors arrive on the main thread like every
            // other result.
            if (cb != null) MAIN.post(() -> cb.onError("还没有登录"));
            return;
        }
        if (running) {
            // 已有作业在跑：回调攒着，等这一轮结束时一起交付。
            if (cb != null) synchronized (waiters) { waiters.add(cb); }
            return;
        }
        running = true;
        new Thread(() -> {
            try {
                // 0. 先把待上传的删除推掉，再做比对推送/回填。
                Set<String> pending = TodoStore.tombstones(c);
                // Iterates over a copy so that clearing tombstones inside the loop cannot disturb
                // the iteration. If deleteTodo throws, that tombstone is kept and the whole run
                // drops to the catch, so the delete is retried on the next run.
                for (String uid : new HashSet<>(pending)) {
                    Cloud.deleteTodo(c, uid);
                    TodoStore.clearTombstone(c, uid);
                }

                // 1. 拉取云端全量 → 逐条应用到本地，并记下各条云端的 updatedAt。
                JSONArray remote = Cloud.selectAll(c, "todos?select=client_uid,title,remind_at,done,deleted,updated_at");
                // Maps each cloud uid to its updated_at value for step 2. Rows without client_uid
                // all land under the empty-string key.
                Map<String, Long> remoteAt = new HashMap<>();
                for (int i = 0; i < remote.length(); i++) {
                    JSONObject row = remote.getJSONObject(i);
                    String uid = row.optString("client_uid", "");
                    long cloudAt = row.optLong("updated_at", 0);
                    remoteAt.put(uid, cloudAt);
                    TodoStore.applyRemote(c, uid,
                            row.optString("title", ""),
                            row.optLong("remind_at", 0),
                            row.optBoolean("done", false),
                            cloudAt,
                            row.optBoolean("deleted", false));
                }

                // 2. 本地比云端新（或云端没有）的推上去，带上本地的 updatedAt。
                List<Todo> local = TodoStore.all(c);
                int pushed = 0;
                for (Todo t : local) {
                    if (t.uid == null) continue;
                    Long ca = remoteAt.get(t.uid);
                    // Example: local 1000 vs cloud 900 is pushed, equal stamps of 1000 are
                    // skipped, and a uid absent from remoteAt is pushed.
                    if (ca == null || t.updatedAt > ca) {
                        // The deleted flag is always sent as false, because deletions travel
                        // through the tombstone step instead.
                        JSONObject row = new JSONObject()
                                .put("client_uid", t.uid)
                                .put("title", t.title)
                                .put("remind_at", t.remindAt)
                                .put("done", t.done)
                                .put("deleted", false)
                                .put("updated_at", t.updatedAt);
                        Cloud.upsertTodo(c, row);
                        pushed++;
                    }
                }
                // Each blob sync catches and logs its own exceptions, so a failing blob neither
                // fails the run nor changes the reported count. The force flag is passed through
                // so the 5-minute throttle is skipped.
                syncVault(c, force);
                syncLedger(c, force);
                syncSchedule(c, force);
                syncSettings(c, force);
                syncUsage(c, force);
                // drainWaiters hands this same count to every queued callback.
                final int total = pushed;
                MAIN.post(() -> {
                    AlarmScheduler.rescheduleAll(c);   // 云端数据可能让时间/状态变了
                    ScheduleAlarm.rescheduleAll(c);
                    if (cb != null) cb.onDone(total);
                    // The direct callback fires first, then every callback that was queued while
                    // this run was in progress.
                    drainWaiters(true, total, null);   // 交付并发提交进来的所有回调
                });
            } catch (Exception e) {
                // 各 blob 分支已自行记过日志，这里只记一下兜底原因
                String m = describe(e);
                // This path is reached only by failures in steps 0 to 2, such as a tombstone
                // delete, selectAll, JSON parsing or an upsert.
                MAIN.post(() -> {
                    if (cb != null) cb.onError(m);
                    drainWaiters(false, 0, m);         // 失败同样要交付给等着的回调
                });
            } finally {
                // Cleared on the worker thread right after the result is posted, so a new run can
                // start before the main thread delivers these callbacks.
                running = false;
            }
        }, "cloud-sync").start();
    }

    /** 要不要去动一次云端的 blob：本地有未推送的改动就动；否则距上次拉取超过 5 分钟才动。 */
    private static boolean shouldTouchBlob(Context c, String table, long localAt, long pushedAt) {
        // Unpushed local edits always justify a fetch. Example: localAt 2000 with pushedAt 1500
        // returns true.
        if (localAt > pushedAt) return true;
        // Otherwise the fetch happens only when the last pull is over 5 minutes old: a pull 4
        // minutes ago gives false, and one 6 minutes ago gives true.
        return System.currentTimeMillis() - Prefs.blobPulled(c, table) > 5 * 60_000L;
    }

    /** 账户同步（不强制刷新）。 */
    private static void syncVault(Context c) { syncVault(c, false); }

    /**
     * 账户同步。
     * 本地有、云端没有 → 推上去。
     * 云端较新 → 以云端为准落地本地。
     * 本地较新且未推送过 → 推上去。
     * force=true 时跳过 shouldTouchBlob 的检查。
     */
    private static void syncVault(Context c, boolean force) {
        try {
            long localAt = VaultStore.updatedAt(c);
            if (!force && !shouldTouchBlob(c, "vault", localAt, Prefs.blobPushed(c, "vault"))) return;
            JSONObject remote = Cloud.fetchVault(c);
            // The pull time is stored before the result is applied, so a later failure still
            // throttles the next non-forced attempt for 5 minutes.
            Prefs.setBlobPulled(c, "vault", System.currentTimeMillis());

            if (remote == null) {
                // 云端还没有 → 本地有数据就上传。
                if (localAt > 0) {
                    Cloud.pushVault(c, VaultStore.payload(c), localAt);
                    Prefs.setBlobPushed(c, "vault", localAt);
                }
                return;
            }

            long remoteAt = remote.optLong("updated_at", 0);
            // Example: remote 5000 vs local 4000 adopts the cloud copy; local 6000 vs remote 5000
            // pushes if blobPushed is 5500 but skips if it is already 6000.
            if (remoteAt > localAt) {
                // 云端新 → 以云端为准落地本地。
                Object payload = remote.opt("payload");
                // A row with no payload is adopted as an empty array, stamped with the remote
                // time.
                VaultStore.adopt(c, payload == null ? "[]" : payload.toString(), remoteAt);
            } else if (localAt > remoteAt && localAt > Prefs.blobPushed(c, "vault")) {
                // 本地新且这个版本还没推过 → 推上去。
                Cloud.pushVault(c, VaultStore.payload(c), localAt);
                // Recording the pushed stamp makes shouldTouchBlob stop treating this version as
                // unpushed.
                Prefs.setBlobPushed(c, "vault", localAt);
            }
            // 时间戳相同 → 已经一致，什么都不做。
        } catch (Exception e) {
            // The failure is logged and swallowed, so the caller goes on to the next blob.
            Prefs.log(c, "账户同步失败：" + (e.getMessage() == null ? "未知" : e.getMessage()));
        }
    }

    /** 记账同步（不强制刷新）。 */
    private static void syncLedger(Context c) { syncLedger(c, false); }

    /** 记账同步。口径同 syncVault：updatedAt 较新者胜。 */
    private static void syncLedger(Context c, boolean force) {
        // Follows the same order and rules as syncVault, using the ledger key and LedgerStore.
        try {
            long localAt = LedgerStore.updatedAt(c);
            if (!force && !shouldTouchBlob(c, "ledger", localAt, Prefs.blobPushed(c, "ledger"))) return;
            JSONObject remote = Cloud.fetchLedger(c);
            Prefs.setBlobPulled(c, "ledger", System.currentTimeMillis());
            if (remote == null) {
                if (localAt > 0) { Cloud.pushLedger(c, LedgerStore.payload(c), localAt); Prefs.setBlobPushed(c, "ledger", localAt); }
                return;
            }
            long remoteAt = remote.optLong("updated_at", 0);
            if (remoteAt > localAt) {
                Object payload = remote.opt("payload");
                LedgerStore.adopt(c, payload == null ? "[]" : payload.toString(), remoteAt);
            } else if (localAt > remoteAt && localAt > Prefs.blobPushed(c, "ledger")) {
                Cloud.pushLedger(c, LedgerStore.payload(c), localAt);
                Prefs.setBlobPushed(c, "ledger", localAt);
            }
        } catch (Exception e) {
            Prefs.log(c, "记账同步失败：" + (e.getMessage() == null ? "未知" : e.getMessage()));
        }
    }

    /** 日程同步（不强制刷新）。 */
    private static void syncSchedule(Context c) { syncSchedule(c, false); }

    /** 日程同步。口径同 syncVault：updatedAt 较新者胜。 */
    private static void syncSchedule(Context c, boolean force) {
        // Follows the same order and rules as syncVault, using the schedule key and ScheduleStore.
        try {
            long localAt = ScheduleStore.updatedAt(c);
            if (!force && !shouldTouchBlob(c, "schedule", localAt, Prefs.blobPushed(c, "schedule"))) return;
            JSONObject remote = Cloud.fetchSchedule(c);
            Prefs.setBlobPulled(c, "schedule", System.currentTimeMillis());
            if (remote == null) {
                if (localAt > 0) { Cloud.pushSchedule(c, ScheduleStore.payload(c), localAt); Prefs.setBlobPushed(c, "schedule", localAt); }
                return;
            }
            long remoteAt = remote.optLong("updated_at", 0);
            if (remoteAt > localAt) {
                Object payload = remote.opt("payload");
                ScheduleStore.adopt(c, payload == null ? "[]" : payload.toString(), remoteAt);
            } else if (localAt > remoteAt && localAt > Prefs.blobPushed(c, "schedule")) {
                Cloud.pushSchedule(c, ScheduleStore.payload(c), localAt);
                Prefs.setBlobPushed(c, "schedule", localAt);
            }
        } catch (Exception e) {
            Prefs.log(c, "日程同步失败：" + (e.getMessage() == null ? "未知" : e.getMessage()));
        }
    }

    /**
     * 只强制刷新一张表（日程/记账/账户/偏好/用量），不跑全量同步。
     * 刷新日程后会重排日程闹钟。回调在主线程。
     */
    static void refreshTable(Context ctx, String table, Runnable after) {
        // An unrecognised table name runs no sync, but the after callback is still posted.
        Context c = ctx.getApplicationContext();
        // When not signed in, after is still posted so the caller's UI can finish its refresh.
        if (!Cloud.signedIn(c)) { if (after != null) MAIN.post(after); return; }
        new Thread(() -> {
            try {
                if ("schedule".equals(table)) syncSchedule(c, true);
                else if ("ledger".equals(table)) syncLedger(c, true);
                else if ("vault".equals(table)) syncVault(c, true);
                else if ("settings".equals(table)) syncSettings(c, true);
                else if ("usage".equals(table)) syncUsage(c, true);
                if ("schedule".equals(table)) ScheduleAlarm.rescheduleAll(c);
            } catch (Exception e) {
                Prefs.log(c, "刷新 " + table + " 失败：" + e.getMessage());
            } finally {
                // Runs whether or not the sync succeeded. Blob errors are logged inside the sync
                // methods, not here.
                if (after != null) MAIN.post(after);
            }
        }, "refresh-" + table).start();
    }

    /** 把 syncAsync 运行期间提交的回调一次性交付。 */
    private static void drainWaiters(boolean ok, int total, String error) {
        List<Callback> snapshot;
        // The list is copied and cleared under the lock, and callbacks run outside it, so a
        // callback that queues itself again goes into the next batch.
        synchronized (waiters) {
            if (waiters.isEmpty()) return;
            snapshot = new ArrayList<>(waiters);
            waiters.clear();
        }
        for (Callback c : snapshot) {
            try {
                // Every waiter gets the same total as the direct callback, even though only one
                // caller started the run.
                if (ok) c.onDone(total);
                else c.onError(error != null ? error : "同步失败");
            } catch (Exception ignored) { /* 单个回调炸了不影响其余 */ }
        }
    }

    /**
     * Non-forced entry point, which stays subject to the 5-minute throttle.
     */
    private static void syncSettings(Context c) { syncSettings(c, false); }

    /** 偏好同步：整块 JSON 比 updatedAt，新的整体胜出；本地为空时不推送。 */
    private static void syncSettings(Context c, boolean force) {
        try {
            long localAt = SettingsStore.updatedAt(c);
            if (!force && !shouldTouchBlob(c, "settings", localAt, Prefs.blobPushed(c, "settings"))) return;
            JSONObject remote = Cloud.fetchSettings(c);
            Prefs.setBlobPulled(c, "settings", System.currentTimeMillis());
            String localJson = SettingsStore.payload(c);
            // hasLocal is false for null, blank or literal "null" text, and then nothing is pushed
            // even when localAt is positive.
            boolean hasLocal = localJson != null && !localJson.trim().isEmpty() && !"null".equals(localJson.trim());
            if (remote == null) {
                if (hasLocal && localAt > 0) { Cloud.pushSettings(c, localJson, localAt); Prefs.setBlobPushed(c, "settings", localAt); }
                return;
            }
            long remoteAt = remote.optLong("updated_at", 0);
            if (remoteAt > localAt) {
                Object payload = remote.opt("payload");
                // A row with no payload is adopted as an empty object, unlike the other blobs,
                // which fall back to an empty array.
                SettingsStore.adopt(c, payload == null ? "{}" : payload.toString(), remoteAt);
            } else if (hasLocal && localAt > remoteAt && localAt > Prefs.blobPushed(c, "settings")) {
                Cloud.pushSettings(c, localJson, localAt);
                Prefs.setBlobPushed(c, "settings", localAt);
            }
        } catch (Exception e) {
            Prefs.log(c, "偏好同步失败：" + (e.getMessage() == null ? "未知" : e.getMessage()));
        }
    }

    /** 用量只从云端拉一份。非 force 时距上次拉取不足 5 分钟就跳过。 */
    private static void syncUsage(Context c, boolean force) {
        try {
            // Usage is download-only, so only the pull time throttles it, with no check on local
            // edits.
            if (!force && System.currentTimeMillis() - Prefs.blobPulled(c, "usage") < 5 * 60_000L) return;
            JSONObject remote = Cloud.fetchUsage(c);
            Prefs.setBlobPulled(c, "usage", System.currentTimeMillis());
            // A missing row or payload leaves the local usage untouched, but the pull time has
            // already been recorded.
            if (remote == null) return;
            Object payload = remote.opt("payload");
            if (payload == null) return;
            // A missing updated_at is passed to UsageStore as 0.
            UsageStore.adopt(c, payload.toString(), remote.optLong("updated_at", 0));
        } catch (Exception e) {
            Prefs.log(c, "用量拉取失败：" + (e.getMessage() == null ? "未知" : e.getMessage()));
        }
    }

    /** 把异常翻成人话：网络类错误统一提示检查网络，其余原样返回。 */
    static String describe(Exception e) {
        String m = e.getMessage();
        // A null or empty message falls back to the class name, so a bare NullPointerException is
        // reported as "NullPointerException".
        if (m == null || m.isEmpty()) m = e.getClass().getSimpleName();
        // The matches are case-sensitive substrings, so "connect timed out" maps to the network
        // hint while a message containing "Timeout" alone is returned unchanged.
        if (m.contains("Unable to resolve host") || m.contains("Failed to connect")
                || m.contains("Connection refused")
                || m.contains("timeout") || m.contains("timed out")) {
            return "连不上服务器，检查一下网络";
        }
        return m;
    }
}
