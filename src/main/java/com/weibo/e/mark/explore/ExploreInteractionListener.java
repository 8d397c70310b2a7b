/*
 * Marker interface the host activity must implement for ExploreFragment to attach.
 */
package com.weibo.e.mark.explore;

public interface ExploreInteractionListener {
}
