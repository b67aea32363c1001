/*
 * Lazily starts one in-process ZooKeeper, HBase master and region server under a temp directory in
 * target, then hands each caller a fresh Spring context scanning bap.plugins.hadoop. The static
 * port doubles as the started flag, and open is synchronized so concurrent first calls start only
 * one cluster. The port is published as a system property so HBaseConfig's placeholder resolves to
 * it.
 */
package bap.plugins.hadoop;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A real HBase (ZooKeeper, master and region server) started in-process once per test JVM, under target/.
 */
public class TestHBase {

    private static String port;

    /**
     * Starts HBase on first use and opens the plug-in as Start does, pointed at it.
     */
    public static synchronized AnnotationConfigApplicationContext open() throws Exception {
        if (port == null) {
            File dir = Files.createTempDirectory(Paths.get("target"), "hbase").toFile().getAbsoluteFile();
            Configuration conf = HBaseConfiguration.create();
            port = String.valueOf(new MiniZooKeeperCluster(conf).startup(new File(dir, "zk")));
            conf.set("hbase.rootdir", new File(dir, "root").toURI().toString());
            conf.set("hbase.zookeeper.property.clientPort", port);
            conf.set("hbase.unsafe.stream.capability.enforce", "false");
            // A value of -1 disables the master and region server web UIs.
            for (String key : new String[]{"hbase.master.info.port", "hbase.regionserver.info.port"}) {
                conf.set(key, "-1");
            }
            // Port 0 lets the OS pick free RPC ports for the master and region server.
            for (String key : new String[]{"hbase.master.port", "hbase.regionserver.port"}) {
                conf.set(key, "0");
            }
            LocalHBaseCluster cluster = new LocalHBaseCluster(conf, 1, 1);
            cluster.startup();
            // Polls until the master is initialized, so callers do not race an unready master.
            while (cluster.getActiveMaster() == null || !cluster.getActiveMaster().isInitialized()) {
                Thread.sleep(200);
            }
            System.setProperty("hbase.zookeeper.property.clientPort", port);
        }
        return new AnnotationConfigApplicationContext("bap.plugins.hadoop");
    }
}
