/*
 * Builds a graph of one character's stored memory across six layers and computes 2D positions for
 * drawing it. load creates a center and one hub per layer, and the layer loaders hang groups and
 * leaves under the hubs with tree edges. Cross edges (coverage, notes-by-day, mentions, indexing,
 * recall) are added afterwards. The call order matters because later steps look up day, message,
 * section, note and upload nodes that earlier steps registered in shared maps. layout then reuses
 * positions from a previous graph by id, rings the hubs around the center, fans children out from
 * their parents and runs a force relaxation. View helpers read the adjacency map to list a node's
 * edges and neighbours and to measure the box around visible layers.
 */
package com.daldenia.cn;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 记忆蛛网：把六层记忆（聊天、笔记本、压缩索引、Wiki、向量库、检索）铺到一张画布上。
 *
 * <p>结构：中心 → 层根 → 分组（天/类别/文件夹）→ 叶子原文。
 *
 * <p>在树边之上再织一层关联线：压缩段覆盖的天、笔记所在的天、实体提及、入库、检索召回。
 */
final class MemoryGraph {

    /**
     * Layer values index shown, totals, hubs and the visible array passed to isVisible;
     * LAYER_CENTER is negative so isVisible always shows the center.
     */
    static final int LAYER_CENTER = -1;
    static final int LAYER_CHAT = 0;
    static final int LAYER_NOTEBOOK = 1;
    static final int LAYER_INDEX = 2;
    static final int LAYER_WIKI = 3;
    static final int LAYER_VECTOR = 4;
    static final int LAYER_RECALL = 5;
    static final int LAYERS = 6;

    // ── 边分类 ────────────────────────────────────────────────
    static final int REL_TREE = 0;
    /**
     * Any type other than REL_TREE counts as a cross edge in Edge.cross, and relations orders
     * cross edges by this numeric value.
     */
    static final int REL_COVERS = 1;
    static final int REL_NOTED = 2;
    static final int REL_MENTION = 3;
    static final int REL_INDEXED = 4;
    static final int REL_RECALL = 5;
    static final int RELATIONS = 6;

    // ── 节点种类 ──────────────────────────────────────────────
    static final int KIND_CENTER = 0;
    static final int KIND_HUB = 1;
    static final int KIND_GROUP = 2;
    static final int KIND_DAY = 3;
    /**
     * isLeaf treats every kind from KIND_MESSAGE upward as a leaf, so kinds 0 to 3 are the
     * structural ones and new leaf kinds must be numbered after this one.
     */
    static final int KIND_MESSAGE = 4;
    static final int KIND_NOTE = 5;
    static final int KIND_SECTION = 6;
    static final int KIND_WIKI = 7;
    static final int KIND_UPLOAD = 8;
    static final int KIND_VECTOR_STATS = 9;
    static final int KIND_RECALL = 10;

    /**
     * The constructor substitutes this when limit is zero or negative, so the per-layer caps never
     * bind.
     */
    static final int UNLIMITED = Integer.MAX_VALUE;

    /** 每个天节点正文里最多拼接的消息行数。 */
    private static final int DAY_TEXT_LINES = 300;
    /**
     * linkCoverage walks day nodes in descending key order, so a section spanning more days than
     * this links only the days with the highest keys.
     */
    private static final int MAX_COVERS_PER_SECTION = 14;
    /**
     * Caps mention edges leaving a single text leaf; targets are tried longest title first, so
     * long names claim these slots first.
     */
    private static final int MAX_MENTIONS_PER_NODE = 4;
    /** 每个 Wiki 页面最多接收的提及边数。 */
    private static final int MAX_MENTIONS_PER_PAGE = 40;
    /**
     * Combined with limit through Math.min when fetching recall logs, so at most 60 recall nodes
     * exist even with no limit.
     */
    private static final int MAX_RECALL_LOGS = 60;
    /**
     * Side length of the spatial hash cells in relax; repulsion is only computed between nodes in
     * the 3×3 block of cells around a node, so nodes more than two cells apart on either axis
     * never push each other.
     */
    private static final float CELL = 46f;

    /**
     * One vertex. id is the key in byId and the key layout uses to carry positions over from an
     * older graph, so ids must stay stable across reloads for nodes to keep their place.
     */
    static final class Node {
        final String id;
        final int kind;
        final int layer;
        String title = "";
        String text = "";
        String meta = "";
        int count;
        long time;
        boolean locked;
        /**
         * Starts true; loadSections and loadVector clear it, notes copy notebookReadOnly, and wiki
         * pages are read-only only for the persona page.
         */
        boolean readOnly = true;
        boolean indexed;
        /**
         * Id of the message, note or single unbatched upload in its own store; empty for other
         * kinds.
         */
        String refId = "";
        int sectionIndex = -1;
        String wikiPath = "";
        String uploadBatch = "";
        /**
         * For day nodes the day key; section nodes briefly hold "fromTime-toTime" here until
         * linkCoverage reads it.
         */
        String dayKey = "";

        /**
         * Tree parent, set by leaf, group and the hub loop; layout builds its child lists from it,
         * and the center is the only node left without one.
         */
        Node parent;
        float x;
        float y;
        float vx;
        float vy;
        /**
         * Set once a position is assigned; layout skips placed nodes so positions copied from the
         * old graph are not overwritten.
         */
        boolean placed;
        int index;

        Node(String id, int kind, int layer) {
            this.id = id;
            this.kind = kind;
            this.layer = layer;
        }

        boolean isLeaf() {
            // True for MESSAGE, NOTE, SECTION, WIKI, UPLOAD, VECTOR_STATS and RECALL.
            return kind >= KIND_MESSAGE;
        }

        float radius() {
            // Drawing size, also used by relax for the overlap distance and by bounds for padding.
            switch (kind) {
                case KIND_CENTER:
                    return 12f;
                case KIND_HUB:
                    return 15f;
                case KIND_GROUP:
                    return 9f;
                case KIND_DAY:
                    return 6.5f;
                case KIND_MESSAGE:
                    return 3.6f;
                case KIND_VECTOR_STATS:
                case KIND_RECALL:
                    return 6f;
                default:
                    return 5f;
            }
        }
    }

    /**
     * Undirected; one instance is stored in edges and in both endpoints' adjacency lists.
     */
    static final class Edge {
        final Node a;
        final Node b;
        final int type;

