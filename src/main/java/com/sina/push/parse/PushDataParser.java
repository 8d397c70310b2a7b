/*
 * Turns the JSON payload of a pushed message into a PushDataPacket, keeping the raw json and using
 * source as the message id. The app-id and mps object are required. Title and content accept
 * either a structured object or a plain string, tried in that order. Optional acts and extra fill
 * the button list and the key-value extras. A JSONException that these fallbacks do not handle is
 * rethrown unchecked through sneakyThrow.
 */
package com.sina.push.parse;

import com.sina.push.response.ACTS;
import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.util.Logger;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析push方式下payload的json 字符串
 *
 */
public final class PushDataParser {
    public static PushDataPacket parse(String source, String json) {
        PushDataPacket result = new PushDataPacket();
        result.json = json;
        result.msgId = source;
        try {
            // getJSONObject and getInt throw when mps or app-id is missing, which ends the parse.
            JSONObject jobj = new JSONObject(json);
            JSONObject mps = jobj.getJSONObject("mps");
            int appid = jobj.getInt("app-id");
            result.appId = appid;
            MPS rmps = new MPS();
            result.setMps(rmps);
            // optString gives an empty string for absent keys.
            rmps.badge = mps.optString("badge");
            rmps.sound = mps.optString("sound");
            rmps.icon = mps.optString("icon");
            rmps.launchImage = mps.optString("launch-image");
            rmps.displayType = mps.optString("display");
            // isNull is true both for a missing key and for a JSON null, so actButton is set only
            // when a value is present.
            if ( !mps.isNull("act-button")) {
                String act_button = mps.getString("act-button");
                rmps.actButton = act_button == null ? "" : act_button;
            }

            try {
                // A structured title carries loc-key and loc-args, and each arg is added in array
                // order.
                JSONObject title = mps.getJSONObject("title");
                rmps.titleKey = title.getString("loc-key");
                JSONArray titles = title.getJSONArray("loc-args");
                for (int k = 0; k < titles.length(); k++) {
                    rmps.addTitle(titles.getString(k));
                }
            } catch (JSONException e) {
                // Any failure in the structured form, including a title that is a plain string,
                // falls back to the key normal and adds the title string.
                rmps.titleKey = "normal";
                rmps.addTitle(mps.getString("title"));
            }

            // Content type code: a media base of 20, 30, 40 or 50 (0 for other types) plus 1 for
            // url, 2 for bin or 3 for text. For example, image/png with a url gives 21, and
            // localized content without a type is 10.
            int con_type = 0;
            try {
                // 图片: image/png, 语音: audio/x-wav, 视频: video/mp4, 压缩包: application/zip
                JSONObject content = mps.getJSONObject("content");
                if ( !content.isNull("type")) {
                    String type = content.getString("type");
                    if ("image/png".equals(type)) {
                        con_type = 20;
                    } else if ("audio/x-wav".equals(type)) {
                        con_type = 30;
                    } else if ("video/mp4".equals(type)) {
                        con_type = 40;
                    } else if ("application/zip".equals(type)) {
                        con_type = 50;
                    }
                    if ( !content.isNull("desc")) {
                        rmps.desc = content.getString("desc");
                    }

                    // Only the first present of url, bin and text is used, checked in that order.
                    if ( !content.isNull("url")) {
                        con_type++;
                        rmps.data = content.getString("url");
                    } else if ( !content.isNull("bin")) {
                        con_type += 2;
                        rmps.data = content.getString("bin");
                    } else if ( !content.isNull("text")) {
                        con_type += 3;
                        rmps.data = content.getString("text");
                        // text also requires tts; a missing tts throws and lands in the catch
                        // below.
                        rmps.tts = content.getString("tts");
                    }
                    rmps.type = con_type;
                } else {
                    // No type means localized content: loc-key and loc-args are copied when
                    // present.
                    con_type = 10;
                    rmps.type = con_type;
                    if ( !content.isNull("loc-key")) {
                        rmps.contentKey = content.getString("loc-key");
                    }
                    if ( !content.isNull("loc-args")) {
                        JSONArray loc_args = content.getJSONArray("loc-args");
                        for (int k = 0; k < loc_args.length(); k++) {
                            String arg = loc_args.getString(k);
                            rmps.contentArgs.add(arg);
                        }
                    }
                }
            } catch (JSONException e) {
                // For plain string content, getJSONObject throws before con_type changes, so type
                // ends up 0.
                rmps.data = mps.getString("content");
                rmps.type = con_type;
            }
            if ( !jobj.isNull("acts")) {
                // 支持多个按钮
                JSONArray acts_array = jobj.getJSONArray("acts");
                // 得到整个按钮的个数
                int array_len = acts_array.length();
                Logger.warn("act.length=" + array_len);
                String[] strArr;
                // 一个按钮记录
                ACTS each_act;
                // Each act is a comma-separated string: the first part is the function name and
                // the rest are its arguments, so "open,a,b" gives funName open and args a, b.
                // String.split drops trailing empty parts.
                for (int i = 0; i < array_len; i++) {
                    // 获得每个按钮记录
                    each_act = new ACTS();
                    strArr = acts_array.getString(i).split(",");
                    Logger.warn("strArr[0]=" + strArr[0]);
                    each_act.funName = strArr[0];
                    int strarr_len = strArr.length;
                    for (int j = 1; j < strarr_len; j++) {
                        Logger.warn("strArr[" + j + "]=" + strArr[j]);
                        each_act.args.add(strArr[j]);
                    }
                    result.acts.add(each_act);
                }
            }
            if ( !jobj.isNull("extra")) {
                JSONObject extra = jobj.getJSONObject("extra");

                // Each extra value is read with getString and stored in extras under its own key.
                Iterator<String> iter = extra.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = extra.getString(key);
                    result.extras.putString(key, value);
                }
            }

        } catch (JSONException e) {
            // Any other JSONException, such as a missing app-id or mps, escapes unchecked, so no
            // partial packet is returned.
            throw sneakyThrow(e);
        }
        return result;
    }

    // 不声明受检异常地向上抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
