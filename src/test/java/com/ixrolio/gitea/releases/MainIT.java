/*
 * Integration tests that start the packaged jar in a child JVM and point it at a MockWebServer
 * that is fresh for each test. Each test queues server replies in order, runs the program with
 * command-line options, and then checks the exit code, the merged console output and the requests
 * the server recorded, in arrival order. The build must set the system properties "jar" (path of
 * the packaged jar) and "version" for the child launch and the manifest check to work.
 */
package com.ixrolio.gitea.releases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.ixrolio.gitea.releases.entitys.StringKeyValue;
import com.ixrolio.gitea.releases.http.HttpRelease;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;

import okhttp3.Headers;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged jar as users do, in a child {@code java -jar} process, against a mock server.
 */
class MainIT {
    /**
     * Upload path for release id 7, which is the id that every test queues first as the reply to
     * the create request.
     */
    private static final String ASSETS = "/api/v1/repos/own/rep/releases/7/assets";

    /**
     * JUnit gives each test its own temporary directory for input files.
     */
    @TempDir
    Path dir;
    /**
     * Started before and closed after each test, so queued replies and recorded requests never
     * carry over between tests.
     */
    MockWebServer server = new MockWebServer();

    /**
     * The child's exit code and its stdout and stderr together, since run merges the two streams.
     */
    record Result(int code, String output) {
    }

    @BeforeEach
    void start() throws Exception {
        server.start();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    String serverUrl() {
        return "http://" + server.getHostName() + ":" + server.getPort();
    }

    /**
     * Replies are served in the order they are queued, one per incoming request.
     */
    void reply(int code, String body) {
        server.enqueue(new MockResponse(code, Headers.of(), body));
    }

    /**
     * Uses the running JVM's own java binary. Reads all output before waitFor so the child cannot
     * stall on a full output pipe.
     */
    Result run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-jar", System.getProperty("jar")));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        return new Result(process.waitFor(), output);
    }

    /**
     * Prepends the options every release run needs (server, token, owner, repository, tag) to the
     * test's extra arguments.
     */
    Result release(String... more) throws Exception {
        List<String> args = new ArrayList<>(List.of("-s", serverUrl(), "-t", "tok", "-o", "own", "-r", "rep", "-tn", "v1"));
        args.addAll(List.of(more));
        return run(args.toArray(new String[0]));
    }

