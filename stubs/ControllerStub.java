/*
 * Stand-in for the machine's controller (a device, normally http://192.168.50.50 on the machine's
 * own Wi-Fi). Not the controller: a plain HTTP server on 127.0.0.1 that answers each endpoint the
 * app calls from what it was started with and what it receives, so that the app's jobs can run here.
 *
 *   java stubs/ControllerStub.java <port> <update tag> <cpu type> [capable: true|false, default true]
 *
 * /swUpdateCmd     "uCap:null" -> "uCapTrue" (capable) or "uCapFalse"; "uTag:<tag>" -> "<its tag>,<its cpu>";
 *                  "mode:<m>" -> "runModeOk"
 * /cpuBootloadCmd  frames: guard 0x5048434D, 4-byte length, command byte, payload (little-endian);
 *                  a0 unlock (start address, size), a1 data (address, block), a2 verify (CRC),
 *                  a3 reset; answers "50", and to verify "53" (CRC matches the bytes received) or
 *                  "54"; "52" for a frame without the guard
 * /spiffs, /firmware  {"success":true}, or {"success":false,"message":...} for an empty body
 * /restart         "ok"
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class ControllerStub {

    private static String tag;
    private static String cpu;
    private static boolean capable;
    private static int flashStart;
    private static byte[] flash = new byte[0];

    public static void main(String[] args) throws IOException {
        tag = args[1];
        cpu = args[2];
        capable = args.length < 4 || Boolean.parseBoolean(args[3]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/swUpdateCmd", ex -> reply(ex, command(text(ex))));
        server.createContext("/cpuBootloadCmd", ex -> reply(ex, bootload(ex.getRequestBody().readAllBytes())));
        server.createContext("/spiffs", ControllerStub::upload);
        server.createContext("/firmware", ControllerStub::upload);
        server.createContext("/restart", ex -> {
            System.out.println("/restart " + text(ex));
            reply(ex, "ok");
        });
        server.start();
        System.out.println("controller stand-in on http://127.0.0.1:" + args[0] + " tag " + tag + " cpu " + cpu + " capable " + capable);
    }

    private static String command(String body) {
        System.out.println("/swUpdateCmd " + body);
        if (body.startsWith("uCap:")) return capable ? "uCapTrue" : "uCapFalse";
        if (body.startsWith("uTag:")) return tag + "," + cpu;
        if (body.startsWith("mode:")) return "runModeOk";
        return "unknown";
    }

    private static String bootload(byte[] frame) {
        ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        if (frame.length < 9 || in.getInt() != 0x5048434D) return "52";
        int length = in.getInt();
        int command = in.get() & 0xff;
        System.out.printf("/cpuBootloadCmd command %x, length %d%n", command, length);
        switch (command) {
            case 0xa0:
                flashStart = in.getInt();
                flash = new byte[in.getInt()];
                return "50";
            case 0xa1:
                int offset = in.getInt() - flashStart;
                in.get(flash, offset, length - 4);
                return "50";
            case 0xa2:
                CRC32 crc = new CRC32();
                crc.update(flash);
                return in.getInt() == ((int) crc.getValue() ^ 0xffffffff) ? "53" : "54";
            default:
                return "50";
        }
    }

    private static void upload(HttpExchange ex) throws IOException {
        int size = ex.getRequestBody().readAllBytes().length;
        System.out.println(ex.getRequestURI().getPath() + " " + size + " bytes");
        reply(ex, size > 0 ? "{\"success\":true}" : "{\"success\":false,\"message\":\"The file is empty\"}");
    }

    private static String text(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
