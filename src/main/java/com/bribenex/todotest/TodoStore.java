package com.bribenex.todotest;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 任务的本地存储：一条一个 key，json 序列化。
 */
final class TodoStore {

    private static final String SP = "todos_v1";
    private static final String KEY_NEXT_ID = "next_id";
    private static final String KEY_PENDING_DEL = "pending_del";
    private static final String PREFIX = "t";

    private TodoStore() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /** 新建任务，返回分配出来的 id。 */
    static int add(Context c, String title, long remindAt) {
        SharedPreferences p = sp(c);
        // Ids start at 1 and only go up; the counter and the record are written in one edit, so
        // they change together.
        int id = p.getInt(KEY_NEXT_ID, 1);
        long now = System.currentTimeMillis();
        Todo t = new Todo(id, title, remindAt, false, now);
        t.uid = UUID.randomUUID().toString();
        p.edit()
                .putInt(KEY_NEXT_ID, id + 1)
                .putString(PREFIX + id, t.toJson())
                .apply();
        return id;
    }

    /**
     * Writes without touching updatedAt: save stamps it first, and applyRemote keeps the remote
     * stamp.
     */
    private static void write(Context c, Todo t) {
        sp(c).edit().putString(PREFIX + t.id, t.toJson()).apply();
    }

    /** 本机上改了一条任务。与 applyRemote 的区别是这里要给它盖上时间戳。 */
    static void save(Context c, Todo t) {
        // A record without a uid gets one on its first local save, so it can be matched across
        // devices from then on.
        if (t.uid == null) t.uid = UUID.randomUUID().toString();
        t.updatedAt = System.currentTimeMillis();
        write(c, t);
    }

    static void remove(Context c, int id) {
        Todo t = get(c, id);
        SharedPreferences p = sp(c);
        SharedPreferences.Editor e = p.edit().remove(PREFIX + id);
        // 顺手记一笔墓碑，等着把删除同步给对端
        if (t != null && t.uid != null) {
            Set<String> pending = new HashSet<>(tombstones(c));
            pending.add(t.uid);
            e.putStringSet(KEY_PENDING_DEL, pending);
        }
        e.apply();
    }

    static Todo get(Context c, int id) {
        String s = sp(c).getString(PREFIX + id, null);
        return s == null ? null : Todo.fromJson(s);
    }

    /** 按跨设备身份找。同一件事在不同机器上没有共享的 id，只有这个 uid。 */
    static Todo findByUid(Context c, String uid) {
        if (uid == null) return null;
        // Linear scan; each call parses and sorts every record through all.
        for (Todo t : all(c)) {
            if (uid.equals(t.uid)) return t;
        }
        return null;
    }

    /** 还没来得及发给对端的删除（uid 集合）。 */
    static Set<String> tombstones(Context c) {
        Set<String> s = sp(c).getStringSet(KEY_PENDING_DEL, null);
        // Returns a fresh copy that callers may change; storage changes only when a set is written
        // back.
        return s == null ? new HashSet<String>() : new HashSet<>(s);
    }

    /** 对端确认收到了。只把这一条移除，其它还没来得及发出去的不能一并吞掉。 */
    static void clearTombstone(Context c, String uid) {
        Set<String> s = tombstones(c);
        // Writes only when the uid was in the set, so clearing an unknown uid does nothing.
        if (s.remove(uid)) sp(c).edit().putStringSet(KEY_PENDING_DEL, s).apply();
    }

    /**
     * 应用对端推来的一条任务。按 uid 找本地对应的一条。
     *
     * 本地没有则新分配 id 落盘；已存在时只在对端的 updatedAt 更新时才覆盖。
     */
    static void applyRemote(Context c, String uid, String title, long remindAt,
                            boolean done, long updatedAt, boolean deleted) {
        // Without a uid no local record can be matched, so the call is ignored.
        if (uid == null || uid.isEmpty()) return;
        Todo local = findByUid(c, uid);

        if (deleted) {
            // A remote deletion drops the local copy whatever its updatedAt, and adds no
            // tombstone.
            if (local != null) sp(c).edit().remove(PREFIX + local.id).apply();
            return;
        }

        if (local == null) {
            SharedPreferences p = sp(c);
            int id = p.getInt(KEY_NEXT_ID, 1);
            // A new record takes the remote updatedAt as its createdAt too, and gets the next
            // local id: with next_id at 7 it becomes id 7, leaving 8.
            Todo t = new Todo(id, title, remindAt, done, updatedAt);
            t.uid = uid;
            t.updatedAt = updatedAt;
            p.edit()
                    .putInt(KEY_NEXT_ID, id + 1)
                    .putString(PREFIX + id, t.toJson())
                    .apply();
        } else if (updatedAt > local.updatedAt) {
            // 只在对端更新时才覆盖。
            local.title = title;
            local.remindAt = remindAt;
            local.done = done;
            local.updatedAt = updatedAt;
            // Equal stamps keep the local version, so replaying the same update writes nothing.
            write(c, local);
        }
    }

