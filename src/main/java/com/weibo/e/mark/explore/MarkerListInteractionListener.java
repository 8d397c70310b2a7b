/*
 * Empty interface that the fragment's host activity must implement; onAttach checks it.
 */
package com.weibo.e.mark.explore;

public abstract interface MarkerListInteractionListener
{
}
