/*
 * Empty public interface; it declares no methods for implementers to provide.
 */
package com.weibo.e.mark.explore;

public interface HotListInteractionListener
{
}
