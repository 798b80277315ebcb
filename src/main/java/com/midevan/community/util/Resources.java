/*
 * Supplies the default avatar drawable id and its width, and reads an asset file into a string.
 */
package com.midevan.community.util;

import android.content.Context;

import com.midevan.community.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Resources {

    public static int getDefaultUserPhoto() {
        return R.drawable.iv_community_avatar;
    }

    public static int getDefaultUserPhotoWidth() {
        return 48; // using pixels directly, hopefully not going to break with 2x or 3x screens
    }

    public static String getAssetAsString(Context aContext, String aName) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(aContext.getAssets().open(aName)));
            String line;
            StringBuilder buffer = new StringBuilder();
            // readLine strips each line terminator and a '\n' is appended after every line, so
            // CRLF becomes LF and any non-empty result ends in a newline.
            while ((line = in.readLine()) != null) {
              buffer.append(line).append('\n');
            }
            return new String(buffer);
          } catch (IOException e) {
            // A missing or unreadable asset yields an empty string instead of an exception.
            return "";
          } finally {
            if (in != null) {
              try {
                in.close();
              } catch (Throwable t) {
                // silently ignore
              }
            }
      }
    }
}
