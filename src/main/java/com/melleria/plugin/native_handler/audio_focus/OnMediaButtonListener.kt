package com.melleria.plugin.native_handler.audio_focus

/**
 * 耳机按钮监听
 */
interface OnMediaButtonListener {
    /**
     * 耳机按钮事件
     * @param eventName [AudioFocusEvent] 耳机按钮事件
     */
    fun onMediaButtonEvent(eventName: String)
}
