/*
 * Opens the user's profile in WebViewActivity when the avatar is tapped, passing a profile URL
 * built from the uid as "load_url". The uid is fixed when the listener is made, and an empty uid
 * still opens the page with nothing after the path prefix.
 */
package com.weibo.e.mark.explore;

import android.content.Intent;
import android.view.View;

import com.weibo.mark.activities.WebViewActivity;

final class UserProfileClickListener implements View.OnClickListener {
    UserProfileClickListener(ConfigFragment f, String uid) {
        fragment = f;
        this.uid = uid;
    }
    final ConfigFragment fragment;
    final String uid;
    @Override
    public void onClick(View v) {
        final Intent intent = new Intent(fragment.getActivity(), WebViewActivity.class);
        intent.putExtra("load_url", "http://weibo.cn/u/" + uid);
        fragment.getActivity().startActivity(intent);
    }
}
