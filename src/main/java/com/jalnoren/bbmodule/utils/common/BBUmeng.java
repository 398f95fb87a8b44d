/*
 * Single-method callback taking one path string, so a lambda or method reference fits it.
 */
package com.jalnoren.bbmodule.utils.common;

/**
 * 友盟更新地址的回调.
 */
public interface BBUmeng {
    void getUrlInfo(String path);
}
