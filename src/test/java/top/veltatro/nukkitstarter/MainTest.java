package top.veltatro.nukkitstarter;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Runs Main.main in the surefire working folder, as the program runs in the folder it is started in. */
public class MainTest {

    /**
     * The empty path resolves against the JVM's current folder.
     */
    private static final File WORK = new File("").getAbsoluteFile();
    /**
     * Lies beside WORK rather than inside it, so files prepared for download are never among the
     * working folder's own files.
     */
    private static final File STUB_DIR = new File(WORK.getParentFile(), "stub-data");
    private static Process stub;

    @BeforeClass
    public static void startStub() throws Exception {
        STUB_DIR.mkdirs();
        final String java = System.getProperty("java.home") + "/bin/java";
        // The stub.source property gives the server's source file, run by the java launcher of
        // this same JVM; inheritIO puts its messages in the test log.
        stub = new ProcessBuilder(java, System.getProperty("stub.source"), STUB_DIR.getPath()).inheritIO().start();
        // Polls up to 300 times at 100 ms, about 30 seconds; the first connect that succeeds shows
        // the server is listening.
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 5000)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the download stub did not start");
    }

    @AfterClass
    public static void stopStub() {
        // destroy does not wait for the process to end; a caller that needs the port free must
        // call waitFor.
        stub.destroy();
    }

    @Before
    public void emptyFolders() {
        clear(WORK);
        clear(STUB_DIR);
    }

    /**
     * Depth first, so each folder is emptied before its own delete; listFiles gives null for a
     * plain file, which ends the recursion. The folder passed in is kept.
     */
    private static void clear(final File folder) {
        final File[] files = folder.listFiles();
        if (files == null) return;
        for (File f : files) {
            clear(f);
            f.delete();
        }
    }

    /**
     * System.in is replaced on every call and never restored; System.out is restored in finally,
     * so a throwing main still leaves the console intact.
     */
    private static String run(final String typed) throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(typed.getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] write(final File file, final int size) throws Exception {
        file.getParentFile().mkdirs();
        final byte[] bytes = new byte[size];
        // Seeding with the size makes the bytes repeatable and lets files of different sizes be
        // told apart by content.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    @Test
    public void startScriptsForAChosenJar() throws Exception {
        write(new File(WORK, "server-a.jar"), 10);
        write(new File(WORK, "server-b.jar"), 10);
        write(new File(WORK, "notes.txt"), 10);
        final String output = run("3\n2\n");
        assertTrue(output.contains("server-a.jar") && output.contains("server-b.jar"));
        assertFalse(output.contains("notes.txt"));
        // Captures the name listed as entry 2 without assuming which jar sorts second.
        final Matcher chosen = Pattern.compile("2 - (\\S+)\\.jar").matcher(output);
        assertTrue(chosen.find());
        for (String ending : new String[]{".bat", ".sh"}) {
            final File script = new File(WORK, chosen.group(1) + ending);
            // The script must hold exactly this command, with no trailing newline.
            assertEquals("java -jar " + chosen.group(1) + ".jar", new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));
        }
        assertTrue(output.contains("创建成功"));
    }

    @Test
    public void inputChecksAndBackToMenu() throws Exception {
        write(new File(WORK, "server.jar"), 10);
        // abc is not a number, 7 is no menu entry, 3 opens the jar list, 9 is out of its range, 0
        // returns to the menu, and 7 is rejected there again.
        final String output = run("abc\n7\n3\n9\n0\n7\n");
        assertTrue(output.contains("输入的参数不是整数"));
        assertTrue(output.contains("输入的参数无效③"));
        final String afterBack = output.substring(output.indexOf("输入的参数无效③"));
        assertTrue(afterBack.contains("主菜单"));
        assertTrue("0 forgets the jar list: 7 is a menu number again", afterBack.contains("输入的参数无效①"));
        assertTrue(output.indexOf("输入的参数无效①") < output.indexOf("输入的参数无效③"));
    }

    @Test
    public void downloadsTheChosenFileOfEachList() throws Exception {
        write(new File(STUB_DIR, "nukkit/nukkit-1.jar"), 3000);
        final byte[] nukkit = write(new File(STUB_DIR, "nukkit/nukkit-2.jar"), 5000);
        write(new File(STUB_DIR, "powerNukkit/power-1.jar"), 4000);
        final byte[] power = write(new File(STUB_DIR, "powerNukkit/power-2.jar"), 6000);
        // Picks entry 2 of list 1, then entry 2 of list 2; each download must return to the main
        // menu for the next choice to be read.
        final String output = run("1\n2\n2\n2\n");
        assertArrayEquals(nukkit, Files.readAllBytes(new File(WORK, "nukkit-2.jar").toPath()));
        assertArrayEquals(power, Files.readAllBytes(new File(WORK, "power-2.jar").toPath()));
        assertFalse(new File(WORK, "nukkit-1.jar").exists() || new File(WORK, "power-1.jar").exists());
        // The limit -1 keeps trailing empty pieces, so 3 pieces means exactly two success
        // messages.
        assertEquals(3, output.split("下载成功", -1).length);
        assertTrue(output.substring(output.lastIndexOf("下载成功")).contains("主菜单"));
    }

    @Test
    public void aBrokenOffDownloadIsNoSuccess() throws Exception {
        stopStub();
        // Waits until the process has ended so that port 5000 is free to bind below.
        stub.waitFor();
        final byte[] list = "{\"cut.jar\":\"http://downloads.example:5000/cut.jar\"}".getBytes(StandardCharsets.UTF_8);
        try (ServerSocket server = new ServerSocket(5000, 5, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try {
                    // The first connection gets the whole list; the second gets 500 bytes while
                    // 1000 are claimed, so the client meets end of stream early.
                    answer(server, list, list.length);
                    answer(server, new byte[500], 1000);
                } catch (IOException ignored) {
                }
            }).start();
            final String output = run("1\n1\n");
            assertTrue(output.contains("下载失败"));
            assertFalse(output.contains("下载成功") || new File(WORK, "cut.jar").exists());
        } finally {
            // The ServerSocket is already closed here, since try-with-resources closes it before
            // finally runs.
            startStub();
        }
    }

    /** Answers one request with the body, claiming the given length, then breaks off. */
    private static void answer(final ServerSocket server, final byte[] body, final int length) throws IOException {
        try (Socket socket = server.accept()) {
            // One read takes in the request so the client sees its request accepted; it is not
            // parsed.
            socket.getInputStream().read(new byte[4096]);
            final String head = "HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + length + "\r\n\r\n";
            socket.getOutputStream().write(head.getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().write(body);
        }
    }

    @Test
    public void listErrors() throws Exception {
        write(new File(STUB_DIR, "powerNukkit/power-1.jar"), 10);
        // List 1 has no folder, so the server answers 404; list 2 has one entry, so 9 is out of
        // range.
        final String output = run("1\n2\n9\n");
        assertTrue(output.contains("下载链接失效"));
        assertTrue(output.contains("输入的参数无效②"));
        assertFalse(output.contains("开始下载"));
    }
}
