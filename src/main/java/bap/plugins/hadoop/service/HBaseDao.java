/*
 * Wraps a shared HBase Connection with table administration, schema inspection, bulk writes and
 * scan-based reads. Administrative calls open a short-lived Admin and data calls open a Table,
 * each closed by try-with-resources, while writes and filtered scans go through static
 * HBaseService helpers. Reads turn every cell into a string entry of a per-row map with the row
 * key under "id", and writes do the reverse, taking "id" as the row key. Paging is emulated:
 * getStartRowKey walks the earlier pages through getDate to find where a page begins, and
 * getPageData2Map then scans one page from that key.
 */
package bap.plugins.hadoop.service;

import bap.plugins.hadoop.common.IdUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.PageFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose injected Connection is reused by every method and is not closed anywhere in
 * this class.
 */
@Service
public class HBaseDao {

    /**
     * 连接HBase
     */
    @Autowired
    private Connection connection;

    /**
     * 创建表
     */
    @Transactional
    public boolean createTable(String tableName, String[] families) throws Exception {
        // Returns false without changing anything when the table already exists; any failure is
        // rethrown as a plain Exception whose message carries the table name and the original
        // message.
        try (Admin admin = connection.getAdmin()) {
            if (admin.tableExists(TableName.valueOf(tableName))) {
                return false;
            } else {
                // 创建表描述符
                HTableDescriptor tableDesc = new HTableDescriptor(TableName.valueOf(tableName));
                // 添加列簇描述符
                for (int i = 0; i < families.length; i++) {
                    HColumnDescriptor hcolumnDescriptor = new HColumnDescriptor(families[i]);
                    // One version per cell means a later Put to the same row and column replaces
                    // the stored value instead of keeping history.
                    hcolumnDescriptor.setMaxVersions(1);
                    tableDesc.addFamily(hcolumnDescriptor);
                }
                // 创建表
                admin.createTable(tableDesc);
            }
        }catch (Exception e){
            String msg = String.format("create table=%s error. msg=%s", tableName, e.getMessage());
            throw new Exception(msg);
        }
        return true;
    }

    /**
     * 获取所有表名
     */
    public String[] getTables() throws Exception {
        List<String> list = new ArrayList<String>();
        String tableNames[] = null;
        try(Admin admin = connection.getAdmin()) {
                TableName[] listTableNames = admin.listTableNames();
                // Sized from the table count so that toArray fills this array in place.
                tableNames = new String[listTableNames.length];
                for (TableName name: listTableNames) {
                    list.add(name.getNameAsString());
                }
            }catch (Exception e) {
                // Errors here are printed, not rethrown.
                e.printStackTrace();
            }
        return list.toArray(tableNames);
    }


    /**
     * 获取列簇
     */
    public String[] getColumnFamilies(String tableName) throws Exception {
        List<String> list = new ArrayList<String>();
        String columnFamilies[] = null;
        // Names come from the table descriptor, so families that hold no data are listed too.
        try (Table table = connection.getTable(TableName.valueOf(tableName))) {
                 TableDescriptor hTableDescriptor = table.getDescriptor();
                 ColumnFamilyDescriptor[] columns = hTableDescriptor.getColumnFamilies();
                 columnFamilies = new String[columns.length];
                 for (ColumnFamilyDescriptor column: columns) {
                     list.add(column.getNameAsString());
                 }
        }catch (Exception e) {
           String msg = String.format("getColumnFamilies table=%s error. msg=%s", tableName, e.getMessage());
           throw new Exception(msg);
        }
        return list.toArray(columnFamilies);
    }


