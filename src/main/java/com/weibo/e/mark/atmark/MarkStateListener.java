package com.weibo.e.mark.atmark;

/** A list that shows a post's star: told when the post was marked or unmarked elsewhere. */
public interface MarkStateListener {
	/**
	 * Updates this list's star for the post with this weibo id.
	 */
	void markChecked(String weiboId);

	void markUnchecked(String weiboId);
}
