/*
 * Runs once when Spring has finished injecting this bean, preparing storage in a fixed order:
 * first the sequence table is created, then the default bucket "bigdata", both through the
 * injected HosStoreService.
 */
package bap.plugins.hadoop.config;

import bap.plugins.hadoop.service.HosStoreService;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class StartInit implements InitializingBean {

    @Autowired
    @Qualifier("hosStoreService")
    HosStoreService  hosStoreService;

    @Override
    public void afterPropertiesSet() throws Exception {
        // 服务启动初始化启动序列表
        hosStoreService.createSeqTable();

        // 服务初始化创建默认bucketName
        hosStoreService.createBucketStore("bigdata");
    }
}
