/*
 * Holds result, connection type and gdid strings; toString prints all three.
 */
package com.sina.push.response;

public final class ResultInfo {
    public String result;
    public String connType;
    public String gdid;

    @Override
    public String toString() {
        return "ResultInfo [result=" + result + ", connType=" + connType + ", gdid=" + gdid + "]";
    }
}
