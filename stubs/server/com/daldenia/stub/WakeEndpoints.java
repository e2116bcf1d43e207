// Stands in for the backend's wake-up and reply-inbox endpoints (wake.php, reply_inbox.php): uploaded wake-ups are answered from their own chat snapshot when due, and replies the phone never received wait in the inbox.
package com.daldenia.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * wake.php keeps one task per character. Its {@code status}: {@code pending} (uploaded, waiting
 * for its time), {@code ready} (the server answered it; waiting for a pull), {@code fetched} /
 * {@code discarded} (acknowledged), {@code cancelled}, {@code replaced} (a newer upload for the
 * character). A cancel answers {@code taken:true} when it took a pending task back before the
 * server ran it, so the phone may run it itself; otherwise {@code taken:false} with the task's
 * status ({@code ready} means the server already has the reply and the phone must pull it), so no
 * wake-up is answered twice. Tests move time on with {@link #makeDue}.
 *
 * <p>reply_inbox.php holds replies the phone never got: while {@link #loseReplies} is on, a chat
 * round is answered but its reply is filed here (with {@code orphan.client_request_id}) and the
 * phone gets a 504.
 */
public final class WakeEndpoints {
    static final long LEAD_MS = 60_000L;

    private final Backend backend;
    private final AtomicLong inboxIds = new AtomicLong(100);
    private volatile boolean losing;

    WakeEndpoints(Backend backend) {
        this.backend = backend;
        backend.register("wake.php", this::wake);
        backend.register("reply_inbox.php", this::inbox);
    }

    // ───── test hooks ─────

    /** Every pending wake-up of the account falls due now (time passed while the app was away). */
    public int makeDue(int userId) {
        State state = state(userId);
        int count = 0;
        synchronized (state) {
            for (JSONObject task : state.tasks.values()) {
                if (!"pending".equals(task.optString("status"))) continue;
                put(task, "due_at", System.currentTimeMillis());
                count++;
            }
        }
        return count;
    }

    /** A copy of the task, or null. */
    public JSONObject task(int userId, String taskId) {
        State state = state(userId);
        synchronized (state) {
            JSONObject task = state.tasks.get(taskId);
            return task == null ? null : Json.copy(task);
        }
    }

    /** While on, chat rounds are answered but their replies only reach the reply inbox. */
    public void loseReplies(boolean lose) {
        losing = lose;
    }

    /** Replies still waiting in the account's inbox. */
    public List<JSONObject> inboxItems(int userId) {
        State state = state(userId);
        synchronized (state) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject item : state.inbox) out.add(Json.copy(item));
            return out;
        }
    }

    /** Called by chat_completions.php with the answered round: files it and fails the call while replies are lost. */
    void delivering(Accounts.Account account, JSONObject body, JSONObject data) {
        if (!losing || account == null) return;
        String requestId = body.optString("client_request_id");
        State state = state(account.id);
        synchronized (state) {
            boolean filed = false;
            for (JSONObject item : state.inbox) {
                JSONObject orphan = item.optJSONObject("data").optJSONObject("orphan");
                if (!requestId.isEmpty() && requestId.equals(orphan.optString("client_request_id"))) filed = true;
            }
            if (!filed) {
                long now = System.currentTimeMillis();
                JSONObject kept = Json.copy(data);
                put(kept, "orphan", Json.obj("client_request_id", requestId, "ran_at", now));
                state.inbox.add(Json.obj("id", inboxIds.incrementAndGet(),
                        "character_id", body.optString("character_id"), "created_at", now, "data", kept));
            }
        }
        throw new ApiError(504, "gateway_timeout", "等待回复超时");
    }

    // ───── wake.php ─────

    private JSONObject wake(Call call) throws Exception {
        Accounts.Account account = call.requireAccount();
        State state = state(account.id);
        String action = call.text("action");
        synchronized (state) {
            switch (action) {
                case "upload":
                    return Json.ok(upload(state, call));
                case "cancel":
                    return Json.ok(cancel(state, call));
                case "pull":
                    return Json.ok(pull(account, state));
                case "ack": {
                    JSONObject task = state.tasks.get(call.required("task_id", "缺少任务"));
                    if (task == null) throw new ApiError(404, "task_not_found", "没有这个唤醒任务");
                    String result = "discarded".equals(call.text("result")) ? "discarded" : "fetched";
                    put(task, "status", result);
                    put(task, "ack_reason", call.text("reason"));
                    return Json.ok(Json.obj("task_id", task.optString("task_id"), "status", result));
                }
                default:
                    throw ApiError.invalid("未知操作：" + action);
            }
        }
    }

    private JSONObject upload(State state, Call call) {
        String characterId = call.required("character_id", "缺少角色");
        String taskId = call.required("task_id", "缺少任务");
        JSONObject snapshot = call.body.optJSONObject("snapshot");
        if (snapshot == null || snapshot.optJSONObject("request") == null) throw ApiError.invalid("缺少聊天快照");
        long dueAt = call.body.optLong("due_at");
        if (dueAt <= 0) throw ApiError.invalid("缺少到点时间");
        for (JSONObject other : state.tasks.values()) {
            if (characterId.equals(other.optString("character_id")) && !taskId.equals(other.optString("task_id"))
                    && "pending".equals(other.optString("status"))) {
                put(other, "status", "replaced");
            }
        }
        JSONObject task = Json.obj("task_id", taskId, "character_id", characterId, "due_at", dueAt,
                "set_at", call.body.optLong("set_at"), "note", call.raw("note"), "snapshot", snapshot,
                "device_id", call.text("device_id"), "status", "pending");
        state.tasks.put(taskId, task);
        return Json.obj("task_id", taskId, "status", "pending", "due_at", dueAt);
    }

    private static JSONObject cancel(State state, Call call) {
        String characterId = call.required("character_id", "缺少角色");
        String taskId = call.text("task_id");
        JSONObject task = null;
        if (!taskId.isEmpty()) {
            task = state.tasks.get(taskId);
        } else {
            for (JSONObject candidate : state.tasks.values()) {
                if (characterId.equals(candidate.optString("character_id"))
                        && "pending".equals(candidate.optString("status"))) task = candidate;
            }
        }
        if (task == null || !characterId.equals(task.optString("character_id"))) {
            return Json.obj("taken", false, "status", "none");
        }
        String status = task.optString("status");
        if (!"pending".equals(status)) return Json.obj("taken", false, "status", status);
        put(task, "status", "cancelled");
        put(task, "cancel_reason", call.text("reason"));
        return Json.obj("taken", true, "status", "cancelled", "task_id", task.optString("task_id"));
    }

    private JSONObject pull(Accounts.Account account, State state) throws Exception {
        long now = System.currentTimeMillis();
        JSONArray pending = new JSONArray();
        JSONArray items = new JSONArray();
        for (JSONObject task : state.tasks.values()) {
            String status = task.optString("status");
            if ("pending".equals(status) && task.optLong("due_at") <= now) {
                put(task, "data", answer(account, task));
                put(task, "generated_at", now);
                put(task, "status", "ready");
                status = "ready";
            }
            if ("pending".equals(status)) {
                pending.put(Json.obj("task_id", task.optString("task_id"),
                        "character_id", task.optString("character_id"), "due_at", task.optLong("due_at")));
            } else if ("ready".equals(status)) {
                items.put(Json.obj("task_id", task.optString("task_id"),
                        "character_id", task.optString("character_id"), "set_at", task.optLong("set_at"),
                        "generated_at", task.optLong("generated_at"), "data", Json.copy(task.optJSONObject("data"))));
            }
        }
        return Json.obj("server_now", now, "lead_ms", LEAD_MS, "pending", pending, "items", items);
    }

    /** The wake-up round the server runs from the uploaded snapshot, as the phone would have. */
    private JSONObject answer(Accounts.Account account, JSONObject task) throws Exception {
        JSONObject request = Json.copy(task.optJSONObject("snapshot").optJSONObject("request"));
        JSONObject event = request.optJSONObject("event");
        if (event == null) event = Json.obj("type", "wakeup");
        String note = task.optString("note");
        event.put("note", note).put("task_id", task.optString("task_id"))
                .put("text", "唤醒器到点" + (note.isEmpty() ? "" : "：" + note));
        request.put("event", event);
        return backend.chat.answer(account, request);
    }

    // ───── reply_inbox.php ─────

    private JSONObject inbox(Call call) {
        Accounts.Account account = call.requireAccount();
        State state = state(account.id);
        String action = call.text("action");
        synchronized (state) {
            if ("pull".equals(action)) {
                int limit = Math.max(1, Math.min(100, call.body.optInt("limit", 50)));
                JSONArray items = new JSONArray();
                for (int i = 0; i < state.inbox.size() && i < limit; i++) items.put(Json.copy(state.inbox.get(i)));
                return Json.ok(Json.obj("now", System.currentTimeMillis(), "items", items));
            }
            if ("ack".equals(action)) {
                JSONArray ids = call.body.optJSONArray("ids");
                List<Long> acked = new ArrayList<>();
                for (int i = 0; ids != null && i < ids.length(); i++) acked.add(ids.optLong(i));
                int before = state.inbox.size();
                state.inbox.removeIf(item -> acked.contains(item.optLong("id")));
                return Json.ok(Json.obj("acked", before - state.inbox.size()));
            }
            throw ApiError.invalid("未知操作：" + action);
        }
    }

    // ───── state ─────

    private static final class State {
        final Map<String, JSONObject> tasks = new LinkedHashMap<>();
        final List<JSONObject> inbox = new ArrayList<>();
    }

    private State state(int userId) {
        Accounts.Account account = backend.accounts.byId(userId);
        if (account == null) throw new IllegalArgumentException("no account " + userId);
        return (State) account.state.computeIfAbsent("wake", k -> new State());
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }
}
