/*
 * Handles the user-info reply for ConfigFragment.loadUserInfo. It pulls the uid, avatar, nickname
 * and two counts out of the "data" object, saves them with MarkUtils.saveUserInfo, and then calls
 * refreshUserInfo to redraw the card. Failure callbacks and parse exceptions are ignored, so the
 * card keeps its stored values.
 */
package com.weibo.e.mark.explore;

import com.weibo.e.mark.api.ApiCallback;
import com.weibo.e.mark.util.MarkUtils;

import org.json.JSONObject;

final class UserInfoCallback implements ApiCallback {
    final ConfigFragment fragment;
    UserInfoCallback(ConfigFragment f) {
        fragment = f;
    }

    @Override
    public void onVolleyError(String action, com.android.volley.VolleyError error) {

    }

    @Override
    public void onException(String action, Exception e) {

    }

    @Override
    public void onSuccess(String action, JSONObject response) {
        try {
            final JSONObject data = response.optJSONObject("data");
            if (null != data) {
                // The uid is whatever follows "uid=" in avatarUrl. For example, "…?uid=123" splits
                // into two parts and gives "123". No "uid=", or more than one, yields a different
                // count and an empty uid.
                final String[] avatarSplit = data.optString("avatarUrl").split("uid=");
                final String uid = 2 == avatarSplit.length ? avatarSplit[1] : "";
                String avatar = data.optString("avatar_large");
                String nickname = data.optString("authorNickname");
                int markNum = data.optInt("markNum");
                int markerNum = data.optInt("markerNum");
                MarkUtils.saveUserInfo(
                        fragment.getActivity(), uid, nickname, avatar, markNum, markerNum);
                // Saving comes first, because refreshUserInfo reads the values back from
                // preferences rather than from this reply.
                fragment.refreshUserInfo();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onFailure(String action, JSONObject error) {

    }
}
