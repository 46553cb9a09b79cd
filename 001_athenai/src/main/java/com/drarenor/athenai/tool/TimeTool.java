/*
 * Offers one @Tool method that formats the current time in the JVM's default zone. The format
 * gives the date, the 24-hour time, the full weekday name and the zone id, with the weekday
 * spelled in the default locale.
 */
package com.drarenor.athenai.tool;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.ai.tool.annotation.Tool;

/**
 * Tells the model the current date and time.
 */
public class TimeTool {

    @Tool(description = "获取当前的日期和时间 (current date and time)")
    public String getCurrentDateTime() {
        return ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss EEEE VV"));
    }
}