    static List<Todo> all(Context c) {
        List<Todo> out = new ArrayList<>();
        // getAll returns every key in the file; only String values under the prefix are parsed,
        // and records that fail to parse are dropped.
        for (Map.Entry<String, ?> e : sp(c).getAll().entrySet()) {
            if (!e.getKey().startsWith(PREFIX)) continue;
            Object v = e.getValue();
            if (!(v instanceof String)) continue;
            Todo t = Todo.fromJson((String) v);
            if (t != null) out.add(t);
        }
        Collections.sort(out, new Comparator<Todo>() {
            @Override
            public int compare(Todo a, Todo b) {
                if (a.done != b.done) return a.done ? 1 : -1;
                if (!a.done) {
                    // 未完成的：有提醒的排在前面，按时间升序；没提醒的垫底
                    boolean ar = a.remindAt > 0, br = b.remindAt > 0;
                    if (ar != br) return ar ? -1 : 1;
                    if (ar && a.remindAt != b.remindAt) return Long.compare(a.remindAt, b.remindAt);
                }
                return Long.compare(b.createdAt, a.createdAt);
            }
        });
        return out;
    }

    /** 将来会触发提醒的未完成任务，按时间升序。 */
    static List<Todo> upcoming(Context c) {
        long now = System.currentTimeMillis();
        List<Todo> out = new ArrayList<>();
        for (Todo t : all(c)) {
            if (!t.done && t.remindAt > now) out.add(t);
        }
        return out;
    }

    static int undoneCount(Context c) {
        int n = 0;
        for (Todo t : all(c)) if (!t.done) n++;
        return n;
    }

    // ---------------- 时间描述 ----------------

    /** 给界面用的短描述：今天 14:30 / 明天 09:00 / 04-18 09:00，非今年的带上年份。 */
    static String describeTime(long ts) {
        // Zero or negative means no reminder.
        if (ts <= 0) return "未设置提醒";
        Calendar now = Calendar.getInstance();
        Calendar t = Calendar.getInstance();
        t.setTimeInMillis(ts);
        String hm = String.format(Locale.CHINA, "%02d:%02d",
                t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE));

        // Named labels cover -1 through 2. Earlier days get the expired prefix with month-day, and
        // days after 2 get month-day, plus the year only when it differs from the current one.
        long dayDiff = dayDiff(now, t);
        if (dayDiff == 0) return "今天 " + hm;
        if (dayDiff == 1) return "明天 " + hm;
        if (dayDiff == 2) return "后天 " + hm;
        if (dayDiff == -1) return "昨天 " + hm;
        if (dayDiff < 0) return "已过期 · " + md(t) + " " + hm;

        Calendar thisYear = Calendar.getInstance();
        if (t.get(Calendar.YEAR) == thisYear.get(Calendar.YEAR)) {
            return md(t) + " " + hm;
        }
        return t.get(Calendar.YEAR) + "-" + md(t) + " " + hm;
    }

    private static String md(Calendar t) {
        return String.format(Locale.CHINA, "%02d-%02d",
                t.get(Calendar.MONTH) + 1, t.get(Calendar.DAY_OF_MONTH));
    }

    /** 两个日期相差几个自然日（忽略时分秒）。 */
    private static long dayDiff(Calendar a, Calendar b) {
        // Works on clones so the callers' calendars keep their time of day.
        Calendar x = (Calendar) a.clone();
        Calendar y = (Calendar) b.clone();
        x.set(Calendar.HOUR_OF_DAY, 0); x.set(Calendar.MINUTE, 0);
        x.set(Calendar.SECOND, 0); x.set(Calendar.MILLISECOND, 0);
        y.set(Calendar.HOUR_OF_DAY, 0); y.set(Calendar.MINUTE, 0);
        y.set(Calendar.SECOND, 0); y.set(Calendar.MILLISECOND, 0);
        long mx = x.getTimeInMillis(), my = y.getTimeInMillis();
        // Rounding instead of truncating counts a day stretched or shortened by a daylight-saving
        // shift as one day: 23 h gives 0.958, which rounds to 1.
        return Math.round((my - mx) / (1000.0 * 60 * 60 * 24));
    }
}
