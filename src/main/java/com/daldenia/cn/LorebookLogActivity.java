/*
 * Renders the trigger log as a page: each refresh rebuilds the page skeleton through page(), hides
 * the footer, reads the stored log records and lists them under day headings. A clear action asks
 * for confirmation, clears the store and refreshes again. Each record becomes a card with its
 * time, an optional character name, title and detail, and either the tokens it injected or a
 * not-injected marker.
 */
package com.daldenia.cn;

import android.view.View;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

/** 触发记录：每条带角色名 + 触发内容摘要，可一键清空。 */
public final class LorebookLogActivity extends LorebookPage {

    /**
     * Rebuilding on every resume makes the list pick up records that were appended while the page
     * was in the background.
     */
    @Override protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override void refresh() {
        page("触发记录",
                LorebookUi.link(this, "清空", () -> UiKit.confirmAction(this, "清空触发记录？",
                        "清空后无法恢复。", "清空", true, () -> {
                            // The list is rebuilt only when LorebookUi.write returns true, so
                            // after a failed clear the old list stays on screen.
                            if (LorebookUi.write(this, () -> LorebookStore.clearLog(this))) refresh();
                        })));
        footer.setVisibility(View.GONE);

        JSONArray records = LorebookStore.readLog(this);
        if (records.length() == 0) {
            LorebookUi.add(body, LorebookUi.text(this, "暂无记录", 13,
                    LorebookUi.MUTED, false), 0);
            return;
        }
        LorebookUi.add(body, LorebookUi.text(this,
                "最近 " + records.length() + " 条（最多保留 500 条）",
                12, LorebookUi.MUTED, false), 6);

        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
        // Holds the last day heading added. Because records are walked in stored order, a heading
        // appears each time the formatted day changes, so two records on the same date share one
        // heading. Starting empty gives the first record a heading.
        String lastDay = "";
        for (int i = 0; i < records.length(); i++) {
            // Entries that are not JSON objects are skipped, so one bad entry does not stop the
            // rest of the list.
            if (records.optJSONObject(i) == null) continue;
            LorebookEngine.LogRecord record = LorebookEngine.LogRecord.fromJson(
                    records.optJSONObject(i));
            Date date = new Date(record.time);
            String day = dayFormat.format(date);
            if (!day.equals(lastDay)) {
                LorebookUi.add(body, LorebookUi.text(this, day, 12,
                        LorebookUi.MUTED, true), 10);
                lastDay = day;
            }

            LinearLayout card = LorebookUi.card(this);
            LinearLayout head = LorebookUi.row(this);
            LinearLayout left = LorebookUi.column(this);
            // Records that were not injected get a muted title, matching their muted "未注入" badge.
            int titleColor = record.injected ? LorebookUi.INK : LorebookUi.MUTED;
            head.addView(LorebookUi.text(this, timeFormat.format(date) + "  ", 12,
                    LorebookUi.MUTED, false));
            String who = record.characterName == null || record.characterName.isEmpty()
                    ? "" : record.characterName + " · ";
            LorebookUi.add(left, LorebookUi.text(this, who + record.titleText(), 13,
                    titleColor, false), 3);
            LorebookUi.add(left, LorebookUi.text(this, record.detailText(), 12,
                    LorebookUi.MUTED, false), 0);
            LorebookUi.weight(head, left);
            head.addView(LorebookUi.text(this, record.injected
                            ? "+" + record.tokens + " token" : "未注入", 12,
                    record.injected ? LorebookUi.GREEN : LorebookUi.MUTED, true));
            card.addView(head);
            LorebookUi.add(body, card, 10);
        }
    }

}
