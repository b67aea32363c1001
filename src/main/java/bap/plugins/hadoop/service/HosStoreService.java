/*
 * Sets up the HBase tables of an object store: one sequence table holding a row per bucket, and
 * one object table per bucket named by the prefix plus the bucket. Table creation and row writes
 * go through the injected HBaseDao.
 */
package bap.plugins.hadoop.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("hosStoreService")
public class HosStoreService {

    // 序列表
    private static final String SEQ_TABLE = "hos_seq";

    // 序列表列簇
    private static final String SEQ_FAMILY = "s";

    // 桶对象表前缀
    private static final String OBJ_TABLE_PREFIX = "hos_obj_";

    // 桶对象表列簇
    private static final String OBJ_FAMILY = "m";

    @Autowired
    private HBaseDao hBaseDao;

    /**
     * 创建序列表
     */
    public void createSeqTable() throws Exception {
        hBaseDao.createTable(SEQ_TABLE, new String[]{SEQ_FAMILY});
    }

    /**
     * 创建桶对象表, 新建时在序列表中登记该桶, 序列从0开始
     */
    public void createBucketStore(String bucket) throws Exception {
        // The sequence row is written only when createTable returns true, so running this again
        // for an existing bucket leaves its sequence untouched.
        if (hBaseDao.createTable(OBJ_TABLE_PREFIX + bucket, new String[]{OBJ_FAMILY})) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("id", bucket);
            row.put("seq", "0");
            hBaseDao.saveData(Collections.singletonList(row), SEQ_TABLE, SEQ_FAMILY);
        }
    }
}
