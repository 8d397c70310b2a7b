/*
 * Has no methods. ConfigFragment's onAttach requires the host activity to implement it.
 */
package com.weibo.e.mark.explore;

public interface ConfigInteractionListener {
}
