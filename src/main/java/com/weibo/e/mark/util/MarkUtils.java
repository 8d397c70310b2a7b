package com.weibo.e.mark.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.weibo.mark.activities.WebViewActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the screens: sizes, the keyboard, times, traffic, the network type, post text and the
 * stored user info ("mark_user_info").
 */
public final class MarkUtils {
    private static final Pattern URL = Pattern.compile("https?://[\\w\\-./?=&%#:~+]+");

    private MarkUtils() {
    }

    public static int dipToPx(Context context, int dip) {
        // Adding 0.5 rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5 + 0.5, which is 5
        // px.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Formats a time given in seconds since the epoch (as text) with the pattern. */
    public static String formatTime(String seconds, String pattern) {
        // The text must be a whole number of seconds. An empty or non-numeric string throws
        // NumberFormatException, which is why the refresh header checks for an empty value first.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(Long.parseLong(seconds) * 1000L));
    }

    /** Bytes as B, K or M. */
    public static String formatSize(int bytes) {
        // Examples: 1023 gives "1023B", 1536 gives "1.5K", 1048576 gives "1.0M". Locale.US keeps
        // the decimal point a dot.
        if (bytes < 1024) {
            return bytes + "B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1fK", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1fM", bytes / (1024.0 * 1024.0));
    }

    /** Start of today (local time), in seconds since the epoch. */
    public static int getTodayStart() {
        // This uses the default time zone, so "today" follows the device's local midnight.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return (int) (c.getTimeInMillis() / 1000L);
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The result is null when there is no active network; both callers check for that.
        return cm.getActiveNetworkInfo();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that is still connecting counts as neither Wi-Fi nor mobile.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobile(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** Post text from the API: links become their address, other markup is dropped. */
    public static String parseText(String text) {
        return text.replaceAll("<a[^>]*?href=\\\\?\"([^\"\\\\]+)\\\\?\"[^>]*>[\\s\\S]*?</a>", "$1")
                .replaceAll("<[^>]+>", "");
    }

    /** Post text whose web addresses open in the in-app web view when tapped. */
    public static SpannableStringBuilder formatContent(final Context context, String text) {
        // Null text yields an empty builder rather than an exception.
        SpannableStringBuilder sb = new SpannableStringBuilder(text == null ? "" : text);
        Matcher m = URL.matcher(sb);
        while (m.find()) {
            final String url = m.group();
            sb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("load_url", url);
                    // NEW_TASK is needed because the context may not be an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    public static void saveUserInfo(Context context, String uid, String nickname, String avatar, int markNum,
                                    int markerNum) {
        SharedPreferences.Editor edit = context.getSharedPreferences("mark_user_info", Context.MODE_PRIVATE).edit();
        edit.putString("mark_user_info_uid", uid);
        edit.putString("mark_user_info_nickname", nickname);
        edit.putString("mark_user_info_avatar", avatar);
        edit.putInt("mark_user_info_mark_num", markNum);
        edit.putInt("mark_user_info_marker_num", markerNum);
        // commit writes before returning, so readers right after see the new values.
        edit.commit();
    }

    private static void addToMarkCount(Context context, int delta) {
        SharedPreferences sp = context.getSharedPreferences("mark_user_info", Context.MODE_PRIVATE);
        // The count is floored at 0: decreasing from 0 leaves 0.
        sp.edit().putInt("mark_user_info_mark_num", Math.max(0, sp.getInt("mark_user_info_mark_num", 0) + delta)).commit();
    }

    /** The stored mark count, shown on the settings card, follows a mark. */
    public static void increaseMarkCount(Context context) {
        addToMarkCount(context, 1);
    }

    /** The stored mark count follows an unmark. */
    public static void decreaseMarkCount(Context context) {
        addToMarkCount(context, -1);
    }

    /** Called when a tab of the main screen is picked; nothing is kept per tab. */
    public static void onTabSelected(int tabId) {
    }
}
