/*
 * A mutable pair of strings: one key and one value.
 */
package com.sina.push.response;

public final class StringPair {
    public String key;
    public String value;
}
