/*
 * Builds a random 32-digit hex ID by stripping the hyphens from a UUID.
 */
package bap.plugins.hadoop.common;

import java.util.UUID;

/**
 * ID 工具
 */
public class IdUtil {

    /**
     * 32位小写十六进制ID, 用作行键
     */
    public static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
