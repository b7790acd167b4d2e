/*
 * Holds the signed-in user's fields as the server sends them, plus helpers that read verification,
 * admin and order state from int flags; most flags count as set only when exactly 1. The login
 * token is sealed with AES-GCM under a per-installation key kept in the default shared
 * preferences. encryptLoginToken fills login_token_encrypted from login_token. getLoginToken
 * decrypts it back lazily when only the encrypted form is present.
 */
package garteto;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import singletons.MyApplication;

/**
 * The signed-in user as the server sends it. The login token travels in login_token and is kept on
 * disk only encrypted, in login_token_encrypted: the field is protected, and AppMediator.saveUserFile
 * leaves protected fields out.
 */
public class UserProfile implements Serializable {

    public long userid = 0;
    public int campusid = 0;
    public String first_name = "";
    public String last_name = "";
    public String email = "";
    public String phone_number = "";
    public String picture_url = "";
    /** "E" email, "G" Google, "S" campus sign-on. */
    public String registration_type = "";
    public int phone_verified = 0;
    public int email_verified = 0;
    public int is_admin = 0;
    public int is_disabled = 0;

    public int balance = 0;
    public int has_mealplancard = 0;
    public int has_creditcard_1 = 0;
    public int has_creditcard_2 = 0;
    public String creditcard_1_type = "";
    public String creditcard_2_type = "";
    public String creditcard_1_last4 = "";
    public String creditcard_2_last4 = "";
    /** 0 campus card / meal plan, 1 card 1, 2 card 2. */
    public int payment_method_default = 0;

    public int email_receipts = 0;
    public int opt_in_marketing = 0;
    public int opt_in_loyalty = 0;

    public int points = 0;
    public int challenges_level = 0;
    public int points_base_per_order = 0;
    public int points_reorder_bonus = 0;
    public int points_consecutivedays_bonus = 0;
    public int points_rateorder_bonus = 0;
    public int points_open_message = 0;
    public int rated_app = 0;

    public String referral_code = "";
    public int number_of_referrals = 0;
    public int number_of_referrals_converted = 0;

    public String announcement_message = "";
    public String announcement_message_referral = "";

    /** The current (or last) order, whose status the home screen shows. */
    public Order last_order = null;
    /** The order just placed. */
    public Order last_order_placed = null;
    public long last_orderid = 0;
    public int pending_orders_count = 0;

    protected String login_token = null;
    public String login_token_encrypted = null;

    public String getLoginToken() {
        // Decrypts at most once per object: after a success login_token is set and later calls
        // skip this step. The method returns an empty string when there is no token or when
        // decryption fails.
        if (login_token == null && login_token_encrypted != null) decryptLoginToken();
        return login_token != null ? login_token : "";
    }

    /** The login token is kept on disk encrypted with this installation's own AES key. */
    private static SecretKeySpec tokenKey() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        String stored = prefs.getString("PrefTokenKey", "");
        // The key is created on first use as 32 random bytes (AES-256) and stored in Base64 under
        // PrefTokenKey. commit writes synchronously, so the key exists before any token is sealed
        // with it. Every later call decodes that same key; if the preference is cleared, tokens
        // encrypted earlier can no longer be read.
        if (stored.length() == 0) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            stored = Base64.encodeToString(key, Base64.NO_WRAP);
            prefs.edit().putString("PrefTokenKey", stored).commit();
        }
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }

    public void encryptLoginToken() {
        if (login_token == null) return;
        try {
            // A fresh 12-byte IV is drawn for every encryption, because GCM must never reuse an IV
            // under the same key.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, tokenKey(), new GCMParameterSpec(128, iv));
            // doFinal returns the ciphertext with the 128-bit (16-byte) authentication tag
            // appended.
            byte[] sealed = cipher.doFinal(login_token.getBytes(StandardCharsets.UTF_8));
            // The output layout is the IV followed by the ciphertext and tag. A 20-byte token
            // gives 12 + 20 + 16 = 48 bytes before Base64 encoding.
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            login_token_encrypted = Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            // On failure the exception is only logged, and login_token_encrypted keeps its
            // previous value.
            Utilities.logException(e);
        }
    }

    /** Reads login_token back from login_token_encrypted; false when that cannot be done. */
    public boolean decryptLoginToken() {
        if (login_token_encrypted == null || login_token_encrypted.length() == 0) return false;
        try {
            byte[] in = Base64.decode(login_token_encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are taken as the IV and the rest as the sealed text, mirroring
            // the layout written by encryptLoginToken.
            cipher.init(Cipher.DECRYPT_MODE, tokenKey(), new GCMParameterSpec(128, in, 0, 12));
            login_token = new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            // Any failure returns false and leaves login_token untouched. This includes a tag
            // mismatch caused by a different key or altered data.
            return false;
        }
    }

    public boolean isUserAdmin() {
        return is_admin == 1;
    }

    public boolean isPhoneVerified() {
        return phone_verified == 1;
    }

    public boolean isEmailVerified() {
        return email_verified == 1;
    }

    public String getProfileImageUrl() {
        return picture_url != null ? picture_url : "";
    }

    /** An order is current until it is picked up or delivered (or refunded). */
    public boolean hasCurrentOrder() {
        Order o = last_order;
        // No order, an order id of 0 or a refunded order all mean there is no current order.
        if (o == null || o.orderid == 0 || o.isrefunded == 1) return false;
        // For delivery the statuses are compared as ordered numbers, so any status below delivered
        // counts as current. A takeout order is current at any status other than picked up.
        return o.isDelivery() ? o.order_status < Order.DELIVERY_STATUS_DELIVERED
                : o.order_status != Order.TAKEOUT_STATUS_PICKEDUP;
    }

    /** The ordinal of ApiUrls.TakeoutOrderStatus the current order is at. */
    public int getCurrentTakeoutOrderStatus() {
        // Returns 0 when there is no last order.
        return last_order != null ? last_order.order_status : 0;
    }

    /** The ordinal of ApiUrls.DeliveryOrderStatus the current order is at. */
    public int getCurrentDeliveryOrderStatus() {
        // Reads the same order_status field as the takeout getter, and also returns 0 when there
        // is no last order.
        return last_order != null ? last_order.order_status : 0;
    }
}
