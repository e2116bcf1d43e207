// Stands in for the backend's SMS and e-mail gateways and its verification tickets: codes are printed to System.out and kept in an outbox tests read.
package com.daldenia.stub;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class Codes {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Digits of a registration or password-reset code (phone sign-in always uses 6). */
    public volatile int codeLength = 6;
    /** Minimum gap between two codes to the same phone or address; 0 turns the limit off. */
    public volatile int intervalSeconds = 60;
    public volatile int validMinutes = 5;
    public volatile int maxAttempts = 5;
    /** When false the SMS gateway is down and registration falls back to e-mail. */
    public volatile boolean smsAvailable = true;

    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, Long> lastSentAt = new HashMap<>();
    private final List<Message> outbox = new ArrayList<>();

    /** One code that went out through the SMS or e-mail gateway. */
    public static final class Message {
        public final String channel;
        public final String target;
        public final String code;
        public final String purpose;
        public final long at = System.currentTimeMillis();

        Message(String channel, String target, String code, String purpose) {
            this.channel = channel;
            this.target = target;
            this.code = code;
            this.purpose = purpose;
        }
    }

    /** A verification in progress: who it is for, the live code and what was asked for. */
    public static final class Ticket {
        public final String id = randomHex(16);
        public final String purpose;
        /** Fields the flow carries to its last step (pending user name, password …). */
        public final JSONObject data = new JSONObject();
        volatile String channel;
        volatile String target = "";
        volatile String code = "";
        volatile long expiresAt;
        volatile int attempts;
        /** Issued once the code checked out (registration_token, reset_token …). */
        volatile String token = "";
        volatile boolean used;

        Ticket(String purpose, String channel) {
            this.purpose = purpose;
            this.channel = channel;
        }

        public String channel() { return channel; }
        public String target() { return target; }
        public String token() { return token; }
        public boolean used() { return used; }
    }

    public synchronized Ticket open(String purpose, String channel) {
        Ticket ticket = new Ticket(purpose, channel);
        tickets.put(ticket.id, ticket);
        return ticket;
    }

    /** Sends a fresh code for the ticket to {@code target}; the previous code stops working. */
    public synchronized void send(Ticket ticket, String channel, String target, int length) {
        long now = System.currentTimeMillis();
        Long last = lastSentAt.get(target);
        if (intervalSeconds > 0 && last != null && now - last < intervalSeconds * 1000L) {
            long wait = (intervalSeconds * 1000L - (now - last) + 999) / 1000;
            throw new ApiError(403, "too_frequent", "发送太频繁，请 " + wait + " 秒后再试");
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) code.append(RANDOM.nextInt(10));
        ticket.channel = channel;
        ticket.target = target;
        ticket.code = code.toString();
        ticket.expiresAt = now + validMinutes * 60_000L;
        ticket.attempts = 0;
        ticket.token = "";
        lastSentAt.put(target, now);
        outbox.add(new Message(channel, target, ticket.code, ticket.purpose));
        System.out.println("[backend] " + channel + " → " + target + " (" + ticket.purpose + "): "
                + ticket.code + "，" + validMinutes + " 分钟内有效");
    }

    public synchronized Ticket ticket(String id) {
        return id == null ? null : tickets.get(id.trim());
    }

    public synchronized Ticket byToken(String purpose, String token) {
        if (token == null || token.trim().isEmpty()) return null;
        for (Ticket ticket : tickets.values()) {
            if (ticket.purpose.equals(purpose) && token.trim().equals(ticket.token)) return ticket;
        }
        return null;
    }

    /**
     * Checks a code; on success the code is spent and a token issued. Failures are 422 with
     * error_code ticket_invalid, code_expired, too_many_attempts or wrong_code.
     */
    public synchronized String verify(Ticket ticket, String purpose, String code) {
        if (ticket == null || ticket.used || !ticket.purpose.equals(purpose)) {
            throw new ApiError(422, "ticket_invalid", "验证已失效，请重新获取验证码");
        }
        if (ticket.code.isEmpty()) throw new ApiError(422, "ticket_invalid", "请先获取验证码");
        if (System.currentTimeMillis() > ticket.expiresAt) {
            throw new ApiError(422, "code_expired", "验证码已过期，请重新获取");
        }
        if (ticket.attempts >= maxAttempts) {
            throw new ApiError(422, "too_many_attempts", "验证码错误次数过多，请重新获取");
        }
        if (!ticket.code.equals(code == null ? "" : code.trim())) {
            ticket.attempts++;
            throw new ApiError(422, "wrong_code", "验证码错误").with("attempts", ticket.attempts);
        }
        ticket.code = "";
        ticket.token = randomHex(24);
        return ticket.token;
    }

    public synchronized void markUsed(Ticket ticket) {
        ticket.used = true;
        ticket.token = "";
    }

    /** The code-step settings the app reads from a send reply. */
    public JSONObject settings(Ticket ticket, int length) {
        return Json.obj("ticket", ticket.id, "channel", ticket.channel, "code_length", length,
                "interval", intervalSeconds, "valid_minutes", validMinutes);
    }

    /** The last code sent to a phone number or e-mail address, or null. */
    public synchronized String lastCode(String target) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            Message message = outbox.get(i);
            if (message.target.equalsIgnoreCase(target == null ? "" : target.trim())) return message.code;
        }
        return null;
    }

    public synchronized List<Message> outbox() {
        return new ArrayList<>(outbox);
    }

    static String randomHex(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        StringBuilder text = new StringBuilder();
        for (byte b : raw) text.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return text.toString();
    }
}
