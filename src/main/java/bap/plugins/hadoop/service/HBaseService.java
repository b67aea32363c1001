/*
 * Static helpers that run batch writes and filtered scans on an HBase table through a
 * caller-supplied Connection. Each call opens its Table in try-with-resources and closes it before
 * returning. The scan overloads all funnel into the byte-array version, where an empty start or
 * stop row means an open bound.
 */
package bap.plugins.hadoop.service;

import java.util.List;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseService {

    /**
     * 批量写入数据
     */
    public static boolean putRows(Connection connection, String tableName, List<Put> puts) throws Exception {
        try (Table table = connection.getTable(TableName.valueOf(tableName))) {
            table.put(puts);
        }
        // Returns true only when put throws nothing; failures surface as exceptions, never as
        // false.
        return true;
    }

    /**
     * 按过滤器扫描全表
     */
    public static ResultScanner scanner(Connection connection, String tableName, FilterList filterList) throws Exception {
        return scanner(connection, tableName, new byte[0], new byte[0], filterList);
    }

    /**
     * 按起止行扫描, 起始行包含在内, 空的起止行表示从第一行或到最后一行
     */
    public static ResultScanner scanner(Connection connection, String tableName, byte[] startRowKey, byte[] stopRowKey, FilterList filterList) throws Exception {
        try (Table table = connection.getTable(TableName.valueOf(tableName))) {
            Scan scan = new Scan().withStartRow(startRowKey).withStopRow(stopRowKey);
            scan.setFilter(filterList);
            // The returned scanner is left open for the caller to iterate and close.
            return table.getScanner(scan);
        }
    }

    public static ResultScanner scanner(Connection connection, String tableName, String startRowKey, String stopRowKey, FilterList filterList) throws Exception {
        // Null bounds become empty strings, which the byte-array overload treats as open ends.
        return scanner(connection, tableName, Bytes.toBytes(startRowKey == null ? "" : startRowKey), Bytes.toBytes(stopRowKey == null ? "" : stopRowKey), filterList);
    }
}
