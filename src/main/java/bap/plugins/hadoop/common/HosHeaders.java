package bap.plugins.hadoop.common;

/**
 * HOS 公共Headers
 */
public interface HosHeaders {
    //文件ranges
    String        REQUEST_RANGE                 = "x-hos-range";

    // 文件ID
    String        COMMON_OBJ_ID                 = "x-hos-id";

    //桶
    String        COMMON_BUCKET_NAME            = "x-hos-bucket";

    // object attribute前缀
    String        COMMON_ATTR_PREFIX            = "x-hos-attr_";

    //文件大小
    String        RESPONSE_OBJ_LENGTH           = "x-hos-length";

    // key
    String        COMMON_OBJ_KEY                = "x-hos-key";

    //桶
    String        COMMON_OBJ_BUCKET             = "x-hos-bucket";
}
