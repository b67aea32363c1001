/*
 * Wraps an HBase client around one lazily opened, shared Connection that is built from a ZooKeeper
 * quorum and port. Each method that opens a table or admin handle gets the connection through
 * getConnection, so it is created on first use and reopened after it is closed. The metadata
 * methods return table names, column-family names, and "family.qualifier" names taken from a
 * table's first row. The data methods turn rows into maps keyed "family.qualifier": getList reads
 * a whole table, while scanner builds a filtered scan whose ResultScanner is passed to
 * getListData, which drains and closes it. closeConn releases the shared connection.
 */
package bap.plugins.hadoop.service;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.PageFilter;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.filter.SubstringComparator;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseUtil {

    /**
     * Set once by the constructor and reused for every connection that getConnection creates.
     */
    private Configuration configuration;
    /**
     * Null until the first getConnection call, then shared by all later calls on this instance.
     */
    private Connection connection;

    /**
     * Only fills the configuration and opens nothing, so a bad host or port first shows up when
     * getConnection runs. hbase.rpc.timeout is in milliseconds, so 3600000 gives each RPC one
     * hour.
     */
    public HBaseUtil(String host, String port) {
        try {
            configuration = HBaseConfiguration.create();
            configuration.set("hbase.zookeeper.quorum", host);
            configuration.set("hbase.zookeeper.property.clientPort", port);
            //调节客户端的等待时间
            configuration.set("hbase.rpc.timeout", "3600000");
        } catch (Exception e) {
            // The error is only printed, so the object is still built.
            e.printStackTrace();
        }
    }

    public Connection getConnection() {
        // Checking isClosed as well as null lets queries run again after closeConn. If creation
        // fails, the error is printed and the old value, null or closed, is returned.
        if (connection == null || connection.isClosed()) {
            try{
                connection = ConnectionFactory.createConnection(configuration);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return connection;
    }

    public String[] getTables() throws Exception {
        List<String> list = new ArrayList<>();
        String[] arr = null;
        try {
            // try-with-resources closes the Admin handle. The shared connection stays open.
            try(Admin admin = getConnection().getAdmin()) {
                TableName[] tableNames = admin.listTableNames();
                // arr has exactly one slot per table name, so list.toArray fills this same array
                // and returns it.
                arr  = new String[tableNames.length];
                for (TableName tableName : tableNames) {
                    list.add(tableName.getNameAsString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list.toArray(arr);
    }

    public String[] getColumnFamilies(String tableName) throws Exception {
        List<String> list = new ArrayList<>();
        String[] arr = null;
        try {
            // The Table handle is used only to read the descriptor and is closed when the block
            // ends.
            try (Table table = getConnection().getTable(TableName.valueOf(tableName))) {
                TableDescriptor hTableDescriptor = table.getDescriptor();
                ColumnFamilyDescriptor[] columnFamilies = hTableDescriptor.getColumnFamilies();
                arr  = new String[columnFamilies.length];
                for (ColumnFamilyDescriptor columnFamilyDescriptor : columnFamilies) {
                    list.add(columnFamilyDescriptor.getNameAsString());
                }
            }
        } catch (Exception e) {
            String msg = String.format("getColumnFamilies table=%s error. msg=%s", tableName,e.getMessage());
            // The failure is rethrown as a plain Exception whose message carries the table name
            // and the original message.
            throw new Exception(msg);
        }

        return list.toArray(arr);

    }

    /**
     * Derives column names only from the first row the scan returns. Qualifiers that appear only
     * in later rows are missed, and an empty table gives an empty array. For example, a first row
     * with cells info:name and info:age gives ["info.name", "info.age"].
     */
    public String[] getColumns(String tableName) throws Exception {
        ResultScanner results = null;
        List<String> list = new ArrayList<>();
        try {
            try (Table table = getConnection().getTable(TableName.valueOf(tableName))) {
                Scan scan = new Scan();
                //取多少条rowKey
                scan.setCaching(1);
                results = table.getScanner(scan);
                Iterator<Result> iterator = results.iterator();
                // Only one row is read, so the scan's caching of 1 keeps the first fetch to a
                // single row.
                if (iterator.hasNext()) {
                    Result r = iterator.next();
                    for (Cell cell : r.rawCells()) {
                        // Copying the family and qualifier into right-sized arrays gives their
                        // exact bytes, whatever offset they have in the cell's backing array.
                        byte[] familyBytes = new byte[cell.getFamilyLength()];
                        CellUtil.copyFamilyTo(cell, familyBytes, 0);
                        String family = Bytes.toString(familyBytes);
                        byte[] qualifierBytes = new byte[cell.getQualifierLength()];
                        CellUtil.copyQualifierTo(cell, qualifierBytes, 0);
                        String col = Bytes.toString(qualifierBytes);
                        list.add(family+"."+col);
                    }

                }
            }
        } catch (Exception e) {
            String msg = String.format("getColumns table=%s error. msg=%s", tableName,e.getMessage());
            throw new Exception(msg);
        }

        String[] arr  = new String[list.size()];
        return list.toArray(arr);
    }

    /**
     * Scans the entire table with no filter and keeps every row in memory. Rows are fetched 1000
     * per round trip.
     */
    public List<Map<String,String>> getList(String tableName) throws Exception {
        ResultScanner results = null;
        List<Map<String,String>> list = new ArrayList<>();
        try {
            try(Table table = getConnection().getTable(TableName.valueOf(tableName))) {
                Scan scan = new Scan();
                scan.setCaching(1000);
                results = table.getScanner(scan);
                Map<String, String> map = null;
                for (Result r : results) {
                    map = new HashMap<>();
                    for (Cell cell : r.rawCells()) {
                        // Decoding with offset and length reads just this part of the cell's
                        // shared backing array.
                        String family = Bytes.toString(cell.getFamilyArray(), cell.getFamilyOffset(), cell.getFamilyLength());
                        String colName = Bytes.toString(cell.getQualifierArray(), cell.getQualifierOffset(), cell.getQualifierLength());
                        String value = Bytes.toString(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength());
                        map.put(family+"."+colName, value);
                    }
                    list.add(map);
                }
            }
        } catch (Exception e) {
            String msg = String.format("getList table=%s error. msg=%s", tableName,e.getMessage());
            throw new Exception(msg);
        } finally {
            // results may still be null if getTable or getScanner threw, hence the check before
            // closing.
            if (results != null) {
                results.close();
            }
        }
        return list;
    }

    /**
     * Hands the open ResultScanner to the caller, who is responsible for closing it. getListData
     * does this after reading.
     */
    public ResultScanner scanner(String tableName, FilterList filterList) throws Exception {
        ResultScanner results = null;
        try {
            try(Table table = getConnection().getTable(TableName.valueOf(tableName))) {
                Scan scan = new Scan();
                scan.setCaching(1000);
                scan.setFilter(filterList);
                results = table.getScanner(scan);
            }
        } catch (Exception e) {
            String msg = String.format("scan table=%s error. msg=%s", tableName, e.getMessage());
            throw new Exception(msg);
        }
        return results;
    }

    /**
     * After this, the next getConnection call opens a fresh connection.
     */
    public void closeConn() {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Reads every row from the given scanner into a map and closes the scanner in finally, even if
     * reading fails.
     */
    public List<Map<String,String>> getListData(ResultScanner results) throws Exception {
        List<Map<String,String>> list = new ArrayList<>();
        try {

            Map<String, String> map = null;
            for (Result r : results) {
                map = new HashMap<>();
                for (Cell cell : r.rawCells()) {
                    String family = Bytes.toString(cell.getFamilyArray(), cell.getFamilyOffset(), cell.getFamilyLength());
                    String colName = Bytes.toString(cell.getQualifierArray(), cell.getQualifierOffset(), cell.getQualifierLength());
                    String value = Bytes.toString(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength());
                    map.put(family+"."+colName, value);
                    // Each cell key contains a dot, so it can never equal "id". The check
                    // therefore succeeds only on a row's first cell and stores the row key once. A
                    // row "r1" with cf:a=1 becomes {"cf.a":"1","id":"r1"}, and a row with no cells
                    // gets no id.
                    if (!map.containsKey("id")) {
                        String key = Bytes.toString(cell.getRowArray(),cell.getRowOffset(), cell.getRowLength());
                        map.put("id", key);
                    }
                }
                list.add(map);
            }
        } catch (Exception e ) {
            String msg = String.format("getListData error. msg=%s", e.getMessage());
            throw new Exception(msg);
        } finally {
            if (results != null) {
                results.close();
            }
        }

        return list;
    }



    /**
     * The quorum and port come from system properties and fall back to the built-in defaults.
     */
    public static void main(String[] args) throws Exception {
        HBaseUtil hBaseUtil = new HBaseUtil(System.getProperty("hbase.zookeeper.quorum", "zk-host.example"), System.getProperty("hbase.zookeeper.property.clientPort", "2181"));
        String[] columns = hBaseUtil.getColumns("hos_obj_bigdata");
        System.out.println(Arrays.toString(columns));

        // MUST_PASS_ALL keeps a row only if both filters accept it. PageFilter runs on each region
        // server separately, so a scan that spans regions can return more than 50 rows.
        FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ALL);

        PageFilter pageFilter = new PageFilter(50L);
        filterList.addFilter(pageFilter);

        // Matches rows whose key contains this string anywhere, not only rows whose key equals it.
        RowFilter rowFilter = new RowFilter(CompareOperator.EQUAL, new SubstringComparator("2c908a9a6f0e6e68016f0e7793660006"));
        filterList.addFilter(rowFilter);

        ResultScanner scanner = hBaseUtil.scanner("hos_obj_bigdata", filterList);

        List<Map<String, String>> listData = hBaseUtil.getListData(scanner);
        System.out.println(JSON.toJSONString(listData, true));



        // Closes the shared connection after the scanner has been drained by getListData.
        hBaseUtil.closeConn();
    }


}
