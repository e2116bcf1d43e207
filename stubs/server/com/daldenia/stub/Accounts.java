// Stands in for the backend's user table and session store (in memory).
package com.daldenia.stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class Accounts {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String INVITE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final Map<Integer, Account> byId = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private int nextId = 10001;

    public static final class Account {
        public final int id;
        public final long createdAt = System.currentTimeMillis();
        public final String inviteCode;
        private volatile String username;
        private volatile String phone;
        private volatile String email;
        private volatile byte[] salt;
        private volatile byte[] hash;
        /** The account that invited this one, or 0. */
        public volatile int invitedBy;
        /** Per-account state other endpoint groups keep (wallet, settings …), keyed by their own names. */
        public final Map<String, Object> state = new ConcurrentHashMap<>();

        Account(int id, String inviteCode) {
            this.id = id;
            this.inviteCode = inviteCode;
        }

        public String username() { return username; }
        public String phone() { return phone == null ? "" : phone; }
        public String email() { return email == null ? "" : email; }
    }

    /** Creates an account; phone and email may be null. Fails 409 when a name, phone or e-mail is taken. */
    public synchronized Account create(String username, String password, String phone, String email) {
        String name = username == null ? "" : username.trim();
        if (byUsername(name) != null) throw new ApiError(409, "username_taken", "用户名已被占用");
        if (phone != null && !phone.isEmpty() && byPhone(phone) != null) {
            throw new ApiError(409, "phone_taken", "该手机号已注册，请直接登录");
        }
        if (email != null && !email.isEmpty() && byEmail(email) != null) {
            throw new ApiError(409, "email_taken", "该邮箱已被注册");
        }
        Account account = new Account(nextId++, newInviteCode());
        account.username = name;
        account.phone = phone == null || phone.isEmpty() ? null : phone;
        account.email = email == null || email.isEmpty() ? null : email.toLowerCase(Locale.ROOT);
        setPassword(account, password);
        byId.put(account.id, account);
        return account;
    }

    public synchronized Account byId(int id) {
        return byId.get(id);
    }

    public synchronized Account byUsername(String username) {
        if (username == null || username.isEmpty()) return null;
        for (Account account : byId.values()) {
            if (account.username.equalsIgnoreCase(username.trim())) return account;
        }
        return null;
    }

    public synchronized Account byPhone(String phone) {
        if (phone == null || phone.isEmpty()) return null;
        for (Account account : byId.values()) if (phone.equals(account.phone)) return account;
        return null;
    }

    public synchronized Account byEmail(String email) {
        if (email == null || email.isEmpty()) return null;
        for (Account account : byId.values()) {
            if (account.email != null && account.email.equalsIgnoreCase(email.trim())) return account;
        }
        return null;
    }

    /** Sign-in name: user name, phone number or e-mail. */
    public synchronized Account byLogin(String login) {
        Account account = byUsername(login);
        if (account == null) account = byPhone(login == null ? null : login.trim());
        if (account == null) account = byEmail(login);
        return account;
    }

    public synchronized Account byInviteCode(String code) {
        if (code == null || code.trim().isEmpty()) return null;
        for (Account account : byId.values()) {
            if (account.inviteCode.equalsIgnoreCase(code.trim())) return account;
        }
        return null;
    }

    public synchronized List<Account> all() {
        return new ArrayList<>(byId.values());
    }

    public synchronized void setPhone(Account account, String phone) {
        account.phone = phone;
    }

    public synchronized void setEmail(Account account, String email) {
        account.email = email == null ? null : email.toLowerCase(Locale.ROOT);
    }

    public void setPassword(Account account, String password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        byte[] hash = hash(salt, password);
        synchronized (this) {
            account.salt = salt;
            account.hash = hash;
        }
    }

    public boolean checkPassword(Account account, String password) {
        if (account == null || password == null) return false;
        byte[] salt;
        byte[] hash;
        synchronized (this) {
            salt = account.salt;
            hash = account.hash;
        }
        return MessageDigest.isEqual(hash, hash(salt, password));
    }

    /** Opens a session and returns its random token. */
    public synchronized String openSession(Account account) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        sessions.put(token.toString(), account.id);
        return token.toString();
    }

    /** The account of a live session, or null. */
    public synchronized Account bySession(String token) {
        Integer id = token == null ? null : sessions.get(token);
        return id == null ? null : byId.get(id);
    }

    public synchronized void closeSession(String token) {
        if (token != null) sessions.remove(token);
    }

    /** Ends every session of the account (password reset, or a test killing sessions). */
    public synchronized void closeSessions(Account account) {
        sessions.values().removeIf(id -> id == account.id);
    }

    public synchronized List<String> sessionsOf(Account account) {
        List<String> tokens = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : sessions.entrySet()) {
            if (entry.getValue() == account.id) tokens.add(entry.getKey());
        }
        return tokens;
    }

    /** Opens a session; returns the reply fields the app saves: session_token, username, user_id. */
    public JSONObject signIn(Account account) {
        return Json.obj("session_token", openSession(account), "username", account.username(), "user_id", account.id);
    }

    private synchronized String newInviteCode() {
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) code.append(INVITE_ALPHABET.charAt(RANDOM.nextInt(INVITE_ALPHABET.length())));
            if (byInviteCode(code.toString()) == null) return code.toString();
        }
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
