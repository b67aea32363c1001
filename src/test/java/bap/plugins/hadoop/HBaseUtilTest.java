/*
 * Drives HBaseUtil directly against the test HBase, without Spring: it creates and fills a
 * two-family table through the raw Admin and Table API, then checks the table, family and column
 * listings, full and filtered reads, and the error messages for a missing table and a failing
 * scanner. It also checks that the host passed to the constructor ends up as the connection's
 * ZooKeeper quorum.
 */
package bap.plugins.hadoop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bap.plugins.hadoop.service.HBaseUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.client.metrics.ScanMetrics;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class HBaseUtilTest {

    private static Put put(String row, String family, String column, String value) {
        return new Put(Bytes.toBytes(row)).addColumn(Bytes.toBytes(family), Bytes.toBytes(column), Bytes.toBytes(value));
    }

    @Test
    public void readsTableLikeMain() throws Exception {
        // Opening and closing a context just makes sure the cluster is up and its port is set as
        // the system property read next.
        TestHBase.open().close();
        HBaseUtil util = new HBaseUtil("localhost", System.getProperty("hbase.zookeeper.property.clientPort"));
        TableName name = TableName.valueOf("t_util");
        try (Admin admin = util.getConnection().getAdmin()) {
            admin.createTable(TableDescriptorBuilder.newBuilder(name)
                    .setColumnFamily(ColumnFamilyDescriptorBuilder.of("a"))
                    .setColumnFamily(ColumnFamilyDescriptorBuilder.of("b")).build());
        }
        try (Table table = util.getConnection().getTable(name)) {
            table.put(Arrays.asList(put("k1", "a", "x", "1"), put("k1", "b", "y", "2"), put("k2", "a", "x", "3")));
        }

        assertTrue(Arrays.asList(util.getTables()).contains("t_util"));
        assertArrayEquals(new String[]{"a", "b"}, util.getColumnFamilies("t_util"));
        // Columns are family.qualifier gathered over all rows; k2 adds no new column.
        assertArrayEquals(new String[]{"a.x", "b.y"}, util.getColumns("t_util"));
        // getList rows carry no id key while getListData rows below do; TreeMap gives each map a
        // stable print order.
        assertEquals("[{a.x=1, b.y=2}, {a.x=3}]", util.getList("t_util").stream().map(TreeMap::new).toList().toString());

        FilterList filterList = new FilterList(new RowFilter(CompareOperator.EQUAL, new BinaryComparator(Bytes.toBytes("k2"))));
        // Only k2 passes the RowFilter, so one row with its id comes back.
        assertEquals("[{a.x=3, id=k2}]", util.getListData(util.scanner("t_util", filterList)).stream().map(TreeMap::new).toList().toString());

        try {
            util.getColumns("t_none");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("getColumns table=t_none error."));
        }

        // A scanner whose next always throws, to check that getListData wraps the IOException in
        // its own message.
        ResultScanner failing = new ResultScanner() {
            public Result next() throws IOException { throw new IOException("scanner timeout"); }
            public void close() { }
            public boolean renewLease() { return false; }
            public ScanMetrics getScanMetrics() { return null; }
        };
        try {
            util.getListData(failing);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("getListData error."));
        }

        HBaseUtil other = new HBaseUtil("127.0.0.1", System.getProperty("hbase.zookeeper.property.clientPort"));
        // The connection's Configuration shows the constructor's host stored as the quorum.
        assertEquals("127.0.0.1", other.getConnection().getConfiguration().get("hbase.zookeeper.quorum"));
        other.closeConn();
    }
}
