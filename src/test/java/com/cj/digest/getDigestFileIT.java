/*
 * Integration tests that request pages from a server on localhost:8080 and compare each response
 * with a digest computed locally over the same sample file, either Base64-encoded or as raw bytes.
 * The get helper stores each response's HTTP status in a shared field, so every status assertion
 * must come right after the request it checks.
 */
package com.cj.digest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;

/**
 * Runs the tag in Jetty, started by the build at pre-integration-test, through the example page
 * and the test page sub/tag.jsp, and checks each result against MessageDigest over the same file.
 */
public class getDigestFileIT
{
 /**
  * Relative path, resolved against the test JVM's working directory; its absolute form is also
  * sent to the page.
  */
 private static final File SAMPLE = new File("example/data/sample.txt");
 private int status;

 private String get( String path ) throws Exception {
  HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:8080/" + path).openConnection();
  status = con.getResponseCode();
  // Status 400 and above switches to the error stream, so the tests can still read the server's
  // error text for 500 responses.
  InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
  ByteArrayOutputStream out = new ByteArrayOutputStream();
  byte buf[] = new byte[4096];
  for( int n; (n = in.read(buf)) != -1; )
   out.write(buf, 0, n);
  in.close();
  return out.toString("UTF-8");
 }

 private static byte[] digest( String algorithm ) throws Exception {
  return MessageDigest.getInstance(algorithm).digest(Files.readAllBytes(SAMPLE.toPath()));
 }

 private static String base64( String algorithm ) throws Exception {
  return Base64.getEncoder().encodeToString(digest(algorithm));
 }

 @Test
 public void writesBase64OfDataFile() throws Exception {
  assertTrue(get("").contains("md5, Base64: " + base64("MD5") + "\n"));
 }

 @Test
 public void resolvesRelativeAgainstRootAndAbsoluteAsItIs() throws Exception {
  assertEquals(base64("MD5"), get("sub/tag.jsp?a=md5&f=data/sample.txt"));
  // Passing the absolute path checks that it is used as given rather than joined to the root.
  assertEquals(base64("SHA-256"), get("sub/tag.jsp?a=SHA-256&f=" + SAMPLE.getAbsolutePath()));
 }

 @Test
 public void namesFileByTrimmedBodyAndHidesIt() throws Exception {
  assertTrue(get("").contains("sha-1 named by the body: " + base64("SHA-1") + "\n"));
 }

 @Test
 public void storesUnderIdAndDeclaresVariable() throws Exception {
  String page = get("");
  // SHA-1 yields 20 bytes, and Base64 turns them into ceil(20/3) = 7 groups of 4, or 28 chars.
  assertTrue(page.contains("stored as sum:|\nsum: " + base64("SHA-1") + " (28 chars)\n"));
  assertTrue(page.contains("stored as raw:|\nraw: 16 bytes\n"));
 }

 @Test
 public void writesRawBytesWithoutEncode() throws Exception {
  assertTrue(get("").contains("md5, raw bytes: " + new String(digest("MD5")) + "\n"));
 }

 @Test
 public void reportsErrors() throws Exception {
  assertTrue(get("sub/tag.jsp?a=md5&f=data/sample.txt&b=data/sample.txt")
   .contains("You must set body or data parameter"));
  assertEquals(500, status);
  assertTrue(get("sub/tag.jsp?a=nosuch&f=data/sample.txt").contains("NoSuchAlgorithmException"));
  assertEquals(500, status);
  // With no algorithm parameter, the page is expected to fail with a NullPointerException.
  assertTrue(get("sub/tag.jsp?f=data/sample.txt").contains("NullPointerException"));
  assertEquals(500, status);
  assertTrue(get("sub/tag.jsp?a=md5&f=data/none.txt").contains("cannot read file data/none.txt"));
  assertEquals(500, status);
 }

 @Test
 public void encodesEachPaddingBranch() throws Exception {
  String md5 = get("sub/tag.jsp?a=MD5&f=data/sample.txt");
  String sha1 = get("sub/tag.jsp?a=sha-1&f=data/sample.txt");
  String sha384 = get("sub/tag.jsp?a=SHA-384&f=data/sample.txt");
  assertEquals(base64("MD5"), md5);
  assertEquals(base64("SHA-1"), sha1);
  assertEquals(base64("SHA-384"), sha384);
  // Padding follows byte count mod 3: MD5 has 16 bytes (remainder 1, "=="), SHA-1 has 20
  // (remainder 2, "="), and SHA-384 has 48 (remainder 0, no padding).
  assertTrue(md5.endsWith("==") && sha1.endsWith("=") && !sha1.endsWith("==") && !sha384.endsWith("="));
 }
}
