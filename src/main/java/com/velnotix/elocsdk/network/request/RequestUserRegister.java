/*
 * Registers a user by POST. It sends the username, password, client credentials, zone, code,
 * reg_from "app", a timestamp in seconds and a signature. The signature is two rounds of MD5
 * written as lowercase hex, built by sign from the username, the timestamp and a secret. The same
 * time value is both signed and sent as timestamp.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.ElocSDK;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.UrlParams;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class RequestUserRegister extends HttpRequest {

    public RequestUserRegister(String username, String password, String zone, String code) {
        // Uses the current time in whole seconds; the five-argument form lets a caller fix the
        // time.
        this(username, password, zone, code, System.currentTimeMillis() / 1000);
    }

    public RequestUserRegister(String username, String password, String zone, String code, long time) {
        super("POST", URI_USER_REGISTER, new UrlParams(KEY_USERNAME, username)
                .addParam(KEY_PASSWORD, password)
                .addParam(KEY_CLIENT_ID, ElocSDK.INSTANCE.getClientId())
                .addParam(KEY_CLIENT_SECRET, ElocSDK.INSTANCE.getClientSecret())
                .addParam(KEY_SIGN, sign(username, password, "YOUR_SIGN_KEY", time))
                .addParam(KEY_TIMESTAMP, time)
                .addParam(KEY_ZONE, zone)
                .addParam(KEY_CODE, code)
                .addParam(KEY_REG_FROM, REG_FROM));
    }

    // md5hex(md5hex(phone + time + secret) + secret); the password is not part of the signature
    public static String sign(String phone, String password, String secret, long time) {
        // The inner input joins phone, time as decimal digits and secret with no separator, and
        // Locale.US keeps %d in ASCII digits. For phone "123", time 10 and secret "s" the inner
        // input is "12310s"; its hex digest with "s" appended is then hashed again.
        return toHex(toMD5(String.format("%s%s", toHex(toMD5(String.format(Locale.US, "%s%d%s",
                phone, time, secret))), secret)));
    }

    private static String toHex(byte[] value) {
        // Each byte needs two hex characters, so a 16-byte MD5 digest becomes 32 characters.
        char[] result = new char[value.length << 1];
        for (int i = 0; i < value.length; ++i) {
            // Shifting a signed byte copies its sign bit, so the 0xF mask keeps only the high
            // nibble. Byte 0xAB (-85) gives index 10 high and 11 low, which is "ab".
            result[i << 1] = HEX[(value[i] >> 4) & 0xF];
            result[(i << 1) | 1] = HEX[value[i] & 0xF];
        }
        return String.copyValueOf(result);
    }

    private static byte[] toMD5(String s) {
        try {
            // "UTF8" is a Java alias for UTF-8. On an encoding exception the trace is printed and
            // null is returned.
            return toMD5(s.getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] toMD5(byte[] value) {
        try {
            // On a NoSuchAlgorithmException the trace is printed and null is returned.
            return MessageDigest.getInstance(MD5).digest(value);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static final String URI_USER_REGISTER = "/user";

    private static final String KEY_PASSWORD = "password";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_CLIENT_SECRET = "client_secret";
    private static final String KEY_ZONE = "zone";
    private static final String KEY_CODE = "code";
    private static final String KEY_REG_FROM = "reg_from";
    private static final String KEY_SIGN = "sign";
    private static final String KEY_TIMESTAMP = "timestamp";

    private static final String REG_FROM = "app";

    private static final String MD5 = "MD5";

    /**
     * The digits are lower case, so the hex strings built here are lowercase.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();
}