        Edge(Node a, Node b, int type) {
            this.a = a;
            this.b = b;
            this.type = type;
        }

        boolean cross() {
            return type != REL_TREE;
        }

        Node other(Node n) {
            // Returns a for any node that is not a, so callers must pass one of the two endpoints.
            return n == a ? b : a;
        }
    }

    /** 显示文案，默认中文，调用处可替换。 */
    static final class Labels {
        /**
         * Format strings below are applied with String.format in the default locale;
         * vectorStatsMeta takes two integers (indexed, pending), the others take one.
         */
        String character = "TA";
        String me = "我";
        /**
         * Positions match folderIds in loadWiki: user, people, events, us, timeline.
         */
        String[] wikiFolders = {"关于你", "人物", "事件", "我们", "时间线"};
        String wikiCore = "核心档案";
        String wikiFollow = "待跟进话题";
        String uploadsGroup = "上传的记忆";
        String vectorStats = "向量库";
        String vectorStatsMeta = "已入库 %1$d 条 · 待入库 %2$d 条";
        String chunks = "%1$d 段";
        String countFormat = "%1$d 条";
        String dayMeta = "%1$d 条消息";
        String dayCompressed = "已压缩 %1$d 条";
        String recallMeta = "找到 %1$d 处";
        String image = "[图片]";
        String voice = "[语音]";

        String count(int n) {
            return String.format(Locale.getDefault(), countFormat, n);
        }
    }

    /**
     * Insertion order is the order loaders ran: center, hubs, chat, notes, sections, wiki, vector,
     * recalls; index, layout passes and linkMentions all follow it.
     */
    final List<Node> nodes = new ArrayList<>();
    final List<Edge> edges = new ArrayList<>();
    /**
     * A repeated id replaces the map entry while both nodes stay in nodes.
     */
    final Map<String, Node> byId = new HashMap<>();
    /**
     * Only nodes with at least one edge have an entry; readers treat a missing entry as no edges.
     */
    final Map<Node, List<Edge>> adjacency = new HashMap<>();

    /** 各层实际画上画布的条数。 */
    final int[] shown = new int[LAYERS];
    /**
     * Full size of each layer before limit caps, shown as the hub's count and meta; for the vector
     * layer it is the indexed count from the store.
     */
    final int[] totals = new int[LAYERS];
    final Node[] hubs = new Node[LAYERS];
    Node center;

    /** 动态思考开启时笔记本只读。 */
    boolean notebookReadOnly;

    /**
     * Day key to day node, filled lazily by dayNode, so only days with at least one shown message
     * get a node.
     */
    private final Map<String, Node> days = new HashMap<>();
    /**
     * Per-day summaries from MemorySpans.refresh, or built from messagesByDay when that throws.
     */
    private final List<MemorySpans.Day> allDays = new ArrayList<>();
    /**
     * Visible messages grouped by day key, each list kept in input order.
     */
    private final Map<String, List<ChatStore.Message>> messagesByDay = new HashMap<>();
    /**
     * Message id to leaf, only for messages that made it under the limit; loadRecalls falls back
     * to the day node for the rest.
     */
    private final Map<String, Node> messageNodes = new HashMap<>();
    private final List<Node> sectionNodes = new ArrayList<>();
    /**
     * Every upload row id maps to its batch node, so recall docs can hit a batch by any of its row
     * ids.
     */
    private final Map<String, Node> uploadNodes = new HashMap<>();
    private String characterName = "";
    private Labels labels;
    final int limit;

    private MemoryGraph(int limit) {
        // Example: limit 0 or -5 becomes UNLIMITED; limit 200 stays 200.
        this.limit = limit <= 0 ? UNLIMITED : limit;
    }

    /**
     * hubTitles needs at least LAYERS entries and labels must be non-null. The returned graph has
     * no positions yet; layout must run before drawing.
     */
    static MemoryGraph load(Context context, String characterId, String userName,
                            String[] hubTitles, Labels labels, int limit) {
        MemoryGraph g = new MemoryGraph(limit);
        Node center = g.add(new Node("center", KIND_CENTER, LAYER_CENTER));
        center.title = "";
        g.center = center;

        for (int layer = 0; layer < LAYERS; layer++) {
            Node hub = g.add(new Node("hub:" + layer, KIND_HUB, layer));
            hub.title = hubTitles[layer];
            hub.parent = center;
            g.hubs[layer] = hub;
            g.link(center, hub, REL_TREE);
        }

        // Set before loadNotes, which copies it into every note node.
        g.notebookReadOnly = DynamicThinking.active(context);
        // Incoming messages are attributed to this label text; outgoing ones to labels.me.
        String name = labels.character;
        ContextCompactor.Summary summary = ContextCompactor.current(context, characterId);
        List<ChatStore.Message> allMessages = ChatStore.getMessages(context, characterId);
        // Ids of store items flagged indexed; used to mark message, note and upload nodes.
        Set<String> indexed = new HashSet<>();
        for (MemoryStore.Item item : MemoryStore.items(context, characterId, null)) {
            if (item.indexed) indexed.add(item.id);
        }

        // loadChat runs first because it sets labels and characterName, which snippet and dayNode
        // read, and fills days, which loadNotes, loadVector and linkCoverage need.
        g.loadChat(context, characterId, allMessages, summary, indexed, name, labels);
        g.loadNotes(context, characterId, indexed, labels);
        g.loadSections(summary, labels);
        g.loadWiki(context, characterId, labels);
        g.loadVector(context, characterId, indexed, labels);
        // Needs both sectionNodes from loadSections and days from loadChat.
        g.linkCoverage();
        // Needs wiki nodes and the text leaves (messages, notes, sections, uploads) to exist
        // already.
        g.linkMentions();
        // Last because its edges target message, day, note, upload and section nodes from every
        // earlier step.
        g.loadRecalls(context, characterId, allMessages, labels);

        // Hub counts use totals, so they can exceed the number of leaves actually drawn.
        for (int layer = 0; layer < LAYERS; layer++) {
            Node hub = g.hubs[layer];
            hub.count = g.totals[layer];
            hub.meta = labels.count(g.totals[layer]);
        }
        // index is the node's position in nodes. relax compares it to push apart nodes that
        // sit on the same point.
        for (int i = 0; i < g.nodes.size(); i++) g.nodes.get(i).index = i;
        return g;
    }


    /**
     * Does not check for an existing id.
     */
    private Node add(Node node) {
        nodes.add(node);
        byId.put(node.id, node);
        return node;
    }

