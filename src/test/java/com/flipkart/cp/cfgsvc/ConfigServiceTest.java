/*
 * Runs ConfigServiceClientWrapper and ConfigServiceLookup against one ConfigServiceStub, started
 * in-process on a free port for the whole class, with the cfgsvc.host and cfgsvc.port system
 * properties pointing at it. Each test writes its buckets through seed, which uses credentials,
 * then reads them through a wrapper built from a bucket list alone. The service is shared across
 * tests, so each test seeds bucket names of its own.
 */
package com.flipkart.cp.cfgsvc;

import com.flipkart.kloud.config.error.ConfigServiceException;
import com.flipkart.kloud.config.stub.ConfigServiceStub;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Runs the wrapper and the lookup tool against the config service stand-in, started in-process.
 */
public class ConfigServiceTest {
    private static ConfigServiceStub service;

    @BeforeClass
    public static void startService() throws Exception {
        service = new ConfigServiceStub(0);
        // These properties are set before any wrapper is built, and the tests count on them to
        // reach this server.
        System.setProperty("cfgsvc.host", "127.0.0.1");
        System.setProperty("cfgsvc.port", String.valueOf(service.getPort()));
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @Test
    public void hostLayerWinsOverBaseAndMissingBucketsAreSkipped() throws Exception {
        seed("layered", Map.of("a", "base", "b", "base"));
        // A bucket named as the base, then an underscore and this machine's host name, layers over
        // the base: its a replaces the base's a, and b, which it lacks, still comes from the base.
        seed("layered_" + InetAddress.getLocalHost().getHostName(), Map.of("a", "host"));
        seed("second", Map.of("a", "second", "c", "second"));
        ConfigServiceClientWrapper wrapper = new ConfigServiceClientWrapper(Arrays.asList("missing", "layered", "second"));
        assertEquals("host", wrapper.get("layered", "a"));
        assertEquals("base", wrapper.get("layered", "b"));
        assertEquals(Map.of("a", "host", "b", "base"), wrapper.getAll("layered"));
        // Without a bucket name, the buckets are searched in list order, and missing is skipped: a
        // is in both layered and second, layered comes first so host wins, c is only in second,
        // and d gives null.
        assertEquals("host", wrapper.get("a"));
        assertEquals("second", wrapper.get("c"));
        assertNull(wrapper.get("d"));
        wrapper.shutdown();
    }

    @Test
    public void typedGettersReadValuesAndArrays() throws Exception {
        seed("typed", Map.of("s", "text", "i", 7, "d", 2.5, "b", true,
                "sa", List.of("x", "y"), "ia", List.of(1, 2), "da", List.of(0.5), "ba", List.of(true, false)));
        ConfigServiceClientWrapper wrapper = new ConfigServiceClientWrapper(Arrays.asList("missing", "typed"));
        assertEquals("text", wrapper.getString("s"));
        assertEquals("7", wrapper.getString("i"));
        assertEquals(Integer.valueOf(7), wrapper.getInt("i"));
        assertEquals(Double.valueOf(2.5), wrapper.getDouble("d"));
        assertEquals(Boolean.TRUE, wrapper.getBoolean("b"));
        assertEquals(List.of("x", "y"), wrapper.getStringArray("sa"));
        assertEquals(List.of(1, 2), wrapper.getIntArray("ia"));
        assertEquals(List.of(0.5), wrapper.getDoubleArray("da"));
        assertEquals(List.of(true, false), wrapper.getBooleanArray("ba"));
        // An absent key gives null from plain and array getters alike.
        assertNull(wrapper.getInt("absent"));
        assertNull(wrapper.getStringArray("absent"));
        wrapper.shutdown();
    }

    @Test
    public void createBucketsPassesForAnExistingBucketAndThrowsOtherErrors() throws Exception {
        ConfigServiceClientWrapper writer = new ConfigServiceClientWrapper(Arrays.asList("created"), "user", "secret");
        writer.createBuckets("first");
        // The service answers 409 to the second create, and the test expects no exception from it.
        writer.createBuckets("again");
        writer.shutdown();
        ConfigServiceClientWrapper unnamed = new ConfigServiceClientWrapper(Arrays.asList(""), "user", "secret");
        // An empty name gets a 400, which, unlike the existing-bucket conflict, must come out as
        // ConfigServiceException.
        assertThrows(ConfigServiceException.class, () -> unnamed.createBuckets("no name"));
        unnamed.shutdown();
    }

    @Test
    public void updatesLandAtCurrentVersionAndReachLiveWrappersUntilShutdown() throws Exception {
        seed("updated", Map.of("count", 1, "kept", "yes"));
        ConfigServiceClientWrapper live = new ConfigServiceClientWrapper(Arrays.asList("updated"), "user", "secret");
        // Seeding leaves the bucket at version 2, one step for the create and one for the update,
        // and this update must carry that version or the service answers 409. Only count is sent,
        // so kept must survive the merge.
        live.updateProperties(Map.of("updated", Map.of("count", 2)), "second update");
        ConfigServiceClientWrapper fresh = new ConfigServiceClientWrapper(Arrays.asList("updated"));
        assertEquals(Integer.valueOf(2), fresh.getInt("count"));
        assertEquals("yes", fresh.get("kept"));
        fresh.shutdown();
        // live may still hold keys read before the update, so this polls up to 50 times 100 ms for
        // a refresh to bring count 2.
        for (int i = 0; i < 50 && live.getInt("count") != 2; i++) Thread.sleep(100);
        assertEquals(Integer.valueOf(2), live.getInt("count"));
        live.shutdown();
        seed("updated", Map.of("count", 3));
        // The stub client re-reads each second, so 2.5 seconds spans two refreshes. After shutdown
        // none may land, and live keeps 2.
        Thread.sleep(2500);
        assertEquals(Integer.valueOf(2), live.getInt("count"));
    }

    @Test
    public void lookupPrintsTheValueOrSaysWhyNot() throws Exception {
        seed("lookup", Map.of("key", 42));
        assertEquals("42\n", lookup("lookup", "key")[0]);
        assertTrue(lookup("lookup", "absent")[1].contains("Exception while reading config"
                + " com.flipkart.kloud.config.error.ConfigServiceException: Config key absent not found"));
        // With one argument the tool prints a usage message to stderr.
        assertTrue(lookup("lookup")[1].startsWith("Provide bucketName and configKey"));
    }

    private static void seed(String bucketName, Map<String, Object> keys) throws Exception {
        // createBuckets passes on an existing bucket, so a bucket can be seeded again, and keys
        // that are not listed keep their values.
        ConfigServiceClientWrapper writer = new ConfigServiceClientWrapper(Arrays.asList(bucketName), "user", "secret");
        writer.createBuckets("create " + bucketName);
        writer.updateProperties(Map.of(bucketName, keys), "seed " + bucketName);
        writer.shutdown();
    }

    /**
     * Output is captured in buffers while the tool runs, and finally restores the console streams
     * even when main throws.
     */
    private static String[] lookup(String... args) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        System.setOut(new PrintStream(stdout));
        System.setErr(new PrintStream(stderr));
        try {
            ConfigServiceLookup.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] {stdout.toString(), stderr.toString()};
    }
}
