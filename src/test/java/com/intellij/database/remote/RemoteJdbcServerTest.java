/*
 * Runs RemoteJdbcServer as a child JVM against live local databases and checks what it prints.
 * Queries are fed on standard input, one statement per line, with any parameter values following
 * after tabs. The expected output is the detected DBMS name and version, then one line per result
 * or update count. An error line shows the error's properties. The error stream and exit code are
 * checked as well.
 */
package com.intellij.database.remote;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the server as the README does, with the driver as a jar beside the classpath.
 */
class RemoteJdbcServerTest {
  /**
   * JUnit supplies a fresh temporary directory for each test; the output files are written there.
   */
  @TempDir
  Path dir;

  /**
   * Runs the server with the given input; gives its standard output, its error stream and its exit
   * code.
   */
  private List<String> run(String input, String url, String jar, String... properties) throws Exception {
    // Uses the running JVM's own java binary, so the child runs on the same Java as the test.
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
    // Extra options such as -D flags go before -cp, so the child JVM reads them as its own options
    // and not as program arguments.
    command.addAll(Arrays.asList(properties));
    command.addAll(List.of("-cp", "target/classes" + File.pathSeparator + "target/lib/*", RemoteJdbcServer.class.getName(), url, "target/drivers/" + jar));
    Path out = dir.resolve("out"), err = dir.resolve("err");
    // Output and error go to files, not pipes, so the child cannot block on a full pipe while
    // input is still being written.
    Process process = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
    process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
    // The test relies on the server ending at end of input; without this close, waitFor could
    // block.
    process.getOutputStream().close();
    int code = process.waitFor();
    // Gives [stdout, stderr, exit code as text]; callers index these as 0, 1 and 2.
    return List.of(Files.readString(out), Files.readString(err), String.valueOf(code));
  }

  @Test
  void servesPostgres() throws Exception {
    List<String> result = run("select version()\n" +
                              "create temp table t(id uuid, doc json, b bit(3), m money)\n" +
                              "insert into t values (?, ?, ?, ?)\t0b1b5ee4-7c41-4f7e-9d6c-3a1e2f9b1c11\t{\"a\": [1, 2]}\t101\t12.5\n" +
                              "select * from t\n" +
                              "select 1 fro x\n",
                              "jdbc:postgresql://127.0.0.1:5432/test?user=postgres", "postgresql.jar");
    String[] lines = result.get(0).split("\n");
    assertTrue(lines[0].matches("POSTGRES 15\\.\\d+"), lines[0]);
    assertTrue(lines[1].startsWith("PostgreSQL 15."), lines[1]);
    // The create prints 0 and the insert prints 1, both update counts. The row follows with money
    // printed as $12.50.
    assertEquals(List.of("0", "1", "0b1b5ee4-7c41-4f7e-9d6c-3a1e2f9b1c11\t{\"a\": [1, 2]}\t101\t$12.50"), List.of(lines).subList(2, 5));
    // Position 14 points at the x of "select 1 fro x", where the syntax error is reported.
    assertTrue(result.get(0).endsWith("{hasFinalMessage=true, position=14}\n"), result.get(0));
    assertEquals("0", result.get(2));
  }

  @Test
  void servesMariaDbWithDriverLog() throws Exception {
    String input = "create temporary table t(id int, name varchar(20))\ninsert into t values (?, ?)\t1\tabc\nselect * from t\n";
    String url = "jdbc:mariadb://127.0.0.1:3306/test?user=root";
    List<String> result = run(input, url, "mariadb-java-client.jar", "-Djdbc.log.level=FINE");
    assertTrue(result.get(0).matches("MARIADB 10\\.11\\.\\d+\n0\n1\n1\tabc\n"), result.get(0));
    assertTrue(result.get(1).contains("execute query: select * from t"), result.get(1));
    // The same input without -Djdbc.log.level must show no driver log lines, so logging is off
    // unless asked for.
    assertFalse(run(input, url, "mariadb-java-client.jar").get(1).contains("execute query"));
  }

  @Test
  void endsWhenNoDriverAcceptsTheUrl() throws Exception {
    List<String> result = run("", "jdbc:nothing://127.0.0.1/test", "postgresql.jar");
    assertTrue(result.get(1).contains("jdbc:nothing://127.0.0.1/test"), result.get(1));
    // When no driver accepts the URL, the URL must appear in the error stream and the exit code
    // must be 1.
    assertEquals("1", result.get(2));
  }
}
