package com.drarenor.athenai.graph.rag.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 字符串处理工具类。
 * <p>
 * 提供带重叠的文本分块功能。
 */
public class StringUtil {

    /**
     * 按指定大小（chunkSize）和重叠长度（overlapSize）将字符串分块。
     * <p>
     * 核心逻辑：
     * 1. 以chunkSize为窗口大小切分文本
     * 2. 相邻窗口之间有overlapSize的重叠部分
     * 3. 文本末尾不足chunkSize时切到末尾
     * <p>
     * 例：chunkSize=200, overlap=40, text长度=500
     * 块1: [0, 200)
     * 块2: [160, 360)   // 从200-40=160开始
     * 块3: [320, 500)   // 从360-40=320开始
     *
     * @param text        待分块的文本
     * @param chunkSize   每块的目标字符数
     * @param overlapSize 相邻块的重叠字符数
     * @return 分块后的文本列表
     */
    public static List<String> splitStringWithOverlap(String text, int chunkSize, int overlapSize) {
        List<String> result = new ArrayList<>();

        // 边界检查
        if (text == null || text.isEmpty() || chunkSize <= 0) {
            // Null or empty text, or a chunkSize of zero or less, yields an empty list.
            return result;
        }
        // 重叠不能超过块大小，否则会死循环
        overlapSize = Math.min(overlapSize, chunkSize - 1);

        int length = text.length();
        int startIndex = 0;
        while (startIndex < length) {
            int endIndex = Math.min(startIndex + chunkSize, length);
            result.add(text.substring(startIndex, endIndex));
            // Stopping here avoids a last chunk that lies wholly inside the previous one.
            if (endIndex >= length) {
                break;
            }
            startIndex = endIndex - overlapSize;
            // With a negative overlap the next start would pass endIndex and skip text. This pins
            // it to endIndex so the chunks abut.
            if (startIndex >= endIndex) {
                startIndex = endIndex;
            }
        }

        return result;
    }

}
