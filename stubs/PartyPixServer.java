/*
 * Stand-in for the party's photo server, which can't be had here: it takes what the app's
 * NetworkUtil.sendImageOverSocket sends (a 1024-byte header with the UTF-16 file name, zero-padded,
 * then the JPEG bytes until the socket closes) and stores each photo in a folder.
 *
 * Start: java stubs/PartyPixServer.java <folder>
 */

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class PartyPixServer {

    static final int PORT = 1235;
    static final int HEADER_LENGTH = 1024;

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "photos");
        folder.mkdirs();
        try (ServerSocket server = new ServerSocket(PORT)) {
            System.out.println("PartyPix photo server on port " + PORT + ", storing in " + folder);
            while (true) {
                try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                    byte[] bytes = in.readAllBytes();
                    if (bytes.length < HEADER_LENGTH) {
                        System.out.println("Dropped " + bytes.length + " bytes: shorter than the header");
                        continue;
                    }
                    String name = new String(Arrays.copyOf(bytes, HEADER_LENGTH), StandardCharsets.UTF_16).replace("\0", "");
                    File photo = new File(folder, name);
                    Files.write(photo.toPath(), Arrays.copyOfRange(bytes, HEADER_LENGTH, bytes.length));
                    System.out.println("Stored " + photo + " (" + (bytes.length - HEADER_LENGTH) + " bytes)");
                }
            }
        }
    }
}
