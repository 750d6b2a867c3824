package Ressources;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/*
 * Tests du service tel que le build le demarre (jetty:start, reglages src/test/VRP.conf),
 * appele en SOAP sur localhost ; chaque test se connecte depuis sa propre adresse
 * de bouclage, pour que les limites par client de l'un ne touchent pas les autres.
 */
class EssaiJavaWebServiceIT {

    /*
     * envoie l'operation au service depuis l'adresse donnee et rend la reponse brute
     */
    static String appel(String depuis, String operation, String parametres) throws IOException {
        byte[] enveloppe = ("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><r:" + operation
                + " xmlns:r=\"http://Ressources/\">" + parametres + "</r:" + operation + "></S:Body></S:Envelope>").getBytes(UTF_8);
        try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), 8080, InetAddress.getByName(depuis), 0)) {
            OutputStream out = s.getOutputStream();
            out.write(("POST /EssaiJavaWebService HTTP/1.0\r\nContent-Type: text/xml; charset=utf-8\r\nSOAPAction: \"\"\r\n"
                    + "Content-Length: " + enveloppe.length + "\r\n\r\n").getBytes(UTF_8));
            out.write(enveloppe);
            return new String(s.getInputStream().readAllBytes(), UTF_8);
        }
    }

    /*
     * contenu du premier element de ce nom dans la reponse, null s'il n'y en a pas
     */
    static String valeur(String reponse, String element) {
        Matcher m = Pattern.compile("<" + element + ">(.*?)</" + element + ">", Pattern.DOTALL).matcher(reponse);
        return m.find() ? m.group(1) : null;
    }

    @Test
    void expliciter_erreur() throws IOException {
        assertEquals("Fichier introuvable, v\u00e9rifiez votre uuid",
                valeur(appel("127.0.0.1", "expliciter_erreur", "<erreur>-8</erreur>"), "return"));
        assertEquals("erreur inconnue", valeur(appel("127.0.0.1", "expliciter_erreur", "<erreur>42</erreur>"), "return"));
    }
}
