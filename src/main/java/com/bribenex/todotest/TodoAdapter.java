package com.bribenex.todotest;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** 列表项适配器。 */
final class TodoAdapter extends BaseAdapter {

    interface Listener {
        void onToggle(Todo t);
        void onEdit(Todo t);
        void onDelete(Todo t);
    }

    private final Context ctx;
    private final Listener listener;
    private final List<Todo> items = new ArrayList<>();

    TodoAdapter(Context ctx, Listener listener) {
        this.ctx = ctx;
        this.listener = listener;
    }

    /**
     * Copies the entries, so later changes to the caller's list show only after the next submit.
     */
    void submit(List<Todo> data) {
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    @Override public int getCount() { return items.size(); }
    @Override public Todo getItem(int position) { return items.get(position); }
    @Override public long getItemId(int position) { return items.get(position).id; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Rows are recycled: a row is inflated only when none is offered, and its views are looked
        // up once into the Holder kept as its tag.
        if (v == null) {
            v = LayoutInflater.from(ctx).inflate(R.layout.item_todo, parent, false);
            v.setTag(new Holder(v));
        }
        Holder h = (Holder) v.getTag();
        Todo t = items.get(position);

        h.title.setText(t.title);
        h.time.setText(TodoStore.describeTime(t.remindAt));

        // Both branches set every styled property (strike-through flag, colors, check icon,
        // alpha), because a recycled row may still carry the other state.
        if (t.done) {
            h.title.setPaintFlags(h.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            h.title.setTextColor(0xFF5F667C);
            h.time.setTextColor(0xFF454B58);
            h.check.setImageResource(R.drawable.ic_check_on);
            v.setAlpha(0.6f);
        } else {
            h.title.setPaintFlags(h.title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            h.title.setTextColor(0xFFF5F5F7);
            // 过期的提醒标红，一眼能看出漏了什么
            boolean overdue = t.hasReminder() && t.remindAt < System.currentTimeMillis();
            h.time.setTextColor(overdue ? 0xFFD98E8E : 0xFF7C8499);
            h.check.setImageResource(R.drawable.ic_check_off);
            v.setAlpha(1f);
        }

        // 勾选区单独响应点击，其余区域点击编辑、长按删除
        h.check.setOnClickListener(x -> listener.onToggle(t));
        v.setOnClickListener(x -> listener.onEdit(t));
        v.setOnLongClickListener(x -> {
            listener.onDelete(t);
            return true;
        });
        return v;
    }

    /**
     * Holds a row's three child views so each bind skips the findViewById lookups.
     */
    private static final class Holder {
        final TextView title;
        final TextView time;
        final ImageView check;

        Holder(View v) {
            title = v.findViewById(R.id.tvTitle);
            time = v.findViewById(R.id.tvTime);
            check = v.findViewById(R.id.ivCheck);
        }
    }
}
