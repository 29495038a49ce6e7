/*
 * Reads a server acknowledgement from XML: AnswerVO does the parsing, only its status is kept, and
 * isValid accepts "true" in any letter case, so a null or any other status counts as invalid.
 */
package com.evvonia.messangi.android.sdk.entities;

import com.evvonia.messangi.android.sdk.vo.AnswerVO;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The server's acknowledgement; valid when its status is "true", in any case.
 */
public class MessangiSimpleResponse extends AnswerVO {

    private MessangiSimpleResponse(String status) {
        super(status);
    }

    public static MessangiSimpleResponse parse(String xml) throws XmlPullParserException, IOException {
        return new MessangiSimpleResponse(AnswerVO.parse(xml).getStatus());
    }

    public boolean isValid() {
        return "true".equalsIgnoreCase(getStatus());
    }
}
