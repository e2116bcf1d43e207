// Stands in for the backend's sign-in, registration, sign-out and password-reset endpoints.
package com.daldenia.stub;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Registration: register_send_code.php opens a ticket and sends a code (SMS, or e-mail when the
 * SMS gateway is down or e-mail was asked for); register_email_fallback.php moves the ticket to an
 * address; register_verify_sms.php / verify_code.php turn the code into a registration_token;
 * complete_registration.php creates the account and signs it in.
 */
public final class AuthEndpoints {
    static final String PURPOSE_REGISTER = "register";
    static final String PURPOSE_RESET = "password_reset";
    static final Pattern PHONE = Pattern.compile("1[3-9][0-9]{9}");
    static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    static final int USERNAME_MIN = 2;
    static final int USERNAME_MAX = 32;
    static final int PASSWORD_MIN = 8;

    private final Backend backend;

    AuthEndpoints(Backend backend) {
        this.backend = backend;
        backend.register("login.php", this::login);
        backend.register("logout.php", this::logout);
        backend.register("register_status.php", this::registerStatus);
        backend.register("register_send_code.php", this::registerSendCode);
        backend.register("register_email_fallback.php", this::registerEmailFallback);
        backend.register("register_verify_sms.php", call -> verifyRegistration(call, "sms"));
        backend.register("verify_code.php", call -> verifyRegistration(call, "email"));
        backend.register("complete_registration.php", this::completeRegistration);
        backend.register("password_reset_send.php", this::passwordResetSend);
        backend.register("password_reset_verify.php", this::passwordResetVerify);
        backend.register("password_reset_complete.php", this::passwordResetComplete);
    }

    private JSONObject login(Call call) {
        String login = call.required("username", "请输入账号");
        String password = call.raw("password");
        if (password.isEmpty()) throw ApiError.invalid("请输入密码");
        Accounts.Account account = backend.accounts.byLogin(login);
        if (account == null || !backend.accounts.checkPassword(account, password)) {
            throw new ApiError(403, "invalid_credentials", "账号或密码错误");
        }
        return Json.ok("登录成功", backend.accounts.signIn(account));
    }

    private JSONObject logout(Call call) {
        backend.accounts.closeSession(call.text("session_token"));
        return Json.ok("已退出登录", null);
    }

    private JSONObject registerStatus(Call call) {
        return Json.ok(Json.obj("open", true, "channels",
                backend.codes.smsAvailable ? Json.arr("sms", "email") : Json.arr("email")));
    }

    private JSONObject registerSendCode(Call call) throws Exception {
        String username = call.text("username");
        String password = call.raw("password");
        boolean byEmail = "email".equals(call.text("channel"));
        checkUsername(username);
        checkPassword(password);
        Codes codes = backend.codes;
        Codes.Ticket ticket;
        if (byEmail) {
            String email = checkEmail(call.text("email"));
            ticket = codes.open(PURPOSE_REGISTER, "email");
            codes.send(ticket, "email", email, codes.codeLength);
        } else {
            String phone = checkPhone(call.text("phone"));
            ticket = codes.open(PURPOSE_REGISTER, "sms");
            ticket.data.put("phone", phone);
            ticket.data.put("phone_masked", maskPhone(phone));
            // 短信通道不可用时只开票，转邮箱验证（channel 为 email、不发码）。
            if (codes.smsAvailable) {
                codes.send(ticket, "sms", phone, codes.codeLength);
            } else {
                ticket.channel = "email";
            }
        }
        ticket.data.put("username", username);
        ticket.data.put("password", password);
        JSONObject data = codes.settings(ticket, codes.codeLength);
        if (!byEmail) data.put("phone_masked", ticket.data.optString("phone_masked"));
        if (!byEmail && !codes.smsAvailable) data.put("notice", "短信通道暂不可用，请改用邮箱验证");
        return Json.ok("验证码已发送", data);
    }

    private JSONObject registerEmailFallback(Call call) throws Exception {
        Codes codes = backend.codes;
        Codes.Ticket ticket = codes.ticket(call.text("ticket"));
        if (ticket == null || ticket.used || !PURPOSE_REGISTER.equals(ticket.purpose)) {
            throw new ApiError(422, "ticket_invalid", "验证已失效，请重新获取验证码");
        }
        String email = checkEmail(call.text("email"));
        codes.send(ticket, "email", email, codes.codeLength);
        return Json.ok("验证码已发送到邮箱", codes.settings(ticket, codes.codeLength));
    }

    private JSONObject verifyRegistration(Call call, String channel) throws Exception {
        Codes codes = backend.codes;
        Codes.Ticket ticket = codes.ticket(call.text("ticket"));
        if (ticket != null && !channel.equals(ticket.channel)) {
            throw new ApiError(422, "ticket_invalid", "验证方式已变更，请重新获取验证码");
        }
        String token;
        try {
            token = codes.verify(ticket, PURPOSE_REGISTER, call.text("code"));
        } catch (ApiError error) {
            // 短信验证码连错两次起，提示可改用邮箱。
            if ("sms".equals(channel) && "wrong_code".equals(error.errorCode) && ticket.attempts >= 2) {
                throw new ApiError(error.status, error.errorCode, "验证码错误，收不到短信可改用邮箱验证");
            }
            throw error;
        }
        if ("email".equals(channel)) ticket.data.put("email", ticket.target);
        else ticket.data.put("phone_verified", true);
        return Json.ok(Json.obj("registration_token", token));
    }

