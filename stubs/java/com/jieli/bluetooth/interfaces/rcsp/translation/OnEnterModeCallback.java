/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.interfaces.rcsp.translation;

import com.jieli.bluetooth.bean.translation.TranslationMode;

public interface OnEnterModeCallback {
    void onResult(TranslationMode mode, boolean isEnter);
}
