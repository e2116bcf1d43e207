// Stands in for the backend's phone sign-in endpoints: carrier one-tap is switched off (no carrier SDK), SMS codes work.
package com.daldenia.stub;

import org.json.JSONObject;

/**
 * phone_auth_sms_send.php sends a 6-digit code; phone_auth_sms_verify.php signs in the number's
 * account, or, for a number without one, answers a registration_ticket and no session_token;
 * phone_auth_register.php creates the account for that verified number.
 */
public final class PhoneAuthEndpoints {
    static final String PURPOSE = "phone_auth";
    /** PhoneAuthActivity draws exactly six code boxes. */
    static final int CODE_LENGTH = 6;

    private final Backend backend;

    PhoneAuthEndpoints(Backend backend) {
        this.backend = backend;
        backend.register("phone_auth_config.php",
                call -> Json.ok(Json.obj("enabled", false, "secret_info", "")));
        backend.register("phone_auth_exchange.php", call -> {
            throw new ApiError(403, "one_tap_disabled", "本机号码一键登录暂未开通，请用短信验证码登录");
        });
        backend.register("phone_auth_sms_send.php", this::smsSend);
        backend.register("phone_auth_sms_verify.php", this::smsVerify);
        backend.register("phone_auth_register.php", this::register);
    }

    private JSONObject smsSend(Call call) throws Exception {
        String phone = call.text("phone");
        boolean register = "register".equals(call.text("purpose"));
        if (!AuthEndpoints.PHONE.matcher(phone).matches()) {
            throw new ApiError(422, "invalid_phone", "手机号格式不正确");
        }
        Accounts.Account account = backend.accounts.byPhone(phone);
        if (!register && account == null) throw new ApiError(404, "not_registered", "该手机号还没有注册");
        if (register && account != null) throw new ApiError(409, "phone_taken", "该手机号已注册，请直接登录");
        Codes codes = backend.codes;
        if (!codes.smsAvailable) throw new ApiError(403, "sms_unavailable", "短信通道暂不可用，请稍后再试");
        Codes.Ticket ticket = codes.open(PURPOSE, "sms");
        codes.send(ticket, "sms", phone, CODE_LENGTH);
        ticket.data.put("phone", phone);
        JSONObject data = codes.settings(ticket, CODE_LENGTH);
        data.put("phone_masked", AuthEndpoints.maskPhone(phone));
        return Json.ok("验证码已发送", data);
    }

    private JSONObject smsVerify(Call call) throws Exception {
        Codes.Ticket ticket = backend.codes.ticket(call.text("ticket"));
        String token = backend.codes.verify(ticket, PURPOSE, call.text("code"));
        String phone = ticket.data.optString("phone");
        Accounts.Account account = backend.accounts.byPhone(phone);
        if (account != null) {
            backend.codes.markUsed(ticket);
            return Json.ok("登录成功", backend.accounts.signIn(account));
        }
        return Json.ok(Json.obj("registered", false, "registration_ticket", token,
                "phone_masked", AuthEndpoints.maskPhone(phone)));
    }

    private JSONObject register(Call call) throws Exception {
        Codes.Ticket ticket = backend.codes.byToken(PURPOSE, call.text("registration_ticket"));
        if (ticket == null || ticket.used) {
            throw new ApiError(422, "ticket_invalid", "验证已失效，请重新获取验证码");
        }
        String username = call.text("username");
        String password = call.raw("password");
        backend.auth.checkUsername(username);
        AuthEndpoints.checkPassword(password);
        Accounts.Account inviter = backend.auth.inviter(call.text("invitation_code"));
        Accounts.Account account = backend.accounts.create(username, password,
                ticket.data.optString("phone"), null);
        if (inviter != null) account.invitedBy = inviter.id;
        backend.codes.markUsed(ticket);
        JSONObject data = backend.accounts.signIn(account);
        data.put("invite_code", account.inviteCode);
        if (inviter != null) {
            data.put("inviter", Json.obj("user_id", inviter.id, "username", inviter.username()));
        }
        return Json.ok("注册成功", data);
    }
}
