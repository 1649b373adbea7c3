/* Stand-in del servidor de actualizaciones (https://servidor.example/puente/):
 * sirve los archivos de una carpeta tal cual, con su Content-Length, por HTTPS
 * en el puerto 443 de esta máquina; 404 si no están. El certificado es el de
 * javax.net.ssl.keyStore; stubs/hosts lleva servidor.example a 127.0.0.1. */
package club.selletra.chat;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.net.ssl.SSLContext;

public class ServidorPuente {

    public static HttpsServer iniciar(File carpeta) throws Exception {
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        s.createContext("/puente/", ex -> {
            File f = new File(carpeta, ex.getRequestURI().getPath().substring("/puente/".length()));
            if (f.isFile()) {
                byte[] datos = Files.readAllBytes(f.toPath());
                ex.sendResponseHeaders(200, datos.length);
                ex.getResponseBody().write(datos);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
            ex.close();
        });
        s.start();
        return s;
    }
}
