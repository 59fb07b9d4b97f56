/*
 * Callback that receives the integer result of the background authorization started by
 * SEManager.init.
 */
package com.iflytek.iflymeeting;

public interface SEAuthResult {
    void onAuthResult(int result);
}
