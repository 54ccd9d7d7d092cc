/*
 * Stand-in for the app's API server (see ApiServer): what the HTTPS listener and a hosts-file run
 * need. A self-signed certificate for the outside host names (made once per JVM with the JDK's
 * keytool into a temp keystore), a truststore holding it, and the hosts file for -Djdk.net.hosts.file.
 */
package apiserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Tls {

    static final String PASSWORD = "changeit";

    private static Path dir;

    private Tls() {
    }

    /** Server keystore and truststore, made on first use. */
    private static synchronized Path dir() throws IOException {
        if (dir == null) {
            Path d = Files.createTempDirectory("apiserver-tls");
            d.toFile().deleteOnExit();
            for (String name : new String[]{"server.p12", "server.crt", "trust.p12"}) {
                d.resolve(name).toFile().deleteOnExit();
            }
            StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
            for (String host : ApiServer.OUTSIDE_HOSTS) {
                san.append(",dns:").append(host);
            }
            keytool("-genkeypair", "-alias", "apiserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=API server stand-in", "-ext", san.toString(),
                    "-keystore", d.resolve("server.p12").toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "apiserver", "-keystore", d.resolve("server.p12").toString(),
                    "-storepass", PASSWORD, "-file", d.resolve("server.crt").toString());
            keytool("-importcert", "-noprompt", "-alias", "apiserver", "-file", d.resolve("server.crt").toString(),
                    "-keystore", d.resolve("trust.p12").toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            dir = d;
        }
        return dir;
    }

    private static void keytool(String... args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    static SSLContext serverContext() throws IOException {
        try (InputStream in = Files.newInputStream(dir().resolve("server.p12"))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    static Path trustStore() {
        try {
            return dir().resolve("trust.p12");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** TrustManagerFactory.init(null), which OkHttp uses, reads these properties. */
    static void useTrustStore(Path trustStore) {
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /**
     * The machine's own name is listed too: with a hosts file, InetAddress.getLocalHost() looks it up
     * there.
     */
    static void writeHostsFile(Path file, List<String> hosts) throws IOException {
        StringBuilder line = new StringBuilder("127.0.0.1 localhost");
        String machine = System.getenv("HOSTNAME");
        Path hostname = Paths.get("/etc/hostname");
        if (Files.isReadable(hostname)) {
            machine = new String(Files.readAllBytes(hostname), StandardCharsets.US_ASCII).trim();
        }
        if (machine != null && !machine.isEmpty() && !machine.equals("localhost")) {
            line.append(' ').append(machine);
        }
        for (String host : hosts) {
            line.append(' ').append(host);
        }
        Files.write(file, (line + "\n").getBytes(StandardCharsets.US_ASCII));
    }
}
