/*
 * Lists the card's connection lifecycle states, each with a Chinese display label in desc.
 */
package com.prirotia.recording.card.lib.model

/**
 * 卡片状态
 */
enum class ConnectionState(val desc: String) {
    IDLE( "空闲"),
    CONNECTING( "连接中"),
    CONNECTED("已连接"),
    DISCONNECTED( "已断开"),
    FAILED("连接失败"),
    RELEASED("已释放"),
    SCANNING("扫描中"),
    RECONNECTING("重连中")
}
