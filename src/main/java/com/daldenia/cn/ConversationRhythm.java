/*
 * Builds a short Chinese hint for reply generation from the chat history and the current time. It
 * first collects the latest run of outgoing messages and classifies it as going to sleep, napping
 * or stepping away, with that order of priority. Independently of that, it checks whether the text
 * mentions a timed plan. Alarm-related lines appear only when hasAlarm is set, and any exception
 * yields an empty string. The wake estimate is the median, over recent days, of each day's
 * earliest outgoing message in a morning window; it is projected onto the next suitable clock
 * time.
 */
package com.daldenia.cn;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class ConversationRhythm {
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so the entry at index 0 is Sunday.
     */
    private static final String[] WEEKDAYS = {
            "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"
    };

    private static final Pattern SLEEP = Pattern.compile(
            "晚安|好梦|睡了|睡啦|去睡|先睡|要睡|准备睡|该睡|睡觉|困了|好困|困死|good ?night|nighty|\\bgn\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern NOT_SLEEP = Pattern.compile(
            "睡不着|不想睡|不睡|没睡|别睡|睡了吗|睡了没|睡没睡|你睡|睡醒|醒了|午睡|睡午觉|午休|小睡|补觉|补个觉");
    private static final Pattern NAP = Pattern.compile(
            "午睡|睡午觉|午休|小睡|眯一会|眯会|打个盹|补个觉|补觉");
    private static final Pattern AWAY = Pattern.compile(
            "(去|要去|先去|得去|准备去|该去)(洗澡|洗漱|吃饭|做饭|买饭|上班|上课|开会|加班|健身|跑步|运动|打球|买菜|逛街|接孩子|遛狗|医院|看病|考试|面试|写作业|学习|工作|忙)" +
                    "|洗澡去|吃饭去|上班去|上课去|开会去|上班了|上课了|开会了|出门了|出发了|在路上|先忙|去忙|忙去了|有事先走|晚点聊|晚点再聊|回头聊|回头再聊" +
                    "|等会聊|等会儿聊|待会聊|待会儿聊|一会聊|一会儿聊|先不聊|先下了|下线了|先撤");
    private static final Pattern PLAN_TIME = Pattern.compile(
            "明天|明早|明晚|后天|今晚|下午|晚上|周[一二三四五六日天末]|星期[一二三四五六日天]|礼拜[一二三四五六日天]|下周|下星期|下个月|月底|\\d{1,2}\\s*[点:：]|几点");
    private static final Pattern PLAN_EVENT = Pattern.compile(
            "考试|考研|面试|笔试|开会|会议|汇报|答辩|体检|手术|复查|看病|挂号|出差|航班|飞机|高铁|火车|约会|见面|聚会|比赛|演出|演唱会|截止|deadline|ddl|报到|入职|搬家|旅行|出发",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern GOODNIGHT_REPLY = Pattern.compile(
            "晚安|好梦|早点睡|早点休息|快睡|去睡吧|睡吧|明天见|good ?night",
            Pattern.CASE_INSENSITIVE);

    /**
     * Two outgoing messages more than 30 minutes apart belong to different rounds, so
     * latestUserText stops there.
     */
    private static final long SAME_ROUND_MS = 30L * 60L * 1000L;
    /**
     * An incoming goodnight older than 90 minutes no longer counts as a recent reply.
     */
    private static final long RECENT_GOODNIGHT_MS = 90L * 60L * 1000L;
    /**
     * A suggested wake time must be more than one hour ahead, otherwise it moves to the next day.
     */
    private static final long WAKE_MIN_AHEAD_MS = 60L * 60L * 1000L;
    private static final int WAKE_HISTORY_DAYS = 21;
    private static final int WAKE_MIN_DAYS = 3;
    /**
     * Defaults and window are minutes of the day: 480 is 08:00, and the window covers 04:00
     * inclusive up to 13:00 exclusive.
     */
    private static final int DEFAULT_WAKE_MINUTE = 8 * 60;
    private static final int WAKE_WINDOW_START = 4 * 60;
    private static final int WAKE_WINDOW_END = 13 * 60;

    private ConversationRhythm() {
    }

    /**
     * Returns an empty string when neither capability is available. Sleep, nap and away are
     * mutually exclusive, and the plan line can be added after any of them.
     */
    static String forReply(Context context, String worldBookId, List<ChatStore.Message> historyWithoutText,
                           boolean hasAlarm, boolean canReplyMessage) {
        if (!hasAlarm && !canReplyMessage) return "";
        try {
            long now = System.currentTimeMillis();
            StringBuilder brief = new StringBuilder();
            brief.append("现在：").append(formatWithWeekday(now)).append('\n');

            String text = latestUserText(historyWithoutText);
            // A sleep phrase only counts when no negating or daytime-sleep phrase also appears;
            // for example, text that also asks whether the other side slept is not treated as
            // sleep.
            boolean sleep = SLEEP.matcher(text).find() && !NOT_SLEEP.matcher(text).find();
            boolean nap = !sleep && NAP.matcher(text).find();
            boolean away = !sleep && !nap && AWAY.matcher(text).find();
            // Needs both a time expression and an event word, and is only checked when an alarm
            // can be set.
            boolean plan = hasAlarm && PLAN_TIME.matcher(text).find() && PLAN_EVENT.matcher(text).find();

            if (sleep) {
                brief.append("节奏：他在道晚安 / 准备睡了。");
                // The option to skip replying is only offered when canReplyMessage is true, and
                // the stronger wording only when a recent incoming goodnight exists.
                if (canReplyMessage && repliedGoodnight(historyWithoutText, now)) {
                    brief.append("你刚才已经跟他道过晚安，这条是在收尾，"
                            + "可以不回（text 留空、不发表情包），别再把他聊醒。");
                } else if (canReplyMessage) {
                    brief.append("回一句简短温柔的晚安就好，别再抛新话题；"
                            + "如果你们已经互道过晚安，也可以不回。");
                } else {
                    brief.append("回一句简短温柔的晚安就好，别再抛新话题。");
                }
                brief.append('\n');
                if (hasAlarm) {
                    brief.append("早安：").append(wakeAnchor(historyWithoutText, now))
                            .append("想在他醒来时道早安、接着聊，就设唤醒器。\n");
                }
            } else if (nap) {
                brief.append("节奏：他要午睡 / 小憩一会儿，简短回一句就好。\n");
                if (hasAlarm) {
                    brief.append("唤醒器：可以设在他大概睡醒的时候（多为 30～90 分钟后），问问睡得怎么样。\n");
                }
            } else if (away) {
                brief.append("节奏：他说要去忙 / 离开一会儿，简短回应就好，不用追问。\n");
                if (hasAlarm) {
                    brief.append("唤醒器：估计他什么时候忙完（洗澡约 30～40 分钟、吃饭约 30～60 分钟，上课、开会按他说的时间），设在那时问问。\n");
                }
            }
            if (plan) {
                brief.append("安排：他提到了之后的安排。值得的话设唤醒器，"
                        + "在那之前给他打气，或在之后问问结果（按“现在”推算具体时刻）。\n");
            }
            if (hasAlarm) {
                String cancelled = ProactiveScheduler.cancelledHint(context, worldBookId);
                if (!cancelled.isEmpty()) brief.append(cancelled).append('\n');
            }
            // trim drops the trailing newline left by the last appended line.
            return brief.toString().trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    static String forWakeupEvent(List<ChatStore.Message> history, boolean hasAlarm) {
        if (!hasAlarm) return "";
        try {
            int minute = usualWakeMinute(history, System.currentTimeMillis());
            // A negative value means fewer than three qualifying days, so no routine line is
            // produced.
            if (minute < 0) return "";
            return "作息：他最近通常 " + clock(minute) + " 左右开始给你发消息。";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Walks backward from the newest message and stops at the first incoming one, skipping other
     * directions. The newest outgoing message sets roundStart. An older outgoing message ends the
     * round when it has a tool trace or is more than 30 minutes older. For example, outgoing
     * messages at 10:00 and 10:40 yield only the 10:40 text. Voice messages use their transcript
     * and non-text types contribute nothing. Inserting at index 0 restores chronological order.
     */
    static String latestUserText(List<ChatStore.Message> history) {
        List<String> parts = new ArrayList<>();
        long roundStart = -1;
        for (int i = history.size() - 1; i >= 0; i--) {
            ChatStore.Message message = history.get(i);
            if ("incoming".equals(message.direction)) break;
            if (!"outgoing".equals(message.direction)) continue;
            if (roundStart < 0) {
                roundStart = message.timestamp;
            } else if (!message.toolTrace.isEmpty()
                    || roundStart - message.timestamp > SAME_ROUND_MS) {
                break;
            }
            String value = message.isVoice() ? message.transcript
                    : "text".equals(message.type) ? message.content : "";
            if (value != null && !value.trim().isEmpty()) parts.add(0, value.trim());
        }
        return TextUtils.join("\n", parts);
    }

    /**
     * Skips the trailing outgoing messages, then scans the incoming block just before them. It
     * returns true if a text message in that block matches a goodnight phrase. Reaching an older
     * outgoing message, or an incoming message older than 90 minutes, returns false.
     */
    static boolean repliedGoodnight(List<ChatStore.Message> history, long now) {
        boolean hadIncoming = false;
        for (int i = history.size() - 1; i >= 0; i--) {
            ChatStore.Message message = history.get(i);
            if (!"incoming".equals(message.direction)) {
                if (hadIncoming && "outgoing".equals(message.direction)) return false;
                continue;
            }
            if (now - message.timestamp > RECENT_GOODNIGHT_MS) return false;
            if ("text".equals(message.type)
                    && GOODNIGHT_REPLY.matcher(message.content).find()) return true;
            hadIncoming = true;
        }
        return false;
    }

    static String wakeAnchor(List<ChatStore.Message> history, long now) {
        int minute = usualWakeMinute(history, now);
        // Falls back to 08:00 when no routine is known. Example: at 23:00 with a usual minute of
        // 450, the suggestion is 07:30 next day, 510 minutes away.
        long suggested = nextOccurrence(now, minute < 0 ? DEFAULT_WAKE_MINUTE : minute);
        String when = ProactiveScheduler.formatTime(suggested)
                + "，距现在 " + Math.round((suggested - now) / 60000.0) + " 分钟";
        if (minute < 0) {
            return "你还不清楚他几点起床，可以按常理估一个（比如 " + when + "）。";
        }
        return "他最近通常 " + clock(minute) + " 左右开始给你发消息（下一次是 " + when + "）。";
    }

    /**
     * Keeps the earliest in-window outgoing minute per calendar day from the last 21 days,
     * ignoring future timestamps. Days are keyed by year*1000+dayOfYear, which is unique because
     * dayOfYear is at most 366.
     */
    static int usualWakeMinute(List<ChatStore.Message> history, long now) {
        Map<Integer, Integer> firstByDay = new HashMap<>();
        Calendar calendar = Calendar.getInstance();
        long oldest = now - (long) WAKE_HISTORY_DAYS * 24L * 60L * 60L * 1000L;
        for (ChatStore.Message message : history) {
            if (!"outgoing".equals(message.direction)) continue;
            if (message.timestamp < oldest || message.timestamp > now) continue;
            calendar.setTimeInMillis(message.timestamp);
            int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60
                    + calendar.get(Calendar.MINUTE);
            if (minute < WAKE_WINDOW_START || minute >= WAKE_WINDOW_END) continue;
            int day = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
            Integer first = firstByDay.get(day);
            if (first == null || minute < first) firstByDay.put(day, minute);
        }
        if (firstByDay.size() < WAKE_MIN_DAYS) return -1;
        List<Integer> values = new ArrayList<>(firstByDay.values());
        Collections.sort(values);
        // For an even count this picks the upper middle: sorted values [420, 450, 480, 540] give
        // index 2, which is 480.
        return values.get(values.size() / 2);
    }

    static long nextOccurrence(long now, int minuteOfDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        calendar.set(Calendar.MINUTE, minuteOfDay % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Example: at 07:20 a target of 08:00 is only 40 minutes ahead, so it becomes 08:00
        // tomorrow.
        if (calendar.getTimeInMillis() <= now + WAKE_MIN_AHEAD_MS) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return calendar.getTimeInMillis();
    }

    private static String clock(int minuteOfDay) {
        // Locale.US keeps ASCII digits whatever the device locale.
        return String.format(Locale.US, "%02d:%02d", minuteOfDay / 60, minuteOfDay % 60);
    }

    private static String formatWithWeekday(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return ProactiveScheduler.formatTime(timestamp) + " " + WEEKDAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }
}
