/*
 * Empty interface in the explore package that declares no methods.
 */
package com.weibo.e.mark.explore;

public interface IndexInteractionListener {

}
