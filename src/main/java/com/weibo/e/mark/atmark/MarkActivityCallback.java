package com.weibo.e.mark.atmark;

/** The host screen learns of a post marked or unmarked on any list, by its weibo id. */
public interface MarkActivityCallback {
	/**
	 * Both methods take the weibo id that identifies the post.
	 */
	void onMarkAdded(String weiboId);

	void onMarkRemoved(String weiboId);
}
