/*
 * Runs an interactive console menu that fetches a download list over HTTP and saves a chosen jar
 * into the working directory, or writes launch scripts for a jar found there. Each token read in
 * main is dispatched on the shared stage field: 0 expects a menu choice, 1 a download-list number,
 * 2 a jar-list number. The list builders fill the shared tempMap with numbers starting at 1, and
 * stages 1 and 2 look the typed number up in it, so a list must be shown before its stage is
 * entered.
 */
package top.veltatro.nukkitstarter;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

public class Main {

    /**
     * Current input mode, shared by main and download; download sets it back to 0 after each
     * attempt.
     */
    private static int stage = 0;
    /**
     * Maps each number shown in the latest list to a download URL (after a server list) or a jar
     * file name (after a local jar list); cleared whenever a new list is built or 0 is entered.
     */
    private static Map<Integer, String> tempMap = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Scanner scan = new Scanner(System.in);
        sendWelcomeMsg();
        sendMenuMsg();
        stage = 0;
        // Scanner.next returns whitespace-separated tokens, so each word typed is handled as a
        // separate command.
        while (scan.hasNext()) {
            String str = scan.next();
            if (str.equals("exit")) {
                systemExit(scan);
            }
            // Checked before the stage switch, so 0 can never pick a list entry; this is why list
            // numbering starts at 1.
            if (str.equals("0")) {
                sendMenuMsg();
                tempMap.clear();
                stage = 0;
                continue;
            }
            switch (stage) {
                case 0: {
                    if (isInt(str)) {
                        int type = Integer.parseInt(str);
                        switch (type) {
                            case 0: {
                                sendMenuMsg();
                                break;
                            }
                            case 1:
                            case 2: {
                                // Choices 1 and 2 pick which remote list sendGet fetches; any
                                // non-200 reply arrives here as code 404.
                                Result result = sendGet(type);
                                switch (result.getResultCode()) {
                                    case 200: {
                                        System.out.println(sendDownloadList(result.getData()));
                                        // Stage moves to 1 only after sendDownloadList has filled
                                        // tempMap with the list's URLs.
                                        stage = 1;
                                        break;
                                    }
                                    case 404: {
                                        System.out.println(" * 下载链接失效, 请在MineBBS下反馈或加群: 123456789");
                                        System.out.println(" * 输入exit退出程序");
                                        break;
                                    }
                                    default: {
                                        System.out.println(" * 未知错误, 请在MineBBS下反馈或加群: 123456789");
                                        System.out.println(" * 输入exit退出程序");
                                        break;
                                    }
                                }
                                break;
                            }
                            case 3: {
                                File file = new File(getCurrentPath());
                                final File[] files = file.listFiles();
                                final String jarList = files == null ? null : sendJarList(files);
                                // sendJarList returns a header even when nothing matches, so an
                                // empty tempMap is what signals that no jar was found.
                                if (jarList != null && !tempMap.isEmpty()) {
                                    System.out.println(jarList);
                                    stage = 2;
                                } else {
                                    System.out.println(" * 未检测到任何Jar");
                                }
                                break;
                            }
                            default: {
                                System.out.println(" * 输入的参数无效①");
                                break;
                            }
                        }
                    } else System.out.println(" * 输入的参数不是整数");
                    break;
                }
                case 1: {
                    if (isInt(str)) {
                        int id = Integer.parseInt(str);
                        // download resets stage to 0 itself, so a second download needs the list
                        // fetched again.
                        if (tempMap.containsKey(id)) download(tempMap.get(id));
                        else System.out.println(" * 输入的参数无效②");
                    } else System.out.println(" * 输入的参数不是整数");
                    break;
                }
                case 2: {
                    if (isInt(str)) {
                        int id = Integer.parseInt(str);
                        if (tempMap.containsKey(id)) {
                            // The value here is a file name rather than a URL, because stage 2 is
                            // only reached after sendJarList fills tempMap.
                            createScript(tempMap.get(id));
                            System.out.println(" * 创建成功, 输入exit退出, 输入0调出菜单");
                            stage = 0;
                        } else System.out.println(" * 输入的参数无效③");
                    } else System.out.println(" * 输入的参数不是整数");
                }
            }
        }
        scan.close();
    }

    private static void systemExit(Scanner scanner) {
        scanner.close();
        System.exit(1);
    }

    /**
     * A File with an empty path resolves its absolute path against the working directory, so every
     * file this class reads or writes lives there.
     */
    private static String getCurrentPath() {
        File directory = new File("");
        return directory.getAbsolutePath();
    }

    /**
     * Every ".jar" in the name is replaced; for example server.jar yields server.bat and
     * server.sh, both holding the line java -jar server.jar.
     */
    private static void createScript(final String name) throws Exception {
        final String winVer = name.replace(".jar", ".bat");
        final String linuxVer = name.replace(".jar", ".sh");
        File winFile = new File(getCurrentPath() + "/" + winVer);
        File linuxFile = new File(getCurrentPath() + "/" + linuxVer);
        writeFile(winFile, name);
        writeFile(linuxFile, name);
    }

    private static void writeFile(final File file, final String name) throws Exception {
        if (!file.exists()) {
            file.createNewFile();
        }
        // FileWriter truncates an existing file, so running this again for the same jar overwrites
        // its scripts.
        final FileWriter fileWriter = new FileWriter(file);
        fileWriter.write("");
        fileWriter.flush();
        fileWriter.write("java -jar " + name);
        fileWriter.close();
    }

    private static void download(String url) throws Exception {
        int byteSum = 0;
        int byteRead = 0;

        URL obj = new URL(url);
        URLConnection conn = obj.openConnection();
        InputStream inStream = conn.getInputStream();

        // getContentLength gives -1 when the server sends no length, which turns off both the
        // percentage display and the completeness check below.
        final int size = conn.getContentLength();

        // The saved name is the text after the last slash, e.g. a URL ending in /files/a.jar is
        // saved as a.jar.
        int idx = url.lastIndexOf("/");
        String fileName = url.substring(idx + 1);
        FileOutputStream fs = new FileOutputStream(getCurrentPath() + "/" + fileName);

        byte[] buffer = new byte[1204];

        System.out.println(" 开始下载");
        System.out.print("00%");
        while ((byteRead = inStream.read(buffer)) != -1) {
            byteSum += byteRead;
            if (size > 0) {
                // Three backspaces erase the previous percentage before the new one is printed;
                // e.g. 512 of 2048 bytes gives 0.25 and prints 25%.
                System.out.print("\b\b\b");
                double percentage = (double) byteSum / size;
                System.out.print((int) (percentage * 100) + "%");
            }
            fs.write(buffer, 0, byteRead);
        }
        fs.close();
        inStream.close();
        // A short read leaves a partial file, which is deleted so it is not later listed as a
        // usable jar.
        if (size > 0 && byteSum != size) {
            new File(getCurrentPath() + "/" + fileName).delete();
            System.out.println(" \n下载失败, 文件不完整");
        } else System.out.println(" \n下载成功");
        stage = 0;
        sendMenuMsg();
    }

    private static String sendJarList(final File[] files) {
        StringBuilder sb = new StringBuilder("■■■■可选Jar列表■■■■").append("\n");
        tempMap.clear();
        int i = 1;
        for (File f : files) {
            // Matches any name containing ".jar", numbered in listFiles order starting at 1.
            if (f.getName().contains(".jar")) {
                sb.append(i).append(" - ").append(f.getName()).append("\n");
                tempMap.put(i, f.getName());
                i++;
            }
        }
        return sb.toString();
    }

    private static String sendDownloadList(Map<String, String> data) {
        tempMap.clear();
        StringBuilder sb = new StringBuilder("■■■■下载列表■■■■").append("\n");
        // A one-element array lets the lambda increment the counter, since captured locals must be
        // effectively final.
        final int[] counter = {1};
        // Keys are shown as labels and values kept as URLs; numbering follows the map's iteration
        // order, which the LinkedHashMap built in startConnection keeps in JSON order.
        data.forEach((key, value) -> {
            sb.append(counter[0]).append(" - ").append(key).append("\n");
            tempMap.put(counter[0], value);
            counter[0]++;
        });
        sb.append("■■■■下载列表■■■■");
        return sb.toString();
    }

    private static void sendWelcomeMsg() {
        System.out.println();
        System.out.println(" 欢迎使用NukkitStarter开服器 By-Sample.Dev");
        System.out.println(" 问题反馈可加群: 123456789 提交");
    }

    private static void sendMenuMsg() {
        System.out.println(" ■■■■■主菜单■■■■■");
        System.out.println("  1   - Nukkit下载列表");
        System.out.println("  2   - PowerNukkit下载列表");
        System.out.println("  3   - 创建一个启动脚本");
        System.out.println(" exit - 退出程序");
        System.out.println(" ■■■■■主菜单■■■■■");
    }

    /**
     * Types other than 1 or 2 return code 500 without sending a request; main only calls this with
     * 1 or 2.
     */
    private static Result sendGet(final int type) throws Exception {
        switch (type) {
            case 1: {
                String url = "http://downloads.example:5000/nukkitDownloadList";
                URL obj = new URL(url);
                return startConnection(obj);
            }
            case 2: {
                String url = "http://downloads.example:5000/powerNukkitDownloadList";
                URL obj = new URL(url);
                return startConnection(obj);
            }
            default: {
                return new Result(500, null);
            }
        }
    }

    private static Result startConnection(final URL obj) throws Exception {
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod("GET");
        int responseCode = con.getResponseCode();
        // Any status other than 200 is reported as 404, so main cannot tell a missing list from a
        // server error.
        if (responseCode == 200) {
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuilder response = new StringBuilder();
            // readLine drops line breaks, so the body is joined into a single string before
            // parsing.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            // Parsing into a LinkedHashMap keeps the JSON object's key order, which fixes the
            // numbering sendDownloadList shows.
            return new Result(200, JSON.parseObject(response.toString(), LinkedHashMap.class, 14));
        } else {
            return new Result(404, null);
        }
    }

    /**
     * Returns true only when the text parses as an int; numbers outside the int range also give
     * false.
     */
    private static boolean isInt(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException | NullPointerException ignored) {
            return false;
        }
    }
}
