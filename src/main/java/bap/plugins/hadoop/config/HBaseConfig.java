/*
 * Exposes one HBase Connection bean built from the ZooKeeper quorum and client port properties, so
 * components that inject it share one connection.
 */
package bap.plugins.hadoop.config;

import bap.plugins.hadoop.service.HBaseUtil;

import org.apache.hadoop.hbase.client.Connection;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * HBase 连接, 同名系统属性优先于 hbase.properties
 */
@Configuration
@PropertySource("classpath:hbase.properties")
public class HBaseConfig {

    @Value("${hbase.zookeeper.quorum}")
    private String host;

    @Value("${hbase.zookeeper.property.clientPort}")
    private String port;

    /**
     * destroyMethod makes the context close the connection on shutdown, as Start does right after
     * startup.
     */
    @Bean(destroyMethod = "close")
    public Connection connection() {
        return new HBaseUtil(host, port).getConnection();
    }
}
