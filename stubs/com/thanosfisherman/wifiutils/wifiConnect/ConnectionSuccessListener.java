/*
 * Stand-in for WifiUtils' ConnectionSuccessListener (not served by Maven Central).
 */
package com.thanosfisherman.wifiutils.wifiConnect;

import androidx.annotation.NonNull;

public interface ConnectionSuccessListener {
    void success();

    void failed(@NonNull ConnectionErrorCode errorCode);
}