    /**
     *  获取列
     */
    public String[] getColumns(String tableName) throws Exception {
        ResultScanner results = null;
        List<String> list = new ArrayList<String>();
        // The "id" entry comes first and stands for the row key, matching the "id" key that the
        // read methods fill and saveData consumes.
        list.add("id");
        try (Table table = connection.getTable(TableName.valueOf(tableName))) {
                Scan scan = new Scan();
				// Caching one row keeps the fetch small because only the first row is inspected;
				// columns that appear only in later rows are therefore not reported.
				scan.setCaching(1);
                results = table.getScanner(scan);
                // 只读取第一行
                Iterator<Result> iterator = results.iterator();
                if (iterator.hasNext()) {
                    Result r = iterator.next();
                    for (Cell cell : r.rawCells()) {
                        byte[] familyBytes = new byte[cell.getFamilyLength()];
                        CellUtil.copyFamilyTo(cell, familyBytes,0);
                        String family = Bytes.toString(familyBytes);
                        //获取列
                        byte[] qualifierBytes = new byte[cell.getQualifierLength()];
                        CellUtil.copyQualifierTo(cell,qualifierBytes, 0);
                        String col = Bytes.toString(qualifierBytes);
                        // Entries take the "family.qualifier" form, e.g. family info with
                        // qualifier name gives "info.name", the same keys getListData produces.
                        list.add(family+"."+col);
                    }
                }
            } catch (Exception e) {
               String msg = String.format("getColumns table=%s error. msg=%s", tableName, e.getMessage());
               throw new Exception(msg);
            }
        String strs[] = new String[list.size()];
        return list.toArray(strs);
    }

    /**
     * 获取列
     */
    public String[] getColumnsNotFamily(String tableName) throws Exception {
        ResultScanner results = null;
        List<String> list = new ArrayList<String>();
        // Same first-row sampling as getColumns, but only qualifiers are kept, so one qualifier
        // used in two families appears twice.
        list.add("id");
        try (Table table = connection.getTable(TableName.valueOf(tableName))) {
            Scan scan = new Scan();
            scan.setCaching(1);
            results = table.getScanner(scan);
            // 只读取第一行
            Iterator<Result> iterator = results.iterator();
            if (iterator.hasNext()) {
                Result r = iterator.next();
                for (Cell cell : r.rawCells()) {
                    //获取列
                    byte[] qualifierBytes = new byte[cell.getQualifierLength()];
                    CellUtil.copyQualifierTo(cell,qualifierBytes, 0);
                    String col = Bytes.toString(qualifierBytes);
                    list.add(col);
                }
            }
        } catch (Exception e) {
            String msg = String.format("getColumns table=%s error. msg=%s", tableName, e.getMessage());
            throw new Exception(msg);
        }
        String[] strs = new String[list.size()];
        return list.toArray(strs);
    }

    /**
     * 获取所有数据
     */
    public List<Map<String, Object>>  getListData(String tableName)throws Exception{
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        ResultScanner results = null;
        Map<String, Object> map = null; //按行存储
        // Scans the whole table with no limit, so every row is held in memory as a map.
        try (Table table = connection.getTable(TableName.valueOf(tableName))){
            Scan scan = new Scan();
            results = table.getScanner(scan);
            for (Result r : results) {
                map = new HashMap<String, Object>();
                for (Cell cell : r.rawCells()) {
                    //获取列族
                    String family =  Bytes.toString(cell.getFamilyArray(), cell.getFamilyOffset(), cell.getFamilyLength());
                    //获取列
                    String colName = Bytes.toString(cell.getQualifierArray(), cell.getQualifierOffset(), cell.getQualifierLength());
                    //获取值
                    String value = Bytes.toString(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength());
                    // The row key is read from the first cell only, since every cell of one Result
                    // belongs to the same row.
                    map.put(family+"."+colName, value);
                    if(!map.containsKey("id")){
                        String key = Bytes.toString(cell.getRowArray(), cell.getRowOffset(), cell.getRowLength());
                        map.put("id", key);
                    }
                }
                list.add(map);
            }
        }catch (Exception e) {
            String msg = String.format("getListData table=%s error. msg=%s", tableName, e.getMessage());
            throw new Exception(msg);
        }finally {
            // The scanner is opened inside the try, so it is closed here even when reading fails.
            if(results != null){
                results.close();
            }
        }
        return list;
    }

    /**
     * Same as getListData but keyed by qualifier alone, so equal qualifiers from different
     * families overwrite one another within a row's map.
     */
    public List<Map<String, Object>> getListDataNotFamily(String tableName) throws Exception {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        ResultScanner results = null;
        Map<String, Object> map = null; //按行存储
        try (Table table = connection.getTable(TableName.valueOf(tableName))){
            Scan scan = new Scan();
            results = table.getScanner(scan);
            for (Result r : results) {
                map = new HashMap<String, Object>();
                for (Cell cell : r.rawCells()) {
                    //获取列
                    String colName = Bytes.toString(cell.getQualifierArray(), cell.getQualifierOffset(), cell.getQualifierLength());
                    //获取值
                    String value = Bytes.toString(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength());
                    map.put(colName, value);
                    if(!map.containsKey("id")){
                        String key = Bytes.toString(cell.getRowArray(), cell.getRowOffset(), cell.getRowLength());
                        map.put("id", key);
                    }
                }
                list.add(map);
            }
        }catch (Exception e) {
            String msg = String.format("getListData table=%s error. msg=%s", tableName, e.getMessage());
            throw new Exception(msg);
        }finally {
            if(results != null){
                results.close();
            }
        }
        return list;
    }

