/*
 * Logs at error level a one-line trace of the code that called printStack, listing only frames
 * from a fixed package prefix, up to printNum of them.
 */
package com.jalrevo.mlf.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintUtis {
    protected static Logger logger = LoggerFactory.getLogger(PrintUtis.class);

    private static String getStackTrace(int printNum) {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] eles = Thread.currentThread().getStackTrace();
        int num = 0;
        int printedNum = 0;
        if (eles != null) {
            for (StackTraceElement e : eles) {
                num++;
                // 跳过本工具自身的调用帧
                if (num > 3) {
                    String base = "com.jalrevo.game";
                    // Only frames from classes whose names contain com.jalrevo.game are listed,
                    // innermost first, as simple class name, method and line.
                    if (e.getClassName().indexOf(base) != -1) {
                        int start = e.getClassName().lastIndexOf(".") + 1;
                        String name = e.getClassName().substring(start);
                        sb.append("【").append(name).append(".").append(e.getMethodName()).append("()[").append(e.getLineNumber()).append("]】-->");
                        printedNum++;
                        // The limit is checked after appending, so a printNum of 0 or less still
                        // lists one matching frame; with no match, an empty string is logged.
                        if (printedNum >= printNum) {
                            break;
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    public static void printStack(int printNum) {
        logger.error(getStackTrace(printNum));
    }

}
