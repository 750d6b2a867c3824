/*
 * Integration tests that call the running SOAP service over raw HTTP/1.0 sockets to port 8080 on
 * 127.0.0.1. appel builds the envelope, binds the socket to a chosen loopback source address and
 * reads the whole reply; retour checks for the "<operation>Response" element, and valeur pulls out
 * an element's text. Instances and solutions travel Base64-encoded through fichier and texte, and
 * solution checks returned text against INSTANCE's demands. GRASP tests poll check until it yields
 * 1 before asking for resultat.
 */
package Ressources;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/*
 * Tests du service tel que le build le demarre (jetty:start, reglages src/test/VRP.conf),
 * appele en SOAP sur localhost ; chaque test fait les appels comptes par client depuis sa
 * propre adresse de bouclage, pour que les limites par client de l'un ne touchent pas les autres.
 */
class EssaiJavaWebServiceIT {

    /*
     * envoie l'operation au service depuis l'adresse donnee et rend la reponse brute
     */
    static String appel(String depuis, String operation, String parametres) throws IOException {
        byte[] enveloppe = ("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><r:" + operation
                + " xmlns:r=\"http://Ressources/\">" + parametres + "</r:" + operation + "></S:Body></S:Envelope>").getBytes(UTF_8);
        // Binding the local side to depuis with port 0 makes the server see that address as the
        // client, which is what separates the per-client limits between tests.
        try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), 8080, InetAddress.getByName(depuis), 0)) {
            OutputStream out = s.getOutputStream();
            // HTTP/1.0 without keep-alive has the server close the connection after replying,
            // which is what lets readAllBytes return; Content-Length counts the UTF-8 bytes, not
            // the characters.
            out.write(("POST /EssaiJavaWebService HTTP/1.0\r\nContent-Type: text/xml; charset=utf-8\r\nSOAPAction: \"\"\r\n"
                    + "Content-Length: " + enveloppe.length + "\r\n\r\n").getBytes(UTF_8));
            out.write(enveloppe);
            // The raw reply still holds the status line and headers; valeur searches it all.
            return new String(s.getInputStream().readAllBytes(), UTF_8);
        }
    }

    /*
     * contenu du premier element de ce nom dans la reponse, null s'il n'y en a pas
     */
    static String valeur(String reponse, String element) {
        // The non-greedy, DOTALL match stops at the first closing tag, even across lines, and only
        // finds tags written exactly as "<name>", without a prefix or attributes.
        Matcher m = Pattern.compile("<" + element + ">(.*?)</" + element + ">", Pattern.DOTALL).matcher(reponse);
        return m.find() ? m.group(1) : null;
    }

    /*
     * rend la reponse de l'operation, apres avoir verifie que ce n'est pas une faute SOAP
     */
    static String retour(String depuis, String operation, String parametres) throws IOException {
        String reponse = appel(depuis, operation, parametres);
        // A SOAP fault has no "<operation>Response" element, so the test fails with the full reply
        // as its message.
        assertTrue(reponse.contains(operation + "Response"), reponse);
        // A reply without a return element gives null, which the limit tests use to detect refused
        // calls.
        return valeur(reponse, "return");
    }

    /**
     * The MIME decoder accepts line breaks inside the Base64 text.
     */
    static String texte(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64), UTF_8);
    }

    static String fichier(String element, String contenu) {
        return "<" + element + ">" + Base64.getEncoder().encodeToString(contenu.getBytes(UTF_8)) + "</" + element + ">";
    }

    // 8 clients, capacite 10 : "n Q", puis le depot et les clients "x y d"
    static final String INSTANCE = "8 10\n0 0 0\n10 0 4\n10 10 3\n0 10 5\n-10 0 2\n-5 -8 6\n3 -9 4\n20 5 7\n-15 12 3\n";
    /**
     * Index i is the demand of point i in INSTANCE, with 0 for the depot; both must change
     * together.
     */
    static final int[] DEMANDE = {0, 4, 3, 5, 2, 6, 4, 7, 3};

    /*
     * lit une solution et verifie chaque client servi une fois, chaque tournee dans la capacite
     * et les couts des tournees dont la somme fait le cout ; rend les tournees
     */
    static List<int[]> solution(String texte) {
        int[] s = Arrays.stream(texte.trim().split("\\s+")).mapToInt(Integer::parseInt).toArray();
        List<int[]> tournees = new ArrayList<>();
        int[] servi = new int[DEMANDE.length];
        long somme = 0;
        // p points at a tour's client count, so the next tour starts at p + 2 + count; for "2 30 1
        // 12 3 2 18 1 2", tours start at p=2 (clients [3]) and p=5 (clients [1, 2]), and their
        // costs 12 + 18 match the total of 30.
        for (int k = 0, p = 2; k < s[0]; k++, p += 2 + s[p]) {
            int[] tournee = Arrays.copyOfRange(s, p + 2, p + 2 + s[p]);
            // The limit 10 is the capacity Q of INSTANCE.
            assertTrue(Arrays.stream(tournee).map(c -> DEMANDE[c]).sum() <= 10, texte);
            for (int c : tournee) servi[c]++;
            somme += s[p + 1];
            tournees.add(tournee);
        }
        // The depot must never appear, and every client must appear exactly once.
        assertArrayEquals(new int[] {0, 1, 1, 1, 1, 1, 1, 1, 1}, servi, texte);
        assertEquals(s[1], somme, texte);
        return tournees;
    }

    static long cout(String solution) {
        return Long.parseLong(solution.trim().split("\\s+")[1]);
    }

    static String start_grasp(String depuis, String instance, int profondeur, String attendu) throws IOException {
        // A null instance leaves out the file element entirely; the code comes back in the reply's
        // error element and is compared as text.
        String reponse = appel(depuis, "start_grasp", (instance == null ? "" : fichier("file", instance))
                + "<largeur_grasp>3</largeur_grasp><profondeur_grasp>" + profondeur + "</profondeur_grasp><error>0</error>");
        assertEquals(attendu, valeur(reponse, "error"), reponse);
        return valeur(reponse, "return");
    }

    static int check(String uuid) throws IOException {
        return Integer.parseInt(retour("127.0.0.1", "check", "<uuid>" + uuid + "</uuid>"));
    }

    static int stop_grasp(String uuid) throws IOException {
        return Integer.parseInt(retour("127.0.0.1", "stop_grasp", "<uuid>" + uuid + "</uuid>"));
    }

    @Test
    void grasp_jusqu_au_resultat() throws Exception {
        String uuid = start_grasp("127.0.0.1", INSTANCE, 50, "0");
        // At most 300 × 200 ms = 60 s of polling; if the run never reaches 1, the resultat call or
        // solution makes the test fail.
        for (int i = 0; i < 300 && check(uuid) != 1; i++) Thread.sleep(200);
        solution(texte(retour("127.0.0.1", "resultat", "<uuid>" + uuid + "</uuid>")));
        assertEquals(-7, check(uuid));
    }

    /*
     * le meme resultat demande plusieurs fois en meme temps : une seule reponse rend la solution,
     * le GRASP n'est supprime qu'une fois ; la course est rare, d'ou les 20 essais
     */
    @Test
    void resultats_demandes_en_meme_temps() throws Exception {
        ExecutorService appels = Executors.newFixedThreadPool(6);
        // The barrier has as many parties as the pool has threads, so all six calls are released
        // together; it resets by itself for each of the 20 trials.
        CyclicBarrier depart = new CyclicBarrier(6);
        for (int essai = 1; essai <= 20; essai++) {
            String uuid = start_grasp("127.0.1." + essai, INSTANCE, 1, "0");
            for (int i = 0; i < 300 && check(uuid) != 1; i++) Thread.sleep(100);
            Callable<String> resultat = () -> { depart.await(); return retour("127.0.0.1", "resultat", "<uuid>" + uuid + "</uuid>"); };
            int rendus = 0;
            // get rethrows any failure of a call; only non-null returns are counted.
            for (Future<String> r : appels.invokeAll(Collections.nCopies(6, resultat))) if (r.get() != null) rendus++;
            assertEquals(1, rendus, uuid);
        }
        appels.shutdown();
    }

    @Test
    void grasp_arrete_et_limites_par_client() throws IOException {
        // A depth of 20000000 keeps both runs busy while the later calls are checked.
        String a = start_grasp("127.0.0.3", INSTANCE, 20000000, "0");
        String b = start_grasp("127.0.0.3", INSTANCE, 20000000, "0");
        // A third start from the same address is expected to be refused with code -2.
        assertEquals("erreur", start_grasp("127.0.0.3", INSTANCE, 1, "-2"));
        assertEquals(-6, check(a));
        assertEquals(1, stop_grasp(a));
        assertEquals(-7, check(a));
        assertEquals(0, stop_grasp(a));
        assertEquals(1, stop_grasp(b));
        assertEquals(-8, check("inconnu"));
        assertEquals("erreur", start_grasp("127.0.0.3", null, 1, "-3"));
    }

    @Test
    void tour_geant_split_recherche_locale() throws IOException {
        String tour = texte(retour("127.0.0.4", "tour_geant", fichier("file", INSTANCE))).trim();
        int[] t = Arrays.stream(tour.split(" ")).mapToInt(Integer::parseInt).toArray();
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8}, Arrays.stream(t).sorted().toArray(), tour);

        String decoupe = texte(retour("127.0.0.4", "split", fichier("file", INSTANCE) + fichier("tg", tour)));
        List<int[]> tournees = solution(decoupe);
        assertArrayEquals(t, tournees.stream().flatMapToInt(Arrays::stream).toArray(), decoupe);

        String meilleure = texte(retour("127.0.0.4", "recherche_locale", fichier("file", INSTANCE) + fichier("tg", decoupe)));
        List<int[]> ameliore = solution(meilleure);
        assertEquals(tournees.size(), ameliore.size());
        for (int k = 0; k < tournees.size(); k++)
            assertArrayEquals(Arrays.stream(tournees.get(k)).sorted().toArray(), Arrays.stream(ameliore.get(k)).sorted().toArray());
        assertTrue(cout(meilleure) <= cout(decoupe), meilleure);
    }

    @Test
    void client_au_dela_de_sa_limite_par_10_minutes() throws IOException {
        String tour = null;
        // The i == 0 test forces the first call; the loop then stops at the first refusal, and at
        // most 10 calls are made.
        for (int i = 0; i < 10 && (i == 0 || tour != null); i++) tour = retour("127.0.0.2", "tour_geant", fichier("file", INSTANCE));
        assertNull(tour);
        assertNull(retour("127.0.0.2", "split", fichier("file", INSTANCE) + fichier("tg", "1 2 3 4 5 6 7 8")));
        assertNull(retour("127.0.0.2", "recherche_locale", fichier("file", INSTANCE) + fichier("tg", "1 0 1 0")));
        // une demande refusee ne reserve rien : jamais -2, meme apres plus de NBMAX_FICHIERS refus
        for (int i = 0; i < 3; i++) assertEquals("erreur", start_grasp("127.0.0.2", INSTANCE, 1, "-5"));
    }

    @Test
    void reglages_absents() {
        // The property stays set after this test, and the check only holds if the class has not
        // yet been initialized in this JVM.
        System.setProperty("vrp.conf", "absent/VRP.conf");
        // Class.forName initializes the class, so its static setup runs now and must fail because
        // the file is missing.
        Throwable e = assertThrows(ExceptionInInitializerError.class, () -> Class.forName("Ressources.EssaiJavaWebService"));
        assertInstanceOf(FileNotFoundException.class, e.getCause());
    }

    @Test
    void expliciter_erreur() throws IOException {
        assertEquals("Fichier introuvable, v\u00e9rifiez votre uuid",
                valeur(appel("127.0.0.1", "expliciter_erreur", "<erreur>-8</erreur>"), "return"));
        // A code with no message of its own gets the "erreur inconnue" text.
        assertEquals("erreur inconnue", valeur(appel("127.0.0.1", "expliciter_erreur", "<erreur>42</erreur>"), "return"));
    }
}
