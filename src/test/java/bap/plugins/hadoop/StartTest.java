/*
 * Checks that starting the plug-in context sets up the sequence table and the default bigdata
 * bucket, and that a second start keeps exactly one sequence row.
 */
package bap.plugins.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bap.plugins.hadoop.service.HBaseDao;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class StartTest {

    @Test
    public void startCreatesSeqTableAndDefaultBucketOnceAndCanRunAgain() throws Exception {
        // The second pass reopens the context on the same cluster; a second sequence row would
        // mean setup ran its insert again.
        for (int i = 0; i < 2; i++) {
            try (AnnotationConfigApplicationContext context = TestHBase.open()) {
                HBaseDao dao = context.getBean(HBaseDao.class);
                assertTrue(dao.isTableExist("hos_obj_bigdata"));
                List<Map<String, Object>> seq = dao.getListData("hos_seq");
                assertEquals(1, seq.size());
                assertEquals("bigdata", seq.get(0).get("id"));
                assertEquals("0", seq.get(0).get("s.seq"));
                assertEquals(Collections.emptyList(), dao.getListData("hos_obj_bigdata"));
            }
        }
    }
}
