/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.interfaces.rcsp.translation;

import com.jieli.bluetooth.bean.translation.TranslationResult;

public interface AITranslationCallback {
    void onStart();

    void onStop(int code, String message);

    void onTranslateResult(TranslationResult result);

    void onTranslateError(long id, int code, String message);
}
