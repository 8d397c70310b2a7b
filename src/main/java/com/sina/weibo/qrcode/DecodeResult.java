/*
 * Immutable decode result that pairs the decoded text with a format code, RESULT_FORMATE_QRCODE
 * (1) or RESULT_FORMATE_BARCODE (2).
 */
package com.sina.weibo.qrcode;

import java.io.Serializable;

/**
 * Class Name: DecodeResult.java
 * Describe:解码后的结果
 */
public class DecodeResult implements Serializable {
    
    private static final long serialVersionUID = -8651548619481830908L;
    /**
     * 结果类型: 二维码
     */
    public static final int RESULT_FORMATE_QRCODE = 1;
    /**
     * 结果类型: 条形码
     */
    public static final int RESULT_FORMATE_BARCODE = 2;
    private String mText;
    /**
     * Holds whatever int the constructor received, unchecked; getFormat returns it as is.
     */
    private int mResultFormate;

    public DecodeResult(String text, int resultFormate) {
        mText = text;
        mResultFormate = resultFormate;
    }

    public int getFormat() {
        return mResultFormate;
    }

    public String getText() {
        return mText;
    }

}