    private void link(Node a, Node b, int type) {
        // Null endpoints and self-loops are dropped silently. No check for an existing edge is
        // made; callers that must avoid duplicates test linked first.
        if (a == null || b == null || a == b) return;
        Edge edge = new Edge(a, b, type);
        edges.add(edge);
        adjacency.computeIfAbsent(a, k -> new ArrayList<>()).add(edge);
        adjacency.computeIfAbsent(b, k -> new ArrayList<>()).add(edge);
    }

    private boolean linked(Node a, Node b, int type) {
        // Linear scan of a's edges, matching both type and the far endpoint.
        List<Edge> list = adjacency.get(a);
        if (list == null) return false;
        for (Edge edge : list) if (edge.type == type && edge.other(a) == b) return true;
        return false;
    }

    /** 叶子：用树边挂到父节点下，并计入该层的显示条数。 */
    private Node leaf(String id, int kind, int layer, Node parent) {
        // Counts into shown for every leaf, including the vector stats node.
        Node node = add(new Node(id, kind, layer));
        node.parent = parent;
        link(parent, node, REL_TREE);
        shown[layer]++;
        return node;
    }

    /** 分组节点：用树边挂到父节点下，不计入显示条数。 */
    private Node group(String id, int kind, int layer, String title, Node parent) {
        Node node = add(new Node(id, kind, layer));
        node.title = title;
        node.parent = parent;
        link(parent, node, REL_TREE);
        return node;
    }

    /**
     * Keeps non-system messages with a non-empty snippet, groups them by day, records the full
     * count, loads day spans, then makes leaves for the last limit visible messages. Example: 500
     * visible with limit 200 gives cut 300, and leaves are built for indices 499 down to 300.
     */
    private void loadChat(Context context, String characterId, List<ChatStore.Message> messages,
                          ContextCompactor.Summary summary, Set<String> indexed,
                          String characterName, Labels labels) {
        this.labels = labels;
        this.characterName = characterName;
        List<ChatStore.Message> visible = new ArrayList<>();
        for (ChatStore.Message message : messages) {
            // Null, system and unrecognised-type or blank messages are excluded from both the
            // count and the day groups.
            if (message == null || "system".equals(message.direction)) continue;
            if (snippet(message).isEmpty()) continue;
            visible.add(message);
            messagesByDay.computeIfAbsent(MemorySpans.dayKey(message.timestamp), k -> new ArrayList<>())
                    .add(message);
        }
        totals[LAYER_CHAT] = visible.size();
        // 取不到日摘要时，按消息自行拼出每天的条数和时间范围。
        try {
            // refresh receives the unfiltered list, system messages included.
            allDays.addAll(MemorySpans.refresh(context, characterId, messages, summary));
        } catch (Exception ignored) {
            // Fallback: one Day per grouped key in reverse string order, with count and from/to
            // times taken from the first and last message of that day in input order.
            List<String> keys = new ArrayList<>(messagesByDay.keySet());
            Collections.sort(keys, Collections.reverseOrder());
            for (String key : keys) {
                MemorySpans.Day d = new MemorySpans.Day(key);
                List<ChatStore.Message> list = messagesByDay.get(key);
                d.count = list.size();
                d.fromTime = list.get(0).timestamp;
                d.toTime = list.get(list.size() - 1).timestamp;
                allDays.add(d);
            }
        }

        int cut = Math.max(0, visible.size() - limit);
        // Walks from the end of the list backwards, so day nodes are created in the order their
        // latest shown message is met.
        for (int i = visible.size() - 1; i >= cut; i--) {
            ChatStore.Message message = visible.get(i);
            // The day node is created on its first shown message; a day with no shown messages
            // gets no node.
            Node day = dayNode(MemorySpans.dayKey(message.timestamp));
            Node leaf = leaf("msg:" + message.id, KIND_MESSAGE, LAYER_CHAT, day);
            boolean self = "outgoing".equals(message.direction);
            leaf.refId = message.id;
            leaf.text = snippet(message);
            leaf.title = clip(leaf.text, 12);
            leaf.time = message.timestamp;
            leaf.meta = (self ? labels.me : characterName) + " · " + MemoryStore.formatTime(message.timestamp);
            leaf.indexed = indexed.contains(message.id);
            messageNodes.put(message.id, leaf);
        }
        // A day counts as indexed when any of its tree-child messages is indexed; loadVector later
        // links such days to the vector hub.
        for (Node day : days.values()) {
            // adjacency has an entry for every day because group linked it to the chat hub.
            for (Edge edge : adjacency.get(day)) {
                Node leaf = edge.other(day);
                if (edge.type == REL_TREE && leaf.kind == KIND_MESSAGE && leaf.indexed) {
                    day.indexed = true;
                    break;
                }
            }
        }
    }

    /**
     * Looks the day up in allDays for count, compression and topics, falling back to the grouped
     * messages when no span matches, then builds the day's transcript text.
     */
    private Node dayNode(String day) {
        Node existing = days.get(day);
        if (existing != null) return existing;
        Node node = group("day:" + day, KIND_DAY, LAYER_CHAT, shortDate(day), hubs[LAYER_CHAT]);
        node.dayKey = day;
        MemorySpans.Day span = null;
        for (MemorySpans.Day d : allDays) {
            if (d.day.equals(day)) {
                span = d;
                break;
            }
        }
        List<ChatStore.Message> messages = messagesByDay.get(day);
        // Example: with a span of count 40 the node shows 40 even if only 12 messages are grouped;
        // with no span and 12 grouped messages it shows 12; with neither, 0.
        node.count = span != null ? span.count : messages == null ? 0 : messages.size();
        StringBuilder meta = new StringBuilder(String.format(Locale.getDefault(), labels.dayMeta, node.count));
        if (span != null && span.compressed > 0) meta.append(" · ")
                .append(String.format(Locale.getDefault(), labels.dayCompressed, span.compressed));
        if (span != null && !span.topics.isEmpty()) {
            meta.append(" · ").append(TextUtils.join(" / ", span.topics));
            // With topics the title becomes the short date plus the first topic.
            node.title = shortDate(day) + " · " + span.topics.get(0);
        }
        node.meta = meta.toString();
        // Span start time when available, otherwise the first grouped message's timestamp,
        // otherwise 0.
        node.time = span != null ? span.fromTime : messages == null || messages.isEmpty() ? 0 : messages.get(0).timestamp;
        if (messages != null) {
            StringBuilder text = new StringBuilder();
            int lines = 0;
            for (ChatStore.Message message : messages) {
                String snippet = snippet(message);
                if (snippet.isEmpty()) continue;
                // lines counts non-empty snippets: the first 300 are appended, and the 301st adds
                // "……" and stops.
                if (lines++ >= DAY_TEXT_LINES) {
                    text.append("……");
                    break;
                }
                if (text.length() > 0) text.append('\n');
                boolean self = "outgoing".equals(message.direction);
                text.append(MemoryStore.formatTime(message.timestamp)).append("  ")
                        .append(self ? labels.me : characterName).append("：").append(snippet);
            }
            node.text = text.toString();
        }
        days.put(day, node);
        return node;
    }

