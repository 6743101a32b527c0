package com.lanrarix;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Runs S3Proxy (target/s3proxy.jar, copied there by Maven) over a temporary folder, with the
 * buckets "templates" and "captures", and points the s3.* settings at it.
 */
public class TestS3Proxy {

    private static Process process;
    public static File baseDir;

    public static void start() throws Exception {
        int port = TestServices.freePort();
        baseDir = Files.createTempDirectory("s3").toFile();
        new File(baseDir, "templates").mkdir();
        new File(baseDir, "captures").mkdir();
        File props = new File(baseDir, "s3proxy.properties");
        Files.writeString(props.toPath(), "s3proxy.endpoint=http://127.0.0.1:" + port + "\ns3proxy.authorization=aws-v2-or-v4\n"
                + "s3proxy.identity=test\ns3proxy.credential=testsecret\njclouds.provider=filesystem\n"
                + "jclouds.filesystem.basedir=" + baseDir + "\n");
        process = new ProcessBuilder("java", "-jar", "target/s3proxy.jar", "--properties", props.getPath())
                .redirectErrorStream(true).redirectOutput(new File(baseDir.getParentFile(), baseDir.getName() + ".log")).start();
        System.setProperty("s3.endpoint", "http://127.0.0.1:" + port);
        System.setProperty("s3.accessKey", "test");
        System.setProperty("s3.secretKey", "testsecret");
        System.setProperty("s3.templateBucket", "templates");
        System.setProperty("s3.captureBucket", "captures");
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("S3Proxy did not start");
    }

    public static void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
