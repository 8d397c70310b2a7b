/*
 * Reads small JSON server responses into result holders: parseError extracts an error code and
 * message, and parseSessionResult extracts a session result. Missing fields come back as empty
 * strings through optString. Text that is not a JSON object becomes a checked PushException
 * carrying the parser's message.
 */
package com.sina.push.parse;

import com.sina.push.error.PushException;
import com.sina.push.response.ResultInfo;
import com.sina.push.response.StringPair;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseParser {
    public static StringPair parseError(String response) throws PushException {
        StringPair result = null;
        try {
            JSONObject jobj = new JSONObject(response);
            result = new StringPair();
            result.key = jobj.optString("errno");
            result.value = jobj.optString("errmsg");
        } catch (JSONException e) {
            // parseError prints the trace before wrapping it; parseSessionResult only wraps.
            e.printStackTrace();
            throw new PushException(e.toString());
        }
        return result;
    }

    public static ResultInfo parseSessionResult(String response) throws PushException {
        ResultInfo result = null;
        try {
            JSONObject jobj = new JSONObject(response);
            result = new ResultInfo();
            result.result = jobj.optString("result");
            result.connType = jobj.optString("conn_type");
            JSONObject obj = jobj.optJSONObject("data");
            // data is optional; without it gdid is left unassigned.
            if (obj != null) {
                result.gdid = obj.optString("gdid");
            }
        } catch (JSONException e) {
            throw new PushException(e.toString());
        }
        return result;
    }
}