    /**
     * Creates parent directories first, so nested names such as "folder/sub/b.txt" work.
     */
    Path file(String name, String content) throws Exception {
        Path path = dir.resolve(name);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, content);
    }

    @Test
    void helpPrintsEveryOption() throws Exception {
        Result result = run("-h");
        assertEquals(0, result.code());
        for (String option : List.of("--add-path", "--body", "--draft", "--help", "--info", "--repository-owner", "--pre-release",
                "--repository-name", "--server-url", "--token", "--target-commitish", "--title", "--tag-name")) {
            assertTrue(result.output().contains(option), option);
        }
    }

    @Test
    void infoPrintsTheJarsOwnManifest() throws Exception {
        Result result = run("-i");
        assertEquals(0, result.code());
        assertTrue(result.output().contains("Implementation-Title : gitea-releases"), result.output());
        assertTrue(result.output().contains("Implementation-Version : " + System.getProperty("version")), result.output());
    }

    /**
     * A folder holding a.txt and sub/b.txt, plus the single file c.txt, should give exactly three
     * uploads, so three upload replies follow the create reply. The missing path is reported but
     * never uploaded, so the server should see four requests in all.
     */
    @Test
    void releaseRunCreatesTheReleaseAndUploadsEveryFileOnce() throws Exception {
        file("folder/a.txt", "alpha");
        file("folder/sub/b.txt", "beta");
        Path single = file("c.txt", "gamma");
        reply(201, "{\"id\":7}");
        for (int i = 0; i < 3; i++) {
            reply(201, "{\"id\":" + i + "}");
        }
        String missing = dir.resolve("missing").toString();

        // Passes "true" for both -p and -d, which the create body is then expected to carry as
        // prerelease and draft.
        Result result = release("-ti", "Title", "-b", "Notes", "-tc", "main", "-p", "true", "-d", "true",
                "-a", dir.resolve("folder").toString(), "-a", single.toString(), "-a", missing);

        assertEquals(0, result.code(), result.output());
        assertTrue(result.output().contains("file not found " + missing), result.output());
        assertFalse(result.output().contains(missing + " add."), result.output());
        RecordedRequest create = server.takeRequest();
        assertEquals("/api/v1/repos/own/rep/releases", create.getTarget());
        assertEquals("token tok", create.getHeaders().get("Authorization"));
        JSONObject json = JSON.parseObject(create.getBody().utf8());
        assertEquals("Title", json.getString("name"));
        assertEquals("Notes", json.getString("body"));
        assertEquals("v1", json.getString("tag_name"));
        assertEquals("main", json.getString("target_commitish"));
        assertTrue(json.getBooleanValue("prerelease"));
        assertTrue(json.getBooleanValue("draft"));
        Map<String, String> contents = Map.of("a.txt", "alpha", "b.txt", "beta", "c.txt", "gamma");
        // Collects the uploaded names in a set so that the check does not depend on the order the
        // files are sent in.
        Set<String> uploaded = new TreeSet<>();
        for (int i = 0; i < 3; i++) {
            RecordedRequest upload = server.takeRequest();
            assertEquals(ASSETS, upload.getTarget());
            assertEquals("token tok", upload.getHeaders().get("Authorization"));
            String body = upload.getBody().utf8();
            // Pulls the file name from the multipart Content-Disposition header, then checks that
            // the body holds the content written for that name.
            Matcher attachment = Pattern.compile("name=\"attachment\"; filename=\"([^\"]+)\"").matcher(body);
            assertTrue(attachment.find(), body);
            assertTrue(body.contains(contents.get(attachment.group(1))), body);
            uploaded.add(attachment.group(1));
        }
        assertEquals(contents.keySet(), uploaded);
        // Four requests means no file was uploaded twice and nothing was sent for the missing
        // path.
        assertEquals(4, server.getRequestCount());
    }

    @Test
    void releaseRunWithoutAddPathCreatesOnlyTheRelease() throws Exception {
        reply(201, "{\"id\":7}");
        Result result = release();
        assertEquals(0, result.code(), result.output());
        assertEquals("/api/v1/repos/own/rep/releases", server.takeRequest().getTarget());
        assertEquals(1, server.getRequestCount());
    }

    /**
     * A 401 on create must end the run with exit code 1 before any upload is attempted.
     */
    @Test
    void refusedReleaseExitsOneAndUploadsNothing() throws Exception {
        reply(401, "{\"message\":\"token is required\"}");
        Result result = release("-a", file("a.txt", "alpha").toString());
        assertEquals(1, result.code());
        assertEquals(1, server.getRequestCount());
    }

    /**
     * The first upload gets a 500. With two files queued, the run must stop with exit code 1 after
     * that single upload.
     */
    @Test
    void refusedUploadExitsOneWithNoFurtherUpload() throws Exception {
        reply(201, "{\"id\":7}");
        reply(500, "{\"message\":\"broken\"}");
        Result result = release("-a", file("a.txt", "alpha").toString(), "-a", file("b.txt", "beta").toString());
        assertEquals(1, result.code());
        // Discards the create request so that the next request taken is the failed upload.
        server.takeRequest();
        assertEquals(ASSETS, server.takeRequest().getTarget());
        assertEquals(2, server.getRequestCount());
    }

    @Test
    void unknownOptionExitsOneWithoutNullPointer() throws Exception {
        Result result = run("-x");
        assertEquals(1, result.code());
        assertTrue(result.output().contains("Unrecognized option: -x"), result.output());
        assertFalse(result.output().contains("NullPointerException"), result.output());
    }

    /**
     * Calls the upload method directly. For a file that does not exist it returns null without
     * contacting the server.
     */
    @Test
    void attachmentOfAMissingFileIsNullAndSendsNothing() {
        File missing = dir.resolve("missing").toFile();
        assertNull(HttpRelease.createAReleaseAttachment(serverUrl(), "own", "rep", 7L, "missing", missing,
                new StringKeyValue("Authorization", "token tok")));
        assertEquals(0, server.getRequestCount());
    }
}
