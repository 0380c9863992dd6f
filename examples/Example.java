/*
 * Shows a round trip through the config service: a wrapper built with a user name and password
 * creates the bucket demo, writes a string and an integer into it and is shut down, then a wrapper
 * built from the bucket list alone reads the keys back one at a time, all together and as an
 * integer.
 */
import com.flipkart.cp.cfgsvc.ConfigServiceClientWrapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates the bucket "demo", sets two keys on it and reads them back through the wrapper
 */
public class Example {
    public static void main(String[] args) throws Exception {
        ConfigServiceClientWrapper writer = new ConfigServiceClientWrapper(Arrays.asList("demo"), "demo-user", "demo-password");
        // The bucket has to exist before its keys can be set.
        writer.createBuckets("create the demo bucket");
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("greeting", "hello");
        properties.put("retries", 3);
        Map<String, Map<String, Object>> bucketProperties = new HashMap<String, Map<String, Object>>();
        bucketProperties.put("demo", properties);
        writer.updateProperties(bucketProperties, "set the demo keys");
        writer.shutdown();

        ConfigServiceClientWrapper reader = new ConfigServiceClientWrapper(Arrays.asList("demo"));
        System.out.println("greeting = " + reader.get("demo", "greeting"));
        System.out.println("all = " + reader.getAll("demo"));
        System.out.println("retries = " + reader.getInt("retries"));
        reader.shutdown();
    }
}