    /**
     * 判断表是否存在
     */
    public boolean isTableExist(String tableName)throws Exception{
        try (Admin admin = connection.getAdmin()){
        return admin.tableExists(TableName.valueOf(tableName));
        }catch (Exception e){
            String msg =String.format("table exist=%s error. msg=%s", tableName, e.getMessage());
            throw new Exception(msg);
        }
    }

    /**
     * 删除表
     */
    @Transactional
    public boolean deleteTable(String tableName) throws Exception {
        try (Admin admin = connection.getAdmin()) {
            // HBase requires a table to be disabled before it can be deleted, so these two calls
            // must stay in this order; a missing table fails and is reported as an Exception.
            admin.disableTable(TableName.valueOf(tableName));
            admin.deleteTable(TableName.valueOf(tableName));
        }catch (Exception e) {
            String msg =String.format("delete table=%s error. msg=%s", tableName, e.getMessage());
            throw new Exception(msg);
        }
        return true;
    }

    /**
     * 清空表
     */
    @Transactional
    public boolean dropTable(String tableName,String family) throws Exception {
        try (Admin admin = connection.getAdmin()) {
            admin.disableTable(TableName.valueOf(tableName));
            // Truncation also needs a disabled table; passing true removes every row while keeping
            // the existing region split points.
            admin.truncateTable(TableName.valueOf(tableName), true);
        }catch (Exception e) {
           String msg =String.format("drop table=%s error. msg=%s", tableName, e.getMessage());
            throw new Exception(msg);
        }
        return true;
    }

    /**
     * 新增数据
     */
    @Transactional
    public boolean saveData(List<Map<String, Object>> data,String tableName,String family)throws Exception {
        List<Put> puts = new ArrayList<Put>();
        for(Map<String, Object> map : data) {
            Put put = null;
            // An "id" entry becomes the row key, with a null id turned into the empty string;
            // without one, a key from IdUtil.uuid() is used, so such a map is written as a new
            // row.
            if (map.containsKey("id")) {
                put = new Put(Bytes.toBytes(map.get("id") == null ? "" : map.get("id").toString()));
            } else {
                put = new Put(Bytes.toBytes(IdUtil.uuid()));
            }
            for (String key : map.keySet()) {
                if(key.equals("id")){
                    continue;
                }
                // Every other entry goes into the single given family, its value written via
                // toString with null stored as an empty string; e.g. {id=7, name=Tom} gives row
                // "7" with column family:name = "Tom".
                put.addColumn(Bytes.toBytes(family), Bytes.toBytes(key), Bytes.toBytes(map.get(key) == null ? "" : map.get(key).toString()));
            }
            puts.add(put);
        }
        return HBaseService.putRows(connection, tableName, puts);
    }

    @Transactional
    public boolean saveDatas(List<Put> data,String tableName)throws Exception {
        return HBaseService.putRows(connection, tableName, data);
    }

    @Transactional
    public boolean saveData(String[] rows,List<String> values,String tableName,String family)throws Exception {
        List<Put> puts = new ArrayList<Put>();

        // rows holds the column names, and each values entry is one comma-separated record whose
        // fields line up with those names by position.
        List<String> asList = Arrays.asList(rows);
        boolean isExistId =asList.contains("id");
        // index is -1 when there is no "id" column, so the skip check below matches no field.
        int index=asList.indexOf("id");

        for(int i = 0;i<values.size();i++) {
            String valueStr=values.get(i);
            String[] valueArr=valueStr.split(",");
            Put put = null;
            if (isExistId) {
                // e.g. rows {"id","name"} and record "7,Tom" give row key "7" and column name =
                // "Tom"; without an id column a generated uuid becomes the key.
                put = new Put(Bytes.toBytes(valueArr[index] == null ? "" : valueArr[index]));
            } else {
                put = new Put(Bytes.toBytes(IdUtil.uuid()));
            }

            // Fields are matched to rows[j] by position; the id field is left out because it
            // already serves as the row key.
            for (int j = 0 ;j<valueArr.length;j++) {
                if(j==index){
                    continue;
                }
                put.addColumn(Bytes.toBytes(family), Bytes.toBytes(rows[j]), Bytes.toBytes(valueArr[j] == null ? "" : valueArr[j]));
            }
            puts.add(put);
        }
        return HBaseService.putRows(connection, tableName, puts);
    }

