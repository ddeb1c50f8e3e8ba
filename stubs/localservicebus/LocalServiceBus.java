// Stand-in for Azure Service Bus: a small local replacement that the real azure-servicebus SDK talks to on this machine,
// HTTPS (ATOM XML) on 127.0.0.1:443 for management and AMQP 1.0 over TLS on 127.0.0.1:5671 for messaging.
// Its certificate is a self-signed one for "localhost", made with keytool when missing; client JVMs trust the same file
// (-Djavax.net.ssl.trustStore=target/localhost.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12).
// Any SAS key or token is accepted: sign-in is not rebuilt.
package localservicebus;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LocalServiceBus {

    static final String PASSWORD = "changeit";
    private static Store running;

    /** Starts the replacement once in this JVM and returns its store. */
    public static synchronized Store start() throws Exception {
        if (running == null) {
            SSLContext tls = tlsContext(new File(System.getProperty("sb.keystore", "target/localhost.p12")));
            Store store = new Store();
            ManagementServer.start(store, tls);
            AmqpServer.start(store, tls);
            running = store;
        }
        return running;
    }

    static SSLContext tlsContext(File keystore) throws Exception {
        if (!keystore.exists()) {
            keystore.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool could not make " + keystore);
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Local Service Bus replacement: https://localhost:443 and amqps://localhost:5671 (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