    /**
     * Text messages use their content, voice uses the transcript or the voice placeholder, image
     * uses the image placeholder, and any other type yields "" so loadChat drops it. Whitespace
     * runs collapse to one space; null content becomes "".
     */
    private String snippet(ChatStore.Message message) {
        String text;
        // Reads labels, so it must not run before loadChat has stored them.
        if ("text".equals(message.type)) {
            text = message.content;
        } else if ("voice".equals(message.type)) {
            text = message.transcript == null || message.transcript.trim().isEmpty()
                    ? labels.voice : message.transcript;
        } else if ("image".equals(message.type)) {
            text = labels.image;
        } else {
            return "";
        }
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }

    /**
     * Reads year, month and day from fixed character positions 0–4, 5–7 and 8–10; parseInt drops
     * leading zeros, and the year is omitted when it equals the current year.
     */
    private static String shortDate(String day) {
        try {
            int year = Integer.parseInt(day.substring(0, 4));
            int month = Integer.parseInt(day.substring(5, 7));
            int date = Integer.parseInt(day.substring(8, 10));
            int nowYear = Calendar.getInstance().get(Calendar.YEAR);
            return (year == nowYear ? "" : year + "年") + month + "月" + date + "日";
        } catch (RuntimeException ex) {
            return day;
        }
    }

    /**
     * Takes the first limit notes in store order. Indexed notes get an INDEXED edge to the vector
     * hub, and each note gets a NOTED edge to the day of its creation time when that day has a
     * node.
     */
    private void loadNotes(Context context, String characterId, Set<String> indexed, Labels labels) {
        List<MemoryStore.Note> notes = MemoryStore.notes(context, characterId);
        totals[LAYER_NOTEBOOK] = notes.size();
        int shown = 0;
        for (MemoryStore.Note note : notes) {
            // Post-increment: with limit 3, notes 0, 1 and 2 are added and the fourth breaks.
            if (shown++ >= limit) break;
            Node node = leaf("note:" + note.id, KIND_NOTE, LAYER_NOTEBOOK, hubs[LAYER_NOTEBOOK]);
            node.refId = note.id;
            node.text = note.content;
            node.title = clip(note.content, 12);
            node.time = note.createdAt;
            node.meta = MemoryStore.formatTime(note.createdAt);
            node.readOnly = notebookReadOnly;
            node.indexed = indexed.contains(note.id);
            if (node.indexed) link(node, hubs[LAYER_VECTOR], REL_INDEXED);
            Node day = days.get(MemorySpans.dayKey(note.createdAt));
            if (day != null) link(node, day, REL_NOTED);
        }
    }

    private void loadSections(ContextCompactor.Summary summary, Labels labels) {
        // Without a summary the index layer stays empty and its total stays 0.
        if (summary == null) return;
        totals[LAYER_INDEX] = summary.sections.size();
        // Kind groups are created on first sight and keep that order.
        Map<String, Node> groups = new LinkedHashMap<>();
        for (int i = 0; i < summary.sections.size() && i < limit; i++) {
            ContextCompactor.Section section = summary.sections.get(i);
            int k = indexOf(ContextCompactor.KINDS, section.kind);
            // Kinds listed in ContextCompactor.KINDS use the matching KIND_LABELS entry; others
            // show the raw kind.
            String title = k < 0 ? section.kind : ContextCompactor.KIND_LABELS[k];
            Node parent = groups.get(section.kind);
            if (parent == null) {
                parent = group("kind:" + section.kind, KIND_GROUP, LAYER_INDEX, title, hubs[LAYER_INDEX]);
                groups.put(section.kind, parent);
            }
            // The id holds the section index and a hash of its text, so a section whose text
            // changes gets a new id and layout will not carry its old position over.
            Node node = leaf("section:" + i + ":" + Integer.toHexString(section.text.hashCode()),
                    KIND_SECTION, LAYER_INDEX, parent);
            node.sectionIndex = i;
            node.text = section.text;
            node.title = clip(section.text, 12);
            node.locked = section.locked;
            node.readOnly = false;
            node.time = section.fromTime;
            // "from" alone when the section starts and ends on the same day, otherwise "from ~
            // to".
            node.meta = ContextCompactor.shortDay(section.from) + (section.to.equals(section.from)
                    ? "" : " ~ " + ContextCompactor.shortDay(section.to));
            node.meta = node.meta.trim();
            node.dayKey = section.fromTime + "-" + section.toTime;  // 暂存时间范围，稍后连覆盖边。
            parent.count++;
            sectionNodes.add(node);
        }
        // Each group's meta is set after the loop, once its child count is final.
        for (Node parent : groups.values()) parent.meta = labels.count(parent.count);
    }

    /** 压缩段 → 它覆盖到的天：连接压缩索引层和聊天时间线。 */
    private void linkCoverage() {
        // Compares day keys as strings: a day is covered when its key lies between the keys of the
        // section's start and end times, inclusive.
        if (sectionNodes.isEmpty() || days.isEmpty()) return;
        List<Node> dayList = new ArrayList<>(days.values());
        Collections.sort(dayList, (a, b) -> b.dayKey.compareTo(a.dayKey));
        for (Node section : sectionNodes) {
            long[] range = parseRange(section.dayKey);
            // Sections whose range does not parse or has a zero or negative time get no coverage
            // edges.
            if (range == null || range[0] <= 0 || range[1] <= 0) continue;
            String from = MemorySpans.dayKey(range[0]);
            String to = MemorySpans.dayKey(range[1]);
            int linked = 0;
            for (Node day : dayList) {
                if (linked >= MAX_COVERS_PER_SECTION) break;
                if (day.dayKey.compareTo(from) < 0 || day.dayKey.compareTo(to) > 0) continue;
                link(section, day, REL_COVERS);
                linked++;
            }
            // Clears the temporary range so dayKey holds no stale value for linked sections.
            section.dayKey = "";
        }
    }

