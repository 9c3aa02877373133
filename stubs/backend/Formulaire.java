/*
 * Stand-in for the app's back-end API server, which can't be had here: reading of the request
 * fields of StubBackend, from the query string, a form-encoded body (the app does not always
 * encode its values, so a value that does not decode is kept as sent) or a multipart/form-data
 * body as APWebServicesMultipartUtility writes it (text fields and file parts).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Formulaire {

    private static final Pattern NOM = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"");
    private static final byte[] FIN_ENTETES = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    private Formulaire() {
    }

    static void lire(HttpExchange ex, Map<String, String> champs, Map<String, byte[]> fichiers) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            decoder(query, champs);
        }
        byte[] corps = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            String boundary = type.substring(type.toLowerCase().indexOf("boundary=") + 9).replace("\"", "").trim();
            multipart(corps, boundary, champs, fichiers);
        } else {
            decoder(new String(corps, StandardCharsets.UTF_8), champs);
        }
    }

    private static void decoder(String texte, Map<String, String> champs) {
        for (String paire : texte.split("&")) {
            if (paire.isEmpty()) {
                continue;
            }
            int egal = paire.indexOf('=');
            String nom = egal < 0 ? paire : paire.substring(0, egal);
            String valeur = egal < 0 ? "" : paire.substring(egal + 1);
            try {
                valeur = URLDecoder.decode(valeur, "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                // kept as sent
            }
            champs.put(nom, valeur);
        }
    }

    private static void multipart(byte[] corps, String boundary, Map<String, String> champs, Map<String, byte[]> fichiers) {
        byte[] delimiteur = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(corps, delimiteur, 0);
        while (pos >= 0) {
            int debut = pos + delimiteur.length;
            if (debut + 1 < corps.length && corps[debut] == '-' && corps[debut + 1] == '-') {
                break;
            }
            debut += 2;
            int suivant = indexOf(corps, delimiteur, debut);
            int finEntetes = indexOf(corps, FIN_ENTETES, debut);
            if (suivant < 0 || finEntetes < 0 || finEntetes > suivant) {
                break;
            }
            String entetes = new String(corps, debut, finEntetes - debut, StandardCharsets.UTF_8);
            int debutContenu = finEntetes + FIN_ENTETES.length;
            byte[] contenu = Arrays.copyOfRange(corps, debutContenu, Math.max(debutContenu, suivant - 2));
            Matcher nom = NOM.matcher(entetes);
            if (nom.find()) {
                if (entetes.contains("filename=")) {
                    fichiers.put(nom.group(1), contenu);
                } else {
                    champs.put(nom.group(1), new String(contenu, StandardCharsets.UTF_8));
                }
            }
            pos = suivant;
        }
    }

    private static int indexOf(byte[] donnees, byte[] motif, int depuis) {
        for (int i = Math.max(depuis, 0); i <= donnees.length - motif.length; i++) {
            int j = 0;
            while (j < motif.length && donnees[i + j] == motif[j]) {
                j++;
            }
            if (j == motif.length) {
                return i;
            }
        }
        return -1;
    }
}
