package com.midevan.community.util;

import java.io.InputStream;

import org.apache.http.entity.mime.content.InputStreamBody;

/**
 * A stream part whose length is known, so the multipart entity can send a Content-Length.
 */
public class InputStreamKnownSizeBody extends InputStreamBody {

    private final int mLength;

    public InputStreamKnownSizeBody(InputStream aInputStream, int aLength, String aMimeType, String aFilename) {
        super(aInputStream, aMimeType, aFilename);
        mLength = aLength;
    }

    @Override
    public long getContentLength() {
        return mLength;
    }
}
