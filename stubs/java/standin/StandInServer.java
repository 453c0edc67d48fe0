/*
 * Stand-in for the servers the client talks to: the game's backend (BackendHandler, at HostUtil's
 * hosts) and the Telteria auth server (TelteriaAuthHandler, at https://auth.telteria.com/v2/...).
 * One HTTPS server on 127.0.0.1:443; the build's hosts file maps those names to this machine and
 * its keystore holds the certificate the client JVM trusts (see .ci/build-android.sh).
 * Started by the tests that need it, or by hand: mvn -o exec:java -Dexec.mainClass=standin.StandInServer
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private static HttpsServer s_server;

    public static synchronized void start() throws Exception {
        if (s_server != null) {
            return;
        }
        char[] password = System.getProperty("standin.password", "standin").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/standin.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/v2/", new TelteriaAuthHandler());
        server.createContext("/", new BackendHandler());
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        s_server = server;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in servers listening on https://127.0.0.1:443");
        Thread.currentThread().join();
    }
}
