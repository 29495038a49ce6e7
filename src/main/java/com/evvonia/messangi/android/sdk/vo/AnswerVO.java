package com.evvonia.messangi.android.sdk.vo;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The server's acknowledgement, {@code <response><status>true</status></response>}; the request
 * succeeded when the status is "true", in any case.
 */
public class AnswerVO {

    private final String status;

    public AnswerVO(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public static AnswerVO parse(String xml) throws XmlPullParserException, IOException {
        return new AnswerVO(XmlEntries.readEntry(XmlEntries.open(xml), "response").get("status"));
    }
}
