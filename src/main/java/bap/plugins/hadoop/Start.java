package bap.plugins.hadoop;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 启动插件: 扫描 bap.plugins.hadoop 创建组件 (StartInit 随之运行), 然后关闭
 */
public class Start {

    public static void main(String[] args) {
        // Closing at once also closes the HBase connection, through the bean's destroy method.
        new AnnotationConfigApplicationContext("bap.plugins.hadoop").close();
    }
}
