package com.velnotix.yisuobao;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.Toast;

import com.velnotix.elocsdk.ElocSDK;
import com.velnotix.elocsdk.ble.BleEngine;
import com.velnotix.elocsdk.ble.error.BleNotEnabled;
import com.velnotix.elocsdk.ble.error.BleNotSupportException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens: unit conversion, error texts, the BLE engine, toasts and
 * server dates.
 */
public class Tools {

    public static int dp2px(int dp, Context context) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static int sp2px(int sp, Context context) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()) + 0.5f);
    }

    /**
     * Negative codes are HttpTask's network failures. Other codes are looked up as the string
     * "error_" + code, e.g. error_1031; a code without its own string gets the generic text.
     */
    public static String getErrorText(Context context, int code) {
        if (code < 0) {
            return context.getString(R.string.error_network);
        }
        int id = context.getResources().getIdentifier("error_" + code, "string", context.getPackageName());
        if (id == 0) {
            return context.getString(R.string.error_unknown, code);
        }
        return context.getString(id);
    }

    /**
     * Returns null when the device has no BLE or Bluetooth is off. Unless silent, the user is told
     * so, and Bluetooth is switched on for the next try.
     */
    public static BleEngine getBleEngineSafe(Activity activity, boolean silent) {
        try {
            return ElocSDK.INSTANCE.getBleEngine(activity);
        } catch (BleNotSupportException e) {
            if (!silent) {
                showToast(activity, R.string.ble_not_supported, Toast.LENGTH_LONG);
            }
        } catch (BleNotEnabled e) {
            if (!silent) {
                showToast(activity, R.string.ble_not_enabled, Toast.LENGTH_LONG);
                ElocSDK.INSTANCE.enableBle(activity);
            }
        }
        return null;
    }

    /**
     * Parses the server's "yyyy-MM-dd HH:mm:ss" dates, which are in GMT+8 as DataManager writes them.
     */
    public static Date getDate(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        return format.parse(date);
    }

    /**
     * May be called from any thread; the toast is posted to the main thread.
     */
    public static void showToast(final Context context, final int resId, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, duration).show();
            }
        });
    }

    public static void showToast(final Context context, final String text, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }
}
