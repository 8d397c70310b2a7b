package com.sina.push.response;

import java.util.ArrayList;
import java.util.List;

/** One act of a push: what to do when it is opened, and its arguments. */
public final class ACTS {
    public String funName;
    /**
     * Untyped list; SmsProcess reads element 0 as a String number.
     */
    public List args = new ArrayList();
}
