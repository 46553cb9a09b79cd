/*
 * Returns a fresh random (version 4) UUID in its 36-character hyphenated text form.
 */
package com.drarenor.athenai.utils;

import java.util.UUID;

/**
 * 标识生成器
 */
public class IdUtil {
    /**
     * 获得UUID
     */
    public static String uuid() {
        return UUID.randomUUID().toString();
    }

}