    /**
     * 获取查询行数
     */
    private  int getTotalNUM(String tableName,FilterList filterList)throws Exception {
        // Counts matching rows by walking a full filtered scan, so the cost grows with the size of
        // the result.
        int totalNUM = 0;
        ResultScanner results = HBaseService.scanner(connection, tableName, filterList);
        for (Result r : results) {
            totalNUM++;
        }
        return totalNUM;
    }

    /**
     * Returns an empty list when the requested page lies beyond the data, which getStartRowKey
     * signals with a null start key.
     */
    public List<Map<String, Object>> getPageData2Map(String tableName, FilterList filterList, int page, int pagesize)throws Exception {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // The page-size limit is combined with the caller's filters so that a row must pass both.
        PageFilter pageFilter = new PageFilter(pagesize);
        FilterList allList = new FilterList(FilterList.Operator.MUST_PASS_ALL, pageFilter, filterList);
        String startRowkey = getStartRowKey(tableName, filterList, page, pagesize);
        if (startRowkey == null) {
            return list;
        }
        // Scans from the computed start key with an empty stop key; map keys are qualifiers plus
        // "id" for the row key, as in getListDataNotFamily.
        ResultScanner results = HBaseService.scanner(connection, tableName, Bytes.toBytes(startRowkey), Bytes.toBytes(""), allList);
        HashMap<String, Object> map=null;  //按行存储
        for (Result r : results) {
            map=new HashMap<String, Object>();
            for (Cell cell : r.rawCells()) {
                //获取列
                String colName = Bytes.toString(cell.getQualifierArray(), cell.getQualifierOffset(), cell.getQualifierLength());
                //获取值
                String value = Bytes.toString(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength());
                map.put(colName, value);
                if(!map.containsKey("id")){
                    String key = Bytes.toString(cell.getRowArray(), cell.getRowOffset(), cell.getRowLength());
                    map.put("id", key);
                }
            }
            list.add(map);
        }
        return list;
    }

    /**
     * 根据page获取指定页的起始行, 该页没有数据时返回null
     */
    public  String getStartRowKey(String tableName,FilterList filterList,int page,int pagesize)throws Exception{
        // Pages 1 and below begin at the empty key, so no scanning is needed to find them.
        if (page <= 1) {
            return "";
        }
        String startRowKey = null;
        ResultScanner result = null;
        // Each pass fetches pagesize+1 rows from the current start, and the extra row is the first
        // row of the next page. E.g. page 3 with pagesize 10: pass 1 reads rows 1 to 11 and keeps
        // row 11's key; pass 2 reads rows 11 to 21 and returns row 21's key, where page 3 begins.
        for(int i=1; i<page; i++) {
           // startRowKey is still null on the first pass.
           result = getDate(tableName,filterList,startRowKey, (pagesize+1));
            Iterator<Result> iterator = result.iterator();
            Result next=null;
            int count=0;
            while (iterator.hasNext()){
                next = iterator.next();
                count++;
            }
            // Reading no more than pagesize rows, zero included, means nothing follows the current
            // page, so the requested page is empty; otherwise next holds the extra row, whose key
            // becomes the new start.
            if (count <= pagesize) {
                return null;
            }
            startRowKey = Bytes.toString(next.getRow());
        }
        return startRowKey;
    }

    /**
     * 获取指定页的数据
     */
    public ResultScanner getDate(String tableName,FilterList filterList,String startRowKey, int pagesize)throws Exception {
        try {
            // The PageFilter limit and the caller's filters must both pass; the returned scanner
            // is left for the caller to iterate and close.
            Filter filter = new PageFilter(pagesize);
            FilterList plist = new FilterList(FilterList.Operator.MUST_PASS_ALL, filter, filterList);
            return HBaseService.scanner(connection, tableName, startRowKey, "", plist);
        } catch (Exception e) {
            String msg =String.format("获取指定页的数据报错", tableName, e.getMessage());
            throw new Exception(msg);
        }
    }

}
