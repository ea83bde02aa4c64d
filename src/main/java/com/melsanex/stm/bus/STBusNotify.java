/*
 * Bus event carrying an int code, a text string, or both. Constructors that omit one leave the
 * code at 0 or the text null, so a receiver must allow for either being unset.
 */
package com.melsanex.stm.bus;

public class STBusNotify {

    private int mCode = 0;

    private String mText = null;

    public STBusNotify(int code) {

        mCode = code;

    }

    public STBusNotify(String txt) {

        mText = txt;

    }

    public STBusNotify(String txt, int code) {

        mCode = code;
        mText = txt;

    }

    public STBusNotify() {

        this(0);

    }

    public int getCode() {

        return mCode;

    }

    public void setCode(int code) {

        mCode = code;

    }

    public String getText() {

        return mText;

    }

    public void setText(String txt) {

        mText = txt;

    }

}