    private JSONObject completeRegistration(Call call) throws Exception {
        Codes.Ticket ticket = backend.codes.byToken(PURPOSE_REGISTER, call.text("registration_token"));
        if (ticket == null || ticket.used) {
            throw new ApiError(422, "ticket_invalid", "注册已失效，请重新获取验证码");
        }
        Accounts.Account inviter = inviter(call.text("invitation_code"));
        JSONObject pending = ticket.data;
        // 只绑定验证过的手机号或邮箱：改走邮箱验证时，填过的手机号不绑定。
        String phone = pending.optBoolean("phone_verified", false) ? pending.optString("phone", "") : "";
        String email = pending.optString("email", "");
        Accounts.Account account = backend.accounts.create(pending.optString("username"),
                pending.optString("password"), phone.isEmpty() ? null : phone,
                email.isEmpty() ? null : email);
        if (inviter != null) account.invitedBy = inviter.id;
        backend.codes.markUsed(ticket);
        JSONObject data = backend.accounts.signIn(account);
        data.put("invite_code", account.inviteCode);
        if (inviter != null) {
            data.put("inviter", Json.obj("user_id", inviter.id, "username", inviter.username()));
        }
        return Json.ok("注册成功", data);
    }

    private JSONObject passwordResetSend(Call call) throws Exception {
        Codes codes = backend.codes;
        boolean sms = "sms".equals(call.text("channel"));
        Accounts.Account account;
        String target;
        if (sms) {
            target = call.text("phone");
            if (!PHONE.matcher(target).matches()) throw new ApiError(422, "invalid_phone", "手机号格式不正确");
            account = backend.accounts.byPhone(target);
            if (account == null) throw new ApiError(404, "account_not_found", "该手机号还没有注册账号");
            if (!codes.smsAvailable) throw new ApiError(403, "sms_unavailable", "短信通道暂不可用，请改用邮箱找回");
        } else {
            target = call.text("email").toLowerCase(Locale.ROOT);
            if (!EMAIL.matcher(target).matches()) throw new ApiError(422, "invalid_email", "邮箱格式不正确");
            account = backend.accounts.byEmail(target);
            if (account == null) throw new ApiError(404, "account_not_found", "该邮箱没有绑定账号");
        }
        Codes.Ticket ticket = codes.open(PURPOSE_RESET, sms ? "sms" : "email");
        codes.send(ticket, sms ? "sms" : "email", target, codes.codeLength);
        ticket.data.put("user_id", account.id);
        JSONObject data = codes.settings(ticket, codes.codeLength);
        data.put("masked", sms ? maskPhone(target) : maskEmail(target));
        return Json.ok("验证码已发送", data);
    }

    private JSONObject passwordResetVerify(Call call) throws Exception {
        Codes.Ticket ticket = backend.codes.ticket(call.text("ticket"));
        String token = backend.codes.verify(ticket, PURPOSE_RESET, call.text("code"));
        Accounts.Account account = backend.accounts.byId(ticket.data.optInt("user_id"));
        return Json.ok(Json.obj("reset_token", token, "username", account == null ? "" : account.username()));
    }

    private JSONObject passwordResetComplete(Call call) {
        Codes.Ticket ticket = backend.codes.byToken(PURPOSE_RESET, call.text("reset_token"));
        if (ticket == null || ticket.used) throw new ApiError(422, "ticket_invalid", "重置已失效，请重新获取验证码");
        String password = call.raw("password");
        checkPassword(password);
        Accounts.Account account = backend.accounts.byId(ticket.data.optInt("user_id"));
        if (account == null) throw new ApiError(404, "account_not_found", "账号不存在");
        backend.accounts.setPassword(account, password);
        // 改密后旧会话全部作废。
        backend.accounts.closeSessions(account);
        backend.codes.markUsed(ticket);
        return Json.ok("密码已重置，请用新密码登录", Json.obj("username", account.username()));
    }

    Accounts.Account inviter(String code) {
        if (code.isEmpty()) return null;
        Accounts.Account inviter = backend.accounts.byInviteCode(code);
        if (inviter == null) throw new ApiError(422, "invalid_invitation", "邀请码无效");
        return inviter;
    }

    void checkUsername(String username) {
        int length = username.codePointCount(0, username.length());
        if (length < USERNAME_MIN || length > USERNAME_MAX) {
            throw new ApiError(422, "invalid_username", "用户名需为 " + USERNAME_MIN + "-" + USERNAME_MAX + " 个字符");
        }
        if (backend.accounts.byUsername(username) != null) {
            throw new ApiError(409, "username_taken", "用户名已被占用");
        }
    }

    static void checkPassword(String password) {
        if (password.length() < PASSWORD_MIN) {
            throw new ApiError(422, "weak_password", "密码至少 " + PASSWORD_MIN + " 位");
        }
    }

    private String checkPhone(String phone) {
        if (!PHONE.matcher(phone).matches()) throw new ApiError(422, "invalid_phone", "手机号格式不正确");
        if (backend.accounts.byPhone(phone) != null) {
            throw new ApiError(409, "phone_taken", "该手机号已注册，请直接登录");
        }
        return phone;
    }

    private String checkEmail(String raw) {
        String email = raw.toLowerCase(Locale.ROOT);
        if (!EMAIL.matcher(email).matches()) throw new ApiError(422, "invalid_email", "邮箱格式不正确");
        if (backend.accounts.byEmail(email) != null) throw new ApiError(409, "email_taken", "该邮箱已被注册");
        return email;
    }

    static String maskPhone(String phone) {
        return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
    }

    static String maskEmail(String email) {
        int at = email.indexOf('@');
        if (at <= 1) return email;
        return email.charAt(0) + "***" + email.substring(at);
    }
}