    /**
     * Splits on '-' and parses the first two parts; a missing part or a non-number throws a
     * RuntimeException and yields null.
     */
    private static long[] parseRange(String range) {
        String[] parts = range.split("-");
        try {
            return new long[]{Long.parseLong(parts[0]), Long.parseLong(parts[1])};
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Reads the wiki index; a missing items array or any read error leaves the layer empty with
     * total 0. Pages whose path has a folder segment go under a folder group, other pages directly
     * under the hub.
     */
    private void loadWiki(Context context, String characterId, Labels labels) {
        JSONArray rows;
        try {
            JSONObject list = LocalWiki.list(context, characterId);
            rows = list.optJSONArray("items");
            if (rows == null) return;
        } catch (Exception exception) {
            // 本机文件读不出来不该拖垮整张图，其它几层照常画。
            return;
        }
        // The total counts every row, including rows later skipped for being null or having an
        // empty path.
        totals[LAYER_WIKI] = rows.length();
        // Parallel to labels.wikiFolders; a folder not in this list is shown under its raw name.
        String[] folderIds = {"user", "people", "events", "us", "timeline"};
        Map<String, Node> folders = new LinkedHashMap<>();
        int shown = 0;
        for (int i = 0; i < rows.length() && shown < limit; i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            String path = row.optString("path");
            if (path.isEmpty()) continue;
            Node parent = hubs[LAYER_WIKI];
            int slash = path.indexOf('/');
            // slash > 0 excludes paths that start with '/', which go straight under the hub.
            if (slash > 0) {
                String folder = path.substring(0, slash);
                parent = folders.get(folder);
                if (parent == null) {
                    int k = indexOf(folderIds, folder);
                    parent = group("folder:" + folder, KIND_GROUP, LAYER_WIKI,
                            k < 0 ? folder : labels.wikiFolders[k], hubs[LAYER_WIKI]);
                    folders.put(folder, parent);
                }
                parent.count++;
            }
            Node node = leaf("wiki:" + path, KIND_WIKI, LAYER_WIKI, parent);
            node.wikiPath = path;
            // The row's title wins; LocalWiki.title(path) is used only when the row has none.
            String name = row.optString("title", LocalWiki.title(path));
            if (LocalWiki.CORE.equals(path)) name = labels.wikiCore;
            else if (LocalWiki.FOLLOW.equals(path)) name = labels.wikiFollow;
            node.title = name;
            node.text = row.optString("summary");
            node.meta = row.optString("updated_at");
            node.locked = row.optBoolean("locked");
            // 只有自我介绍页标为只读。
            node.readOnly = LocalWiki.PERSONA.equals(path);
            node.count = row.optInt("chars");
            // shown counts only pages actually added, so skipped rows do not use up the limit.
            shown++;
        }
        for (Node folder : folders.values()) folder.meta = labels.count(folder.count);
    }

    /**
     * Always adds the stats leaf, links indexed days to the vector hub, then groups uploads into
     * batches under one uploads group.
     */
    private void loadVector(Context context, String ownerId, Set<String> indexed, Labels labels) {
        MemoryStore.Stats stats = MemoryStore.stats(context, ownerId);
        Node hub = hubs[LAYER_VECTOR];
        Node vector = leaf("vector:stats", KIND_VECTOR_STATS, LAYER_VECTOR, hub);
        vector.title = labels.vectorStats;
        vector.meta = String.format(Locale.getDefault(), labels.vectorStatsMeta, stats.indexed, stats.pending);
        vector.count = stats.indexed;
        totals[LAYER_VECTOR] = stats.indexed;

        // 有消息入库的天连到向量库层根。
        for (Node day : days.values()) if (day.indexed) link(day, hub, REL_INDEXED);

        List<MemoryStore.Upload> uploads = MemoryStore.recallUploads(context, ownerId);
        if (uploads.isEmpty()) return;
        Node group = group("uploads", KIND_GROUP, LAYER_VECTOR, labels.uploadsGroup, hub);
        Map<String, List<MemoryStore.Upload>> batches = new LinkedHashMap<>();
        for (MemoryStore.Upload upload : uploads) {
            // An upload with no batch becomes its own batch keyed "#" plus its id, e.g. id 7 gives
            // key "#7" and node id "upload:#7".
            String key = upload.batch == null || upload.batch.isEmpty() ? "#" + upload.id : upload.batch;
            batches.computeIfAbsent(key, k -> new ArrayList<>()).add(upload);
        }
        int shown = 0;
        for (Map.Entry<String, List<MemoryStore.Upload>> batch : batches.entrySet()) {
            // The limit counts batches, not upload rows.
            if (shown++ >= limit) break;
            List<MemoryStore.Upload> rows = batch.getValue();
            MemoryStore.Upload first = rows.get(0);
            Node node = leaf("upload:" + batch.getKey(), KIND_UPLOAD, LAYER_VECTOR, group);
            // Single uploads are addressed by row id, batches by batch key.
            if (batch.getKey().startsWith("#")) node.refId = first.id;
            else node.uploadBatch = batch.getKey();
            node.readOnly = false;
            String source = first.source == null ? "" : first.source.trim();
            // Title from the first row's source clipped to 14 code points, or from its text
            // clipped to 12 when the source is blank.
            int cap = 14;
            if (source.isEmpty()) {
                source = first.text;
                cap = 12;
            }
            node.title = clip(source, cap);
            StringBuilder text = new StringBuilder();
            for (MemoryStore.Upload row : rows) {
                if (text.length() > 0) text.append("\n\n");
                text.append(row.text);
                uploadNodes.put(row.id, node);
                // A batch is marked indexed when any one of its rows is.
                if (indexed.contains(row.id)) node.indexed = true;
            }
            node.text = text.toString();
            node.count = rows.size();
            node.time = first.createdAt;
            node.meta = String.format(Locale.getDefault(), labels.chunks, rows.size())
                    + (first.createdAt > 0 ? " · " + MemoryStore.formatTime(first.createdAt) : "");
            group.count++;
        }
        group.meta = labels.count(group.count);
    }

    /**
     * 实体线：Wiki 档案标题在笔记、压缩段、上传和消息原文里逐字出现时，连一条提及边。
     */
    private void linkMentions() {
        // Targets are wiki pages other than the three fixed pages with titles of at least two code
        // points; each text leaf is lowercased in Locale.ROOT and searched for each lowercased
        // title as a plain substring.
        List<Node> targets = new ArrayList<>();
        for (Node node : nodes) {
            if (node.kind != KIND_WIKI) continue;
            // 核心档案、待跟进话题和自我介绍是固定页面，不当作实体。
            if (LocalWiki.CORE.equals(node.wikiPath) || LocalWiki.FOLLOW.equals(node.wikiPath)
                    || LocalWiki.PERSONA.equals(node.wikiPath)) continue;
            if (node.title.codePointCount(0, node.title.length()) < 2) continue;
            targets.add(node);
        }
        if (targets.isEmpty()) return;
        // 长名优先匹配。
        Collections.sort(targets, (a, b) -> Integer.compare(b.title.length(), a.title.length()));
        Map<Node, Integer> counts = new HashMap<>();
        List<Node> leaves = new ArrayList<>(nodes);
        // Leaves are visited in nodes order, so message leaves use up a page's 40-edge budget
        // before notes, sections and uploads are reached. Example: a name in 50 messages links 40
        // of them and no notes.
        for (Node leaf : leaves) {
            if (leaf.kind != KIND_NOTE && leaf.kind != KIND_SECTION
                    && leaf.kind != KIND_UPLOAD && leaf.kind != KIND_MESSAGE) continue;
            String haystack = leaf.text.toLowerCase(Locale.ROOT);
            int used = 0;
            for (Node target : targets) {
                if (used >= MAX_MENTIONS_PER_NODE) break;
                int seen = counts.getOrDefault(target, 0);
                if (seen >= MAX_MENTIONS_PER_PAGE) continue;
                if (!haystack.contains(target.title.toLowerCase(Locale.ROOT))) continue;
                link(leaf, target, REL_MENTION);
                counts.put(target, seen + 1);
                used++;
            }
        }
    }

    /**
     * 检索线：最近的召回记录连到它命中的消息（或消息所在的天）、笔记、上传和压缩段。
     */
    private void loadRecalls(Context context, String ownerId, List<ChatStore.Message> messages, Labels labels) {
        // Each log becomes one recall leaf. Episode message ids link to the message leaf, or to
        // its day node when the message exists but was not shown; doc ids link to a note or upload
        // node; routed entries link to a section with identical text.
        List<JSONObject> logs = MemoryRecall.recentLogs(context, ownerId, Math.min(limit, MAX_RECALL_LOGS));
        // Counts logs after the fetch cap, so this total never exceeds 60.
        totals[LAYER_RECALL] = logs.size();
        Map<String, Long> timeById = new HashMap<>();
        // Built from the full message list, system messages included, so any stored message id can
        // resolve to its day.
        for (ChatStore.Message message : messages) if (message != null) timeById.put(message.id, message.timestamp);
        int shown = 0;
        for (JSONObject log : logs) {
            String query = log.optString("query").trim();
            // Example: the third log (shown 2) with created_at 1000 gets id "recall:2:1000".
            Node node = leaf("recall:" + shown + ":" + log.optLong("created_at"),
                    KIND_RECALL, LAYER_RECALL, hubs[LAYER_RECALL]);
            shown++;
            node.title = query.isEmpty() ? "…" : "「" + clip(query, 10) + "」";
            node.time = log.optLong("created_at");
            StringBuilder text = new StringBuilder(query);
            JSONArray episodes = log.optJSONArray("episodes");
            int hits = 0;
            for (int i = 0; episodes != null && i < episodes.length(); i++) {
                JSONObject episode = episodes.optJSONObject(i);
                if (episode == null) continue;
                String quote = episode.optString("text");
                if (!quote.isEmpty()) text.append("\n\n").append(quote);
                JSONArray ids = episode.optJSONArray("ids");
                // The set removes duplicates within one episode; linked removes them across
                // episodes and docs.
                Set<Node> targets = new HashSet<>();
                for (int j = 0; ids != null && j < ids.length(); j++) {
                    String id = ids.optString(j);
                    Node target = messageNodes.get(id);
                    if (target == null && timeById.containsKey(id)) {
                        // days.get may return null when that day has no node, and the id is then
                        // skipped.
                        target = days.get(MemorySpans.dayKey(timeById.get(id)));
                    }
                    if (target != null) targets.add(target);
                }
                for (Node target : targets) {
                    if (!linked(node, target, REL_RECALL)) link(node, target, REL_RECALL);
                }
                // hits counts every non-null episode and doc, whether or not it resolved to a
                // node.
                hits++;
            }
            JSONArray docs = log.optJSONArray("docs");
            for (int i = 0; docs != null && i < docs.length(); i++) {
                JSONObject doc = docs.optJSONObject(i);
                if (doc == null) continue;
                String id = doc.optString("id");
                Node target = byId.get("note:" + id);
                if (target == null) target = uploadNodes.get(id);
                if (target != null && !linked(node, target, REL_RECALL)) link(node, target, REL_RECALL);
                String quote = doc.optString("text");
                if (!quote.isEmpty()) text.append("\n\n").append(quote);
                hits++;
            }
            // 路由结果：冒号后的文本与某个压缩段原文一致时连线。
            JSONArray routed = log.optJSONArray("routed");
            for (int i = 0; routed != null && i < routed.length(); i++) {
                String route = routed.optString(i);
                // Splits on the full-width colon '：'; without one the whole route string is
                // compared.
                int colon = route.indexOf('：');
                String fragment = colon >= 0 ? route.substring(colon + 1) : route;
                // Only the first matching section not already linked gets an edge.
                for (Node section : sectionNodes) {
                    if (!section.text.equals(fragment) || linked(node, section, REL_RECALL)) continue;
                    link(node, section, REL_RECALL);
                    break;
                }
            }
            node.text = text.toString();
            String meta = log.optString("time");
            node.meta = MemoryStore.formatTime(node.time) + " · "
                    + String.format(Locale.getDefault(), labels.recallMeta, hits)
                    + (meta.isEmpty() ? "" : " · " + meta);
            node.count = hits;
        }
    }

    // ─── 布局：层根绕中心成环 → 树向外展开 → 力导向放开重叠 ───

    void layout(MemoryGraph old, int iterations) {
        // Fixed seed 7 makes the jitter, and so the whole layout, repeat for the same graph.
        Random random = new Random(7);
        if (old != null) {  // 沿用旧图：能对上号的节点保持原位置。
            for (Node node : nodes) {
                Node prev = old.byId.get(node.id);
                // Notes not found by id fall back to the first old note with identical text.
                if (prev == null && node.kind == KIND_NOTE) prev = old.findNote(node.text);
                if (prev == null || !prev.placed) continue;
                node.x = prev.x;
                node.y = prev.y;
                node.placed = true;
            }
        }

        // The center is pinned at the origin; relax never moves it.
        center.x = 0;
        center.y = 0;
        center.placed = true;

        Map<Node, List<Node>> children = new HashMap<>();
        for (Node node : nodes) {
            if (node.parent == null) continue;
            children.computeIfAbsent(node.parent, k -> new ArrayList<>()).add(node);
        }

        for (int layer = 0; layer < LAYERS; layer++) {
            Node hub = hubs[layer];
            if (hub.placed) continue;
            // Layer 0 sits at angle -π/2 and each next layer is a sixth of a turn further round.
            double angle = -Math.PI / 2 + Math.PI * 2 * layer / LAYERS;
            // 层根要留够空间给展开的整棵子树，按后代总数放远一点。
            float spread = 170 + (float) Math.sqrt(descendants(hub, children)) * 7f;
            hub.x = (float) Math.cos(angle) * spread;
            hub.y = (float) Math.sin(angle) * spread;
            hub.placed = true;
        }

        // 孩子沿父节点的方向按黄金角散开，并整体向外偏移。
        double golden = Math.PI * (3 - Math.sqrt(5));
        for (int pass = 0; pass < 3; pass++) {
            for (Node parent : new ArrayList<>(nodes)) {
                List<Node> kids = children.get(parent);
                if (kids == null || !parent.placed || parent == center) continue;
                double base = Math.atan2(parent.y, parent.x);
                float first = parent.kind == KIND_HUB ? 46f : 18f;  // 留过层根圆点的身位。
                float step = parent.kind == KIND_HUB ? 15f : 9f;
                for (int i = 0; i < kids.size(); i++) {
                    Node kid = kids.get(i);
                    if (kid.placed) continue;
                    double a = base + i * golden;
                    // Example: the fourth child (i = 3) of a hub gets radius 46 + 15 × 2 = 76,
                    // then is pushed a further 0.55 × 76 ≈ 42 along the hub's direction from the
                    // center, plus up to ±2 of jitter on each axis.
                    float radius = first + step * (float) Math.sqrt(i + 1);
                    float outward = parent.kind == KIND_HUB ? 0.55f : 0.35f;
                    kid.x = parent.x + (float) Math.cos(a) * radius
                            + (float) Math.cos(base) * radius * outward + (random.nextFloat() - 0.5f) * 4f;
                    kid.y = parent.y + (float) Math.sin(a) * radius
                            + (float) Math.sin(base) * radius * outward + (random.nextFloat() - 0.5f) * 4f;
                    kid.placed = true;
                }
            }
        }
        // Anything still unplaced is scattered within 20 units of the origin.
        for (Node node : nodes) {
            if (node.placed) continue;
            node.x = (random.nextFloat() - 0.5f) * 40f;
            node.y = (random.nextFloat() - 0.5f) * 40f;
            node.placed = true;
        }
        // Without an explicit count: 260 rounds under 400 nodes, 160 under 1500, 90 otherwise;
        // e.g. 1000 nodes run 160.
        int rounds = iterations > 0 ? iterations : nodes.size() < 400 ? 260
                : nodes.size() < 1500 ? 160 : 90;
        // A reused layout uses the smaller step cap so carried-over positions move little.
        relax(rounds, old != null);
    }

    /**
     * Counts every node below this one in the tree, recursively.
     */
    private static int descendants(Node node, Map<Node, List<Node>> children) {
        List<Node> kids = children.get(node);
        if (kids == null) return 0;
        int count = kids.size();
        for (Node kid : kids) count += descendants(kid, children);
        return count;
    }

    /**
     * Returns the first note in nodes order whose text equals the given text, or null.
     */
    private Node findNote(String text) {
        for (Node node : nodes) if (node.kind == KIND_NOTE && node.text.equals(text)) return node;
        return null;
    }

    /**
     * Each round recomputes every node's velocity from scratch: grid-limited pairwise repulsion,
     * strong mutual repulsion among center and hubs, springs along edges and a weak pull to the
     * origin, then moves each node except the center by at most a step cap that shrinks over the
     * rounds.
     */
    private void relax(int iterations, boolean settled) {
        int n = nodes.size();
        if (n < 2) return;
        float max = settled ? 5f : 22f;
        // Only the center is pinned; the hubs in this list still move but also repel one another.
        List<Node> fixed = new ArrayList<>();
        fixed.add(center);
        for (Node hub : hubs) fixed.add(hub);
        Map<Long, List<Node>> cells = new HashMap<>();
        for (int iteration = 0; iteration < iterations; iteration++) {
            cells.clear();
            for (Node node : nodes) {
                node.vx = 0;
                node.vy = 0;
                cells.computeIfAbsent(cellKey(node.x, node.y), k -> new ArrayList<>(8)).add(node);
            }
            for (Node node : nodes) {
                int cx = (int) Math.floor(node.x / CELL);
                int cy = (int) Math.floor(node.y / CELL);
                for (int ix = cx - 1; ix <= cx + 1; ix++) {
                    for (int iy = cy - 1; iy <= cy + 1; iy++) {
                        // Same packing as cellKey, so these keys match the buckets filled above.
                        List<Node> bucket = cells.get(((long) ix << 32) ^ (iy & 0xffffffffL));
                        if (bucket == null) continue;
                        for (Node other : bucket) {
                            if (other == node) continue;
                            float dx = node.x - other.x;
                            float dy = node.y - other.y;
                            float dist2 = dx * dx + dy * dy;
                            // Nodes on the same spot get a fixed push chosen by index order. 0.72
                            // is 0.6² + 0.6².
                            if (dist2 < 0.01f) {
                                dx = node.index < other.index ? 0.6f : -0.6f;
                                dy = dx;
                                dist2 = 0.72f;
                            }
                            // Example: two message nodes reach 3.6 + 3.6 + 6 = 13.2; at distance
                            // 10, dist2 is 100 < 174.24, so the force is 2.6 × 4 = 10.4.
                            float reach = node.radius() + other.radius() + 6f;
                            float force = 260f / dist2;
                            if (dist2 < reach * reach) force *= 4f;  // hard anti-overlap.
                            float dist = (float) Math.sqrt(dist2);
                            node.vx += dx / dist * force;
                            node.vy += dy / dist * force;
                        }
                    }
                }
            }
            // Every ordered pair is visited, so each fixed node receives its push from every
            // other.
            for (Node a : fixed) {
                for (Node b : fixed) {
                    if (a == b) continue;
                    float dx = a.x - b.x;
                    float dy = a.y - b.y;
                    float dist2 = Math.max(1f, dx * dx + dy * dy);
                    float dist = (float) Math.sqrt(dist2);
                    float force = 40000f / dist2;
                    a.vx += dx / dist * force;
                    a.vy += dy / dist * force;
                }
            }
            for (Edge edge : edges) {
                float dx = edge.b.x - edge.a.x;
                float dy = edge.b.y - edge.a.y;
                float dist = (float) Math.sqrt(dx * dx + dy * dy) + 0.01f;
                // 关联边只拉不推：超过 160 才轻轻收紧；树边按各自的静止长度弹回。
                float rest = edge.cross() ? 160f : restLength(edge);
                // Example: a hub-to-day tree edge of length 100 with rest 60 gives force 2.4,
                // drawing both ends together; a tree edge shorter than its rest pushes them apart.
                float force = (dist - rest) * (edge.cross() ? 0.0015f : 0.06f);
                if (edge.cross() && force < 0) continue;
                float fx = dx / dist * force;
                float fy = dy / dist * force;
                edge.a.vx += fx;
                edge.a.vy += fy;
                edge.b.vx -= fx;
                edge.b.vy -= fy;
            }
            // Example: with max 22 the cap is 22.5 in round 0, 11.5 halfway, and nears 0.5 at the
            // end.
            float limit = max * (1f - (float) iteration / iterations) + 0.5f;
            for (Node node : nodes) {
                if (node == center) continue;
                // Weak pull toward the origin proportional to distance, keeping the graph from
                // drifting outward.
                node.vx -= node.x * 0.0012f;
                node.vy -= node.y * 0.0012f;
                float speed = (float) Math.sqrt(node.vx * node.vx + node.vy * node.vy);
                if (speed > limit) {
                    node.vx = node.vx / speed * limit;
                    node.vy = node.vy / speed * limit;
                }
                node.x += node.vx;
                node.y += node.vy;
            }
        }
    }

    /**
     * Packs the cell's x index into the high 32 bits and y into the low 32; masking y keeps a
     * negative y from overwriting the x bits.
     */
    private static long cellKey(float x, float y) {
        int cx = (int) Math.floor(x / CELL);
        int cy = (int) Math.floor(y / CELL);
        return ((long) cx << 32) ^ (cy & 0xffffffffL);
    }

    /**
     * Only tree edges reach here, and link always receives the parent as a, so edge.a is the
     * parent. Center–hub 170, hub–group or day 60, hub–other leaf 54, anything–message 16,
     * anything else 30.
     */
    private static float restLength(Edge edge) {
        if (edge.a.kind == KIND_CENTER || edge.b.kind == KIND_CENTER) return 170f;
        if (edge.a.kind == KIND_HUB && (edge.b.kind == KIND_GROUP || edge.b.kind == KIND_DAY)) {
            return 60f;
        }
        if (edge.a.kind == KIND_HUB) return 54f;
        if (edge.b.kind == KIND_MESSAGE) return 16f;
        return 30f;
    }

    // ─── 视图辅助 ────────────────────────────────────────────

    List<Edge> relations(Node node) {
        // Returns a sorted copy, or a new empty list when the node has no edges.
        List<Edge> list = adjacency.get(node);
        if (list == null) return new ArrayList<>();
        List<Edge> out = new ArrayList<>(list);
        Collections.sort(out, (a, b) -> {
            // 关联边优先，其次按边类型，最后按时间新→旧。
            if (a.cross() != b.cross()) return a.cross() ? -1 : 1;
            if (a.type != b.type) return Integer.compare(a.type, b.type);
            // Within one type, the newer far endpoint comes first.
            return Long.compare(b.other(node).time, a.other(node).time);
        });
        return out;
    }

    /**
     * Far endpoints in edge order, with duplicates removed by a linear contains check.
     */
    List<Node> neighbours(Node node) {
        List<Node> out = new ArrayList<>();
        List<Edge> list = adjacency.get(node);
        if (list == null) return out;
        for (Edge edge : list) {
            Node other = edge.other(node);
            if (!out.contains(other)) out.add(other);
        }
        return out;
    }


    /**
     * Returns {minX, minY, maxX, maxY} over visible nodes, each padded by its radius plus 24. When
     * nothing is visible it falls back to a 200-unit box around the origin.
     */
    float[] bounds(boolean[] visible) {
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Node node : nodes) {
            if (!isVisible(node, visible)) continue;
            float pad = node.radius() + 24f;
            box[0] = Math.min(box[0], node.x - pad);
            box[1] = Math.min(box[1], node.y - pad);
            box[2] = Math.max(box[2], node.x + pad);
            box[3] = Math.max(box[3], node.y + pad);
        }
        if (box[0] == Float.MAX_VALUE) return new float[]{-100, -100, 100, 100};
        return box;
    }

    static boolean isVisible(Node node, boolean[] visible) {
        // A null array means every layer is visible.
        return node.layer < 0 || visible == null || visible[node.layer];
    }

    private static int indexOf(String[] values, String value) {
        // Returns the first exact match, or -1 when none.
        for (int i = 0; i < values.length; i++) if (values[i].equals(value)) return i;
        return -1;
    }

    /**
     * Collapses whitespace, then counts code points so surrogate pairs are never split. Example:
     * 15 code points with max 12 give the first 12 plus "…"; 12 or fewer come back unchanged.
     */
    static String clip(String text, int max) {
        if (text == null) text = "";
        text = text.trim().replaceAll("\\s+", " ");
        return text.codePointCount(0, text.length()) <= max ? text
                : text.substring(0, text.offsetByCodePoints(0, max)) + "…";
    }
}
