package local;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the desktop "workstation" companion program of the Wi-Fi link: a TCP client of the
 * phone's server that runs the handshake (syn, user cgws1, the challenge answered with the shared
 * key) and then pull (the phone's entries as XML) or push (XML to the phone). The key is AES over
 * the first 16 bytes of the shared secret (zero-padded), the phone's CgApplication.oneDriveKey.
 * Start by hand:
 * java local.Workstation HOST PORT pull | java local.Workstation HOST PORT push FILE.xml
 */
public final class Workstation implements Closeable {
    /** The secret both programs carry. */
    public static final String SECRET = "1..2.56.3.I_x4";
    public final Socket socket;
    public final BufferedReader in;
    public final Writer out;
    private final SecretKeySpec key;

    public Workstation(String host, int port, String secret) throws IOException {
        socket = new Socket(host, port);
        socket.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        key = new SecretKeySpec(Arrays.copyOf(secret.getBytes(StandardCharsets.UTF_8), 16), "AES");
    }

    public static void main(String[] args) throws Exception {
        try (Workstation ws = new Workstation(args[0], Integer.parseInt(args[1]), SECRET)) {
            String reply = ws.login();
            if (!reply.startsWith("200")) {
                System.out.println(reply);
            } else if (args[2].equals("pull")) {
                System.out.print(ws.pull());
            } else {
                System.out.println(ws.push(new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8)));
            }
        }
    }

    public void send(String line) throws IOException {
        out.write(line + "\n");
        out.flush();
    }

    /** The next line from the phone, or null when it closed the connection. */
    public String read() throws IOException {
        return in.readLine();
    }

    private void expect(String line) throws IOException {
        String got = read();
        if (!line.equals(got)) throw new IOException("expected " + line + ", got " + got);
    }

    /** Handshake and challenge; returns the phone's answer to the challenge response (200 OK or 401 Unauthorized). */
    public String login() throws IOException, GeneralSecurityException {
        send("syn");
        expect("200 OK");
        expect("syn");
        send("200 OK");
        send("user cgws1");
        expect("200 OK");
        expect("user cgp1");
        send("200 OK");
        String chal = read();
        if (chal == null || !chal.startsWith("chal ")) throw new IOException("expected chal, got " + chal);
        send("200 OK");
        send(Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, Base64.getDecoder().decode(chal.substring(5)))));
        return read();
    }

    /** Sends pull and returns the phone's entries as an XML document. */
    public String pull() throws IOException, GeneralSecurityException {
        send("pull");
        expect("200 OK");
        StringBuilder b64 = new StringBuilder();
        for (String line = read(); !".".equals(line); line = read()) {
            if (line == null) throw new IOException("closed before the end of the data");
            b64.append(line.trim());
        }
        String xml = new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(b64.toString())), StandardCharsets.UTF_8);
        send("200 OK");
        return xml;
    }

    /** Sends push with the XML document and returns the phone's reply (200 OK or 500 Internal Server Error). */
    public String push(String xml) throws IOException, GeneralSecurityException {
        send("push");
        expect("200 OK");
        String b64 = Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(crypt(Cipher.ENCRYPT_MODE, xml.getBytes(StandardCharsets.UTF_8)));
        send(b64 + "\n.");
        return read();
    }

    private byte[] crypt(int mode, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
