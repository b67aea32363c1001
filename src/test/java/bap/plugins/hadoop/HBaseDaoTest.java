/*
 * Exercises HBaseDao against the in-process HBase from TestHBase, through the bean of one Spring
 * context shared by every test in the class. Each test uses its own table name, so no test sees
 * another's rows: tables covers create, listing, families, dropTable and deleteTable, rows covers
 * the save variants and both read shapes, and paging covers page slicing with and without a row
 * filter.
 */
package bap.plugins.hadoop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bap.plugins.hadoop.service.HBaseDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class HBaseDaoTest {

    private static AnnotationConfigApplicationContext context;
    private static HBaseDao dao;

    @BeforeClass
    public static void open() throws Exception {
        context = TestHBase.open();
        dao = context.getBean(HBaseDao.class);
    }

    @AfterClass
    public static void close() {
        context.close();
    }

    /**
     * Pairs alternating key and value arguments into a row map; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> row(String... keyValues) {
        Map<String, Object> row = new HashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put(keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    @Test
    public void tables() throws Exception {
        assertTrue(dao.createTable("t_tables", new String[]{"a", "b"}));
        // Creating an existing table returns false instead of throwing, whatever families are
        // passed.
        assertFalse(dao.createTable("t_tables", new String[]{"a"}));
        assertTrue(Arrays.asList(dao.getTables()).contains("t_tables"));
        assertTrue(dao.isTableExist("t_tables"));
        assertFalse(dao.isTableExist("t_none"));
        assertArrayEquals(new String[]{"a", "b"}, dao.getColumnFamilies("t_tables"));

        dao.saveData(Collections.singletonList(row("id", "r1", "x", "1")), "t_tables", "a");
        // After dropTable the table still exists, but the one row written to family a no longer
        // comes back.
        assertTrue(dao.dropTable("t_tables", "a"));
        assertTrue(dao.isTableExist("t_tables"));
        assertEquals(0, dao.getListData("t_tables").size());

        assertTrue(dao.deleteTable("t_tables"));
        assertFalse(dao.isTableExist("t_tables"));
        try {
            // Deleting a missing table throws, with a message prefixed by the operation and table
            // name.
            dao.deleteTable("t_tables");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("delete table=t_tables error."));
        }
    }

    @Test
    public void rows() throws Exception {
        dao.createTable("t_rows", new String[]{"f"});
        // The second map carries no id, so a generated 32-hex-digit row key is expected for it
        // below.
        assertTrue(dao.saveData(Arrays.asList(row("id", "r1", "name", "a"), row("name", "b")), "t_rows", "f"));
        // Each string is a comma-separated row matching the column array, so "r2,c" gives row r2
        // with name c; the next call, lacking id, gets a generated key.
        assertTrue(dao.saveData(new String[]{"id", "name"}, Collections.singletonList("r2,c"), "t_rows", "f"));
        assertTrue(dao.saveData(new String[]{"name"}, Collections.singletonList("d"), "t_rows", "f"));
        Put put = new Put(Bytes.toBytes("r3")).addColumn(Bytes.toBytes("f"), Bytes.toBytes("name"), Bytes.toBytes("e"));
        assertTrue(dao.saveDatas(Collections.singletonList(put), "t_rows"));

        // getColumns prefixes each column with its family and a dot, the NotFamily variant drops
        // the prefix, and id comes first in both.
        assertArrayEquals(new String[]{"id", "f.name"}, dao.getColumns("t_rows"));
        assertArrayEquals(new String[]{"id", "name"}, dao.getColumnsNotFamily("t_rows"));

        for (String column : new String[]{"f.name", "name"}) {
            List<Map<String, Object>> data = column.equals("name") ? dao.getListDataNotFamily("t_rows") : dao.getListData("t_rows");
            Map<String, String> idByName = new TreeMap<String, String>();
            for (Map<String, Object> r : data) {
                // Each row holds just its id and one name column, so no extra keys leak in.
                assertEquals(2, r.size());
                idByName.put((String) r.get(column), (String) r.get("id"));
            }
            // The TreeMap sorts by name, so this proves all five saved rows came back regardless
            // of row key order.
            assertEquals("[a, b, c, d, e]", idByName.keySet().toString());
            assertEquals("r1", idByName.get("a"));
            assertEquals("r2", idByName.get("c"));
            assertEquals("r3", idByName.get("e"));
            assertTrue(idByName.get("b").matches("[0-9a-f]{32}"));
            assertTrue(idByName.get("d").matches("[0-9a-f]{32}"));
        }
        for (boolean notFamily : new boolean[]{false, true}) {
            try {
                // Both read methods report a missing table with the same getListData prefix.
                if (notFamily) dao.getListDataNotFamily("t_none"); else dao.getListData("t_none");
                fail();
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("getListData table=t_none error."));
            }
        }
    }

    private static List<Object> ids(List<Map<String, Object>> rows) {
        List<Object> ids = new ArrayList<Object>();
        for (Map<String, Object> r : rows) {
            ids.add(r.get("id"));
        }
        return ids;
    }

    @Test
    public void paging() throws Exception {
        dao.createTable("t_page", new String[]{"f"});
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        // Rows are written in reverse, r06 down to r00, so the expected order below comes from
        // HBase's sorted row keys, not insertion order.
        for (int i = 6; i >= 0; i--) {
            data.add(row("id", "r0" + i, "n", String.valueOf(i)));
        }
        dao.saveData(data, "t_page", "f");

        // Pages are 1-based: page 1 of size 3 holds r00 to r02, page 3 holds only r06, and page 4
        // is past the end and empty.
        assertEquals(Arrays.asList("r00", "r01", "r02"), ids(dao.getPageData2Map("t_page", new FilterList(), 1, 3)));
        assertEquals(Arrays.asList("r03", "r04", "r05"), ids(dao.getPageData2Map("t_page", new FilterList(), 2, 3)));
        assertEquals(Arrays.asList("r06"), ids(dao.getPageData2Map("t_page", new FilterList(), 3, 3)));
        assertEquals(Collections.emptyList(), ids(dao.getPageData2Map("t_page", new FilterList(), 4, 3)));

        FilterList notR01 = new FilterList(new RowFilter(CompareOperator.NOT_EQUAL, new BinaryComparator(Bytes.toBytes("r01"))));
        // With r01 filtered out, paging counts only matching rows, so page 1 takes r00, r02, r03
        // and page 2 starts at r04.
        assertEquals(Arrays.asList("r00", "r02", "r03"), ids(dao.getPageData2Map("t_page", notR01, 1, 3)));
        assertEquals(Arrays.asList("r04", "r05", "r06"), ids(dao.getPageData2Map("t_page", notR01, 2, 3)));
    }
}
