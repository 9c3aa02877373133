/*
 * Stand-in for the app's back-end API server, which can't be had here: a small working
 * replacement, in memory, on 127.0.0.1 (com.sun.net.httpserver, JSON with the org.json that the
 * app itself uses). It serves the paths of APWebServicesConstantes that the app calls, reading the
 * fields the app sends and answering the fields it reads. What the company's back office sets
 * (check states photoOK / signaOK / Code2PhotoOK, refusal reasons, ePhoto code, support replies)
 * is never set here by the app's calls: tests set it in the store (the public maps and helpers).
 *
 * Caller: the account of the "Authorization: Bearer <jwt>" token, else the account named by a
 * client_id / IdClient field, which the app sends on some calls.
 * Errors: {"error":n} (1 e-mail taken, 2 wrong e-mail or password, answered as HTTP 401, which the
 * app reads as 2; 3 account not found, 4 missing or invalid data, 5 no account for this e-mail,
 * 6 payment refused / not enough credit); on the multipart calls the body is the bare integer,
 * which the app also reads.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class StubBackend {

    /** typeEnvois of the second ANTS code order (APDetailFragment.secondCodeAntsAction). */
    public static final int kTypeSecondCode = 6;

    public static class Compte {
        public int id;
        public String email;
        public String motDePasse;
        /** Set by password/lost; a login with it answers "type":"password-reset". */
        public String motDePasseTemporaire;
        public String typePhone;
    }

    public static class Tarif {
        public int id;
        public String partenaire;
        public int typeEnvois;
        public double prix;
    }

    public static class Promo {
        public int id;
        public String code;
        public double montant;
        /** true: the code can be used. Sent as "actif":0, the only value the app accepts. */
        public boolean actif;
    }

    public static class Commande {
        public int id;
        public int clientId;
        public int typeEnvois;
        public int tarifId;
        public double montant;
        public String datePrise;
        public String nom = "";
        public String prenom = "";
        public String telephone = "";
        public String email = "";
        public String adresse;
        public String codePostal;
        public String ville;
        public String typePhone;
        public boolean paiementOK;
        /** Back office: 0 pending, 1 accepted, 2 refused (retake), 5 refused for good. */
        public int photoOK;
        public int signaOK;
        /** Back office: -1 no second code, 0 second code pending, 1 second code given. */
        public int code2PhotoOK = -1;
        public String codePhoto = "";
        public String statutEphoto = "";
        /** Back office: the refusal reason shown on the detail screen. */
        public String motifRefus = "";
        public byte[] photo;
        public byte[] signature;
        /** Second-code order: its first order; first order: its second-code order; else 0. */
        public int commandeLiee;
    }

    public static class Facture {
        public int id;
        public int clientId;
        public int idCommande;
        public double montant;
        public String motif;
        public String dateEntry;
        public String fichier;
    }

    public static class PorteMonnaie {
        public int id;
        public int proprietaireId;
        public double credit;
        /** Ids of the accounts allowed to spend it, besides its owner. */
        public final List<Integer> utilisateurs = new ArrayList<>();
    }

    public static class Ticket {
        public int id;
        public int clientId;
        public int documentId;
        public String status = "ouvert";
        public final List<Message> messages = new ArrayList<>();
    }

    public static class Message {
        public int id;
        public boolean sendByMe;
        public String createdAt;
        public String message;
    }

    private static StubBackend instance;

    // The store; every id comes from one counter. Lock on the StubBackend to change it.
    public final Map<Integer, Compte> comptes = new LinkedHashMap<>();
    public final Map<String, Integer> jetons = new HashMap<>();
    public final List<Tarif> tarifs = new ArrayList<>();
    public final Map<String, Promo> promos = new LinkedHashMap<>();
    public final Map<Integer, Commande> commandes = new LinkedHashMap<>();
    public final Map<Integer, Facture> factures = new LinkedHashMap<>();
    public final Map<Integer, PorteMonnaie> porteMonnaies = new LinkedHashMap<>();
    public final Map<Integer, Ticket> tickets = new LinkedHashMap<>();
    private int prochainId = 1;

    private final HttpServer serveur;

    private StubBackend() throws IOException {
        ajouterTarif("5", 2, 4.90);
        ajouterTarif("5", 3, 3.90);
        ajouterTarif("5", 4, 6.90);
        ajouterTarif("5", 5, 6.00);
        ajouterTarif("5", kTypeSecondCode, 0.00);
        serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveur.createContext("/", this::traiter);
        serveur.start();
    }

    /** The one server of this JVM (class loader); sets System property idpro.host to its URL. */
    public static synchronized StubBackend shared() {
        if (instance == null) {
            try {
                instance = new StubBackend();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("idpro.host", instance.url());
        }
        return instance;
    }

    public String url() {
        return "http://127.0.0.1:" + serveur.getAddress().getPort() + "/";
    }

    // ---- seeding (tests) ----

    public synchronized Compte creerCompte(String email, String motDePasse) {
        Compte compte = new Compte();
        compte.id = prochainId++;
        compte.email = email;
        compte.motDePasse = motDePasse;
        comptes.put(compte.id, compte);
        return compte;
    }

    public synchronized Tarif ajouterTarif(String partenaire, int typeEnvois, double prix) {
        Tarif tarif = new Tarif();
        tarif.id = prochainId++;
        tarif.partenaire = partenaire;
        tarif.typeEnvois = typeEnvois;
        tarif.prix = prix;
        tarifs.add(tarif);
        return tarif;
    }

    public synchronized Promo ajouterPromo(String code, double montant, boolean actif) {
        Promo promo = new Promo();
        promo.id = prochainId++;
        promo.code = code;
        promo.montant = montant;
        promo.actif = actif;
        promos.put(code, promo);
        return promo;
    }

    /** A new pending, unpaid order of the account, dated now. */
    public synchronized Commande creerCommande(int clientId, int typeEnvois) {
        Commande commande = new Commande();
        commande.id = prochainId++;
        commande.clientId = clientId;
        commande.typeEnvois = typeEnvois;
        commande.datePrise = maintenant();
        Compte compte = comptes.get(clientId);
        commande.email = compte != null ? compte.email : "";
        commandes.put(commande.id, commande);
        return commande;
    }

    /** Adds credit to the account's wallet (created if it has none). */
    public synchronized PorteMonnaie crediter(int clientId, double montant) {
        PorteMonnaie porteMonnaie = porteMonnaieDe(clientId, true);
        porteMonnaie.credit = arrondi(porteMonnaie.credit + montant);
        return porteMonnaie;
    }

    /** A support reply (not sent by the user) in the ticket. */
    public synchronized Message repondre(int ticketId, String texte) {
        return ajouterMessage(tickets.get(ticketId), false, texte);
    }

    // ---- HTTP ----

    private static final class Reponse {
        final int code;
        final byte[] corps;
        final String type;

        Reponse(int code, byte[] corps, String type) {
            this.code = code;
            this.corps = corps;
            this.type = type;
        }
    }

    private void traiter(HttpExchange ex) throws IOException {
        Reponse reponse;
        try {
            Map<String, String> champs = new HashMap<>();
            Map<String, byte[]> fichiers = new HashMap<>();
            Formulaire.lire(ex, champs, fichiers);
            String[] chemin = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            String route = chemin.length >= 2 ? chemin[0] + "/" + chemin[1] : chemin[0];
            String arg = chemin.length >= 3 ? chemin[2] : null;
            synchronized (this) {
                Compte appelant = appelant(ex, champs);
                reponse = router(route, arg, champs, fichiers, appelant);
            }
            System.out.println("[StubBackend] " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + reponse.code);
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            reponse = new Reponse(500, new byte[0], "text/plain");
        }
        ex.getResponseHeaders().set("Content-Type", reponse.type);
        ex.sendResponseHeaders(reponse.code, reponse.corps.length == 0 ? -1 : reponse.corps.length);
        OutputStream os = ex.getResponseBody();
        os.write(reponse.corps);
        os.close();
    }

    private Reponse router(String route, String arg, Map<String, String> champs, Map<String, byte[]> fichiers, Compte appelant) throws JSONException {
        switch (route) {
            case "connection":
            case "connection/authenticate":
                return connexion(champs);
            case "inscription":
                return inscription(champs);
            case "password/lost":
                return motDePasseOublie(champs);
            case "password/reset":
                return nouveauMotDePasse(champs);
            case "connection/update":
                return changerEmail(champs, appelant);
            case "commande/prix":
                return prix(arg);
            case "payment/promos":
                return promo(arg);
            case "commande/index":
                return commandesDe(appelant);
            case "commande/envoi":
                return commandeGratuite(champs, appelant);
            case "payment/stripe":
                return "true".equals(champs.get("wallet")) ? rechargement(champs, appelant) : paiementCarte(champs, appelant);
            case "wallet/debit":
                return paiementPorteMonnaie(champs, appelant);
            case "payment/init":
                return commandeInit(champs, fichiers, appelant);
            case "commande/miseajour":
            case "commande/miseajourPhoto":
            case "commande/miseajourSignature":
                return miseAJour(route, champs, fichiers, appelant);
            case "commande/update":
                return changerEmailCommande(champs, appelant);
            case "commande/getphoto":
            case "commande/getplaquette":
                return image(route, champs, appelant);
            case "commande/delete":
                return supprimer(arg, appelant);
            case "commande/reasonsreject":
                return motifRefus(arg, appelant);
            case "payment/factures":
                return facturesDe(appelant);
            case "payment/getbillticket":
                return fichierFacture(arg, appelant);
            case "wallet/owner":
                return porteMonnaieProprietaire(appelant);
            case "wallet/usable":
                return porteMonnaiesUtilisables(appelant);
            case "wallet/useradd":
            case "wallet/userdelete":
                return utilisateurPorteMonnaie(route.equals("wallet/useradd"), champs, appelant);
            case "ticket/getall":
                return ticketsDe(appelant);
            case "ticket/create":
                return creerTicket(arg, champs, appelant);
            case "ticket/sendmessage":
                return envoyerMessage(arg, champs, appelant);
            case "ticket/close":
                return fermerTicket(arg, appelant);
            default:
                return erreur(404, 4);
        }
    }

    // ---- accounts ----

    private Reponse connexion(Map<String, String> champs) throws JSONException {
        Compte compte = compteParEmail(champs.get("email"));
        String motDePasse = champs.get("password");
        if (compte == null || motDePasse == null) {
            return erreur(401, 2);
        }
        if (motDePasse.equals(compte.motDePasseTemporaire)) {
            return json(200, new JSONObject().put("type", "password-reset").put("client_id", compte.id));
        }
        if (!motDePasse.equals(compte.motDePasse)) {
            return erreur(401, 2);
        }
        return json(200, session(compte));
    }

    private Reponse inscription(Map<String, String> champs) throws JSONException {
        String email = champs.get("email");
        String motDePasse = champs.get("password");
        if (vide(email) || vide(motDePasse)) {
            return erreur(200, 4);
        }
        if (compteParEmail(email) != null) {
            return erreur(200, 1);
        }
        Compte compte = creerCompte(email.trim(), motDePasse);
        compte.typePhone = champs.get("typePhone");
        return json(200, session(compte));
    }

    private Reponse motDePasseOublie(Map<String, String> champs) throws JSONException {
        Compte compte = compteParEmail(champs.get("email"));
        if (compte == null) {
            return erreur(404, 5);
        }
        compte.motDePasseTemporaire = UUID.randomUUID().toString().substring(0, 8);
        System.out.println("[StubBackend] mot de passe temporaire de " + compte.email + " : " + compte.motDePasseTemporaire);
        return json(200, new JSONObject().put("client_id", compte.id));
    }

    private Reponse nouveauMotDePasse(Map<String, String> champs) throws JSONException {
        Compte compte = compteParEmail(champs.get("email"));
        if (compte == null || compte.motDePasseTemporaire == null || !compte.motDePasseTemporaire.equals(champs.get("tempPassword"))) {
            return erreur(401, 2);
        }
        if (vide(champs.get("newPassword"))) {
            return erreur(200, 4);
        }
        compte.motDePasse = champs.get("newPassword");
        compte.motDePasseTemporaire = null;
        return json(200, session(compte));
    }

    private Reponse changerEmail(Map<String, String> champs, Compte appelant) throws JSONException {
        String email = champs.get("newemail");
        if (appelant == null) {
            return erreur(401, 3);
        }
        if (vide(email)) {
            return erreur(400, 4);
        }
        Compte autre = compteParEmail(email);
        if (autre != null && autre != appelant) {
            return erreur(409, 1);
        }
        appelant.email = email.trim();
        return json(200, new JSONObject().put("client_id", appelant.id));
    }

    // ---- prices, promos ----

    private Reponse prix(String partenaire) throws JSONException {
        JSONArray liste = new JSONArray();
        for (Tarif tarif : tarifs) {
            if (tarif.partenaire.equals(partenaire)) {
                liste.put(new JSONObject().put("id", tarif.id).put("typeEnvois", tarif.typeEnvois).put("prix", tarif.prix));
            }
        }
        return json(200, liste);
    }

    private Reponse promo(String code) throws JSONException {
        Promo promo = code == null ? null : promos.get(code);
        if (promo == null) {
            return erreur(404, 4);
        }
        return json(200, new JSONObject().put("id", promo.id).put("code", promo.code)
                .put("montant", promo.montant).put("actif", promo.actif ? 0 : 1));
    }

    // ---- orders ----

    private Reponse commandesDe(Compte appelant) throws JSONException {
        if (appelant == null) {
            return erreur(401, 3);
        }
        List<Commande> liste = new ArrayList<>(commandes.values());
        JSONArray resultat = new JSONArray();
        for (int i = liste.size() - 1; i >= 0; i--) {
            Commande c = liste.get(i);
            if (c.clientId == appelant.id && c.typeEnvois != kTypeSecondCode) {
                resultat.put(new JSONObject().put("id", c.id).put("codePhoto", c.codePhoto)
                        .put("datePrise", c.datePrise).put("email", c.email).put("nom", c.nom)
                        .put("prenom", c.prenom).put("telephone", c.telephone).put("paiementOK", c.paiementOK)
                        .put("statutEphoto", c.statutEphoto).put("typeEnvois", c.typeEnvois)
                        .put("photoOK", c.photoOK).put("signaOK", c.signaOK).put("Code2PhotoOK", c.code2PhotoOK));
            }
        }
        return json(200, resultat);
    }

    /** The free order (type 1): no tariff, nothing to pay. Its fields come with commande/miseajour. */
    private Reponse commandeGratuite(Map<String, String> champs, Compte appelant) throws JSONException {
        if (appelant == null) {
            return erreur(401, 3);
        }
        if (entier(champs.get("typeEnvois")) != 1) {
            return erreur(400, 4);
        }
        Commande commande = creerCommande(appelant.id, 1);
        commande.paiementOK = true;
        return json(200, new JSONObject().put("id", commande.id));
    }

    /** Card payment of a tariff (less the promo): creates the paid order; its fields come later. */
    private Reponse paiementCarte(Map<String, String> champs, Compte appelant) throws JSONException {
        if (appelant == null) {
            return erreur(401, 3);
        }
        Tarif tarif = tarif(entier(champs.get("tarifId")));
        if (tarif == null) {
            return erreur(200, 4);
        }
        double montant = arrondi(Math.max(0, tarif.prix - remise(champs)));
        if (montant > 0 && vide(champs.get("stripeToken"))) {
            return erreur(200, 6);
        }
        Commande commande = commandePayee(appelant, tarif, montant);
        if (montant > 0) {
            facturer(appelant.id, commande.id, montant, "Commande n\u00b0" + commande.id);
        }
        return json(200, new JSONObject().put("id", commande.id).put("montant", montant));
    }

    /** Wallet top-up by card (payment/stripe with wallet=true). */
    private Reponse rechargement(Map<String, String> champs, Compte appelant) throws JSONException {
        if (appelant == null) {
            return erreur(401, 3);
        }
        double montant = decimal(champs.get("amount"));
        if (montant <= 0) {
            return erreur(200, 4);
        }
        if (vide(champs.get("stripeToken"))) {
            return erreur(200, 6);
        }
        PorteMonnaie porteMonnaie = crediter(appelant.id, montant);
        facturer(appelant.id, 0, arrondi(montant), "Rechargement du porte-monnaie");
        return json(200, new JSONObject().put("wallet_id", porteMonnaie.id).put("credit", porteMonnaie.credit));
    }

    /** Payment of a tariff (less the promo) from a wallet the caller owns or was added to. */
    private Reponse paiementPorteMonnaie(Map<String, String> champs, Compte appelant) throws JSONException {
        if (appelant == null) {
            return erreur(401, 3);
        }
        PorteMonnaie porteMonnaie = porteMonnaies.get(entier(champs.get("walletId")));
        if (porteMonnaie == null || (porteMonnaie.proprietaireId != appelant.id && !porteMonnaie.utilisateurs.contains(appelant.id))) {
            return erreur(403, 6);
        }
        Tarif tarif = tarif(entier(champs.get("tarifId")));
        if (tarif == null) {
            return erreur(400, 4);
        }
        double montant = arrondi(Math.max(0, tarif.prix - remise(champs)));
        if (porteMonnaie.credit < montant) {
            return erreur(402, 6);
        }
        porteMonnaie.credit = arrondi(porteMonnaie.credit - montant);
        Commande commande = commandePayee(appelant, tarif, montant);
        return json(200, new JSONObject().put("id", commande.id).put("credit", porteMonnaie.credit));
    }

    /**
     * An order sent whole (fields, photo, signature) with no card token, so only at no cost after
     * the promo: the second ANTS code (linked_documentId, to an accepted permis order). The tariff
     * is the partner's tariff of the typeEnvois, else tarifId.
     */
    private Reponse commandeInit(Map<String, String> champs, Map<String, byte[]> fichiers, Compte appelant) throws JSONException {
        if (appelant == null) {
            return erreurBrute(401, 3);
        }
        String partenaire = champs.containsKey("partenaireId") ? champs.get("partenaireId") : champs.get("partenaire_id");
        int typeEnvois = entier(champs.get("typeEnvois"));
        Tarif tarif = null;
        for (Tarif t : tarifs) {
            if (t.typeEnvois == typeEnvois && t.partenaire.equals(partenaire)) {
                tarif = t;
            }
        }
        if (tarif == null) {
            tarif = tarif(entier(champs.get("tarifId")));
        }
        if (tarif == null) {
            return erreurBrute(400, 4);
        }
        double montant = arrondi(Math.max(0, tarif.prix - remise(champs)));
        if (montant > 0) {
            return erreurBrute(402, 6);
        }
        Commande premiere = null;
        if (champs.containsKey("linked_documentId")) {
            premiere = commandes.get(entier(champs.get("linked_documentId")));
            if (premiere == null || premiere.clientId != appelant.id || premiere.typeEnvois != 5 || premiere.code2PhotoOK != -1) {
                return erreurBrute(400, 4);
            }
        }
        Commande commande = commandePayee(appelant, tarif, montant);
        remplir(commande, champs, fichiers);
        if (premiere != null) {
            commande.commandeLiee = premiere.id;
            premiere.commandeLiee = commande.id;
            premiere.code2PhotoOK = 0;
            if (commande.photo == null) {
                commande.photo = premiere.photo;
                commande.signature = premiere.signature;
            }
        }
        return json(200, new JSONObject().put("id", commande.id));
    }

    /** commande/miseajour (fields and files), miseajourPhoto, miseajourSignature (a retake). */
    private Reponse miseAJour(String route, Map<String, String> champs, Map<String, byte[]> fichiers, Compte appelant) throws JSONException {
        Commande commande = commandeDe(champs.get("document_id"), appelant);
        if (commande == null) {
            return erreurBrute(404, 4);
        }
        if (route.equals("commande/miseajour")) {
            remplir(commande, champs, fichiers);
        } else if (route.equals("commande/miseajourPhoto")) {
            if (fichiers.get("photo") == null) {
                return erreurBrute(400, 4);
            }
            commande.photo = fichiers.get("photo");
            commande.photoOK = 0;
            commande.motifRefus = "";
        } else {
            if (fichiers.get("signature") == null) {
                return erreurBrute(400, 4);
            }
            commande.signature = fichiers.get("signature");
            commande.signaOK = 0;
            commande.motifRefus = "";
        }
        return json(200, new JSONObject().put("id", commande.id));
    }

    private Reponse changerEmailCommande(Map<String, String> champs, Compte appelant) throws JSONException {
        Commande commande = commandeDe(champs.get("documentId"), appelant);
        if (commande == null) {
            return erreur(404, 4);
        }
        if (vide(champs.get("email"))) {
            return erreur(400, 4);
        }
        commande.email = champs.get("email").trim();
        return json(200, new JSONObject().put("id", commande.id));
    }

    /** The uploaded photo in base64; the plaquette is made from it, plaquette2 from the second-code order. */
    private Reponse image(String route, Map<String, String> champs, Compte appelant) throws JSONException {
        Commande commande = commandeDe(champs.get("docId"), appelant);
        if (commande == null) {
            return erreur(404, 4);
        }
        if (route.equals("commande/getphoto")) {
            return json(200, new JSONObject().put("photo", base64(commande.photo)));
        }
        Commande seconde = commande.typeEnvois != kTypeSecondCode ? commandes.get(commande.commandeLiee) : null;
        return json(200, new JSONObject().put("plaquette", base64(commande.photo))
                .put("plaquette2", base64(seconde != null ? seconde.photo : null)));
    }

    private Reponse supprimer(String id, Compte appelant) throws JSONException {
        Commande commande = commandeDe(id, appelant);
        if (commande == null || appelant == null) {
            return erreur(404, 4);
        }
        commandes.remove(commande.id);
        return json(200, new JSONObject().put("success", true));
    }

    private Reponse motifRefus(String id, Compte appelant) throws JSONException {
        Commande commande = commandeDe(id, appelant);
        if (commande == null) {
            return erreur(404, 4);
        }
        return json(200, new JSONObject().put("message", commande.motifRefus));
    }

    // ---- invoices ----

    private Reponse facturesDe(Compte appelant) throws JSONException {
        if (appelant == null) {
            return erreur(401, 3);
        }
        JSONArray liste = new JSONArray();
        for (Facture f : factures.values()) {
            if (f.clientId == appelant.id) {
                liste.put(new JSONObject().put("ID", f.id).put("ID_COMMANDE", f.idCommande)
                        .put("DATEENTRY", f.dateEntry).put("MONTANT", f.montant).put("MOTIF", f.motif)
                        .put("FACTURE", f.fichier));
            }
        }
        return json(200, liste);
    }

    private Reponse fichierFacture(String fichier, Compte appelant) throws JSONException {
        for (Facture f : factures.values()) {
            if (appelant != null && f.clientId == appelant.id && f.fichier.equals(fichier)) {
                String ligne = "Facture n. " + f.id + " - " + (f.idCommande > 0 ? "commande n. " + f.idCommande : "porte-monnaie")
                        + " - montant : " + String.format(Locale.ROOT, "%.2f", f.montant) + " EUR";
                return new Reponse(200, FacturePdf.creer(ligne), "application/pdf");
            }
        }
        return erreur(404, 4);
    }

    // ---- wallets ----

    private Reponse porteMonnaieProprietaire(Compte appelant) throws JSONException {
        if (appelant == null) {
            return erreur(401, 3);
        }
        PorteMonnaie porteMonnaie = porteMonnaieDe(appelant.id, false);
        if (porteMonnaie == null) {
            return erreur(404, 3);
        }
        JSONArray utilisateurs = new JSONArray();
        for (int id : porteMonnaie.utilisateurs) {
            utilisateurs.put(new JSONObject().put("id", id).put("email", comptes.get(id).email));
        }
        return json(200, new JSONObject().put("wallet", new JSONObject().put("id", porteMonnaie.id)
                .put("owner_id", porteMonnaie.proprietaireId).put("credit", porteMonnaie.credit)).put("users", utilisateurs));
    }

    private Reponse porteMonnaiesUtilisables(Compte appelant) throws JSONException {
        if (appelant == null) {
            return erreur(401, 3);
        }
        JSONArray propres = new JSONArray();
        JSONArray autres = new JSONArray();
        for (PorteMonnaie p : porteMonnaies.values()) {
            JSONObject objet = new JSONObject().put("wallet_id", p.id).put("owner_id", p.proprietaireId).put("credit", p.credit);
            if (p.proprietaireId == appelant.id) {
                propres.put(objet);
            } else if (p.utilisateurs.contains(appelant.id)) {
                autres.put(objet.put("email", comptes.get(p.proprietaireId).email));
            }
        }
        return json(200, new JSONObject().put("own", propres).put("attached", autres));
    }

    private Reponse utilisateurPorteMonnaie(boolean ajout, Map<String, String> champs, Compte appelant) throws JSONException {
        if (appelant == null) {
            return erreur(401, 3);
        }
        Compte utilisateur = compteParEmail(champs.get("email"));
        if (utilisateur == null) {
            return erreur(404, 3);
        }
        PorteMonnaie porteMonnaie = porteMonnaieDe(appelant.id, ajout);
        if (ajout) {
            if (utilisateur == appelant || porteMonnaie.utilisateurs.contains(utilisateur.id)) {
                return erreur(409, 4);
            }
            porteMonnaie.utilisateurs.add(utilisateur.id);
        } else if (porteMonnaie == null || !porteMonnaie.utilisateurs.remove((Integer) utilisateur.id)) {
            return erreur(404, 3);
        }
        return json(200, new JSONObject().put("success", true));
    }

    // ---- tickets ----

    private Reponse ticketsDe(Compte appelant) throws JSONException {
        if (appelant == null) {
            return erreur(401, 3);
        }
        JSONArray liste = new JSONArray();
        for (Ticket t : tickets.values()) {
            if (t.clientId == appelant.id) {
                JSONArray messages = new JSONArray();
                for (Message m : t.messages) {
                    messages.put(new JSONObject().put("id", m.id).put("sendByMe", m.sendByMe)
                            .put("created_at", m.createdAt).put("message", m.message));
                }
                liste.put(new JSONObject().put("id", t.id).put("status", t.status)
                        .put("document_id", t.documentId).put("messages", messages));
            }
        }
        return json(200, liste);
    }

    private Reponse creerTicket(String idCommande, Map<String, String> champs, Compte appelant) throws JSONException {
        Commande commande = commandeDe(idCommande, appelant);
        if (commande == null || appelant == null || vide(champs.get("message"))) {
            return json(400, new JSONObject().put("success", false));
        }
        Ticket ticket = new Ticket();
        ticket.id = prochainId++;
        ticket.clientId = appelant.id;
        ticket.documentId = commande.id;
        tickets.put(ticket.id, ticket);
        ajouterMessage(ticket, true, champs.get("message"));
        return json(200, new JSONObject().put("success", true).put("id", ticket.id));
    }

    private Reponse envoyerMessage(String id, Map<String, String> champs, Compte appelant) throws JSONException {
        Ticket ticket = ticketDe(id, appelant);
        if (ticket == null || vide(champs.get("message"))) {
            return json(400, new JSONObject().put("success", false));
        }
        Message message = ajouterMessage(ticket, true, champs.get("message"));
        return json(200, new JSONObject().put("success", true).put("id", message.id));
    }

    private Reponse fermerTicket(String id, Compte appelant) throws JSONException {
        Ticket ticket = ticketDe(id, appelant);
        if (ticket == null) {
            return json(404, new JSONObject().put("success", false));
        }
        ticket.status = "ferm\u00e9";
        return json(200, new JSONObject().put("success", true));
    }

    // ---- helpers ----

    private Compte appelant(HttpExchange ex, Map<String, String> champs) {
        String autorisation = ex.getRequestHeaders().getFirst("Authorization");
        if (autorisation != null && autorisation.startsWith("Bearer ")) {
            Integer id = jetons.get(autorisation.substring(7).trim());
            if (id != null) {
                return comptes.get(id);
            }
        }
        String clientId = champs.containsKey("client_id") ? champs.get("client_id") : champs.get("IdClient");
        return comptes.get(entier(clientId));
    }

    /** The answer of a login, sign-up or password reset: the account and a new bearer token. */
    private JSONObject session(Compte compte) throws JSONException {
        return new JSONObject().put("client_id", compte.id).put("jwt", nouveauJeton(compte));
    }

    private String nouveauJeton(Compte compte) {
        String jeton = UUID.randomUUID().toString().replace("-", "");
        jetons.put(jeton, compte.id);
        return jeton;
    }

    private Compte compteParEmail(String email) {
        for (Compte compte : comptes.values()) {
            if (email != null && compte.email.equalsIgnoreCase(email.trim())) {
                return compte;
            }
        }
        return null;
    }

    /** The order of that id, if it is the caller's (any order when the caller is unknown). */
    private Commande commandeDe(String id, Compte appelant) {
        Commande commande = commandes.get(entier(id));
        if (commande == null || (appelant != null && commande.clientId != appelant.id)) {
            return null;
        }
        return commande;
    }

    private Ticket ticketDe(String id, Compte appelant) {
        Ticket ticket = tickets.get(entier(id));
        if (ticket == null || appelant == null || ticket.clientId != appelant.id) {
            return null;
        }
        return ticket;
    }

    private Tarif tarif(int id) {
        for (Tarif tarif : tarifs) {
            if (tarif.id == id) {
                return tarif;
            }
        }
        return null;
    }

    /** The discount of the promo named by codepromo or promo_id, when it is active. */
    private double remise(Map<String, String> champs) {
        for (Promo promo : promos.values()) {
            if (promo.actif && (promo.code.equals(champs.get("codepromo")) || String.valueOf(promo.id).equals(champs.get("promo_id")))) {
                return promo.montant;
            }
        }
        return 0;
    }

    private Commande commandePayee(Compte client, Tarif tarif, double montant) {
        Commande commande = creerCommande(client.id, tarif.typeEnvois);
        commande.tarifId = tarif.id;
        commande.montant = montant;
        commande.paiementOK = true;
        return commande;
    }

    /** The customer fields and files of an order; "null" (a null the app turned into text) is no value. */
    private static void remplir(Commande commande, Map<String, String> champs, Map<String, byte[]> fichiers) {
        commande.nom = valeur(champs.get("nom"), commande.nom);
        commande.prenom = valeur(champs.get("prenom"), commande.prenom);
        commande.telephone = valeur(champs.get("telephone"), commande.telephone);
        commande.email = valeur(champs.get("email"), commande.email);
        commande.adresse = valeur(champs.get("adresse"), commande.adresse);
        commande.codePostal = valeur(champs.get("codepostal"), commande.codePostal);
        commande.ville = valeur(champs.get("ville"), commande.ville);
        commande.typePhone = valeur(champs.get("typePhone"), commande.typePhone);
        if (fichiers.get("photo") != null) {
            commande.photo = fichiers.get("photo");
        }
        if (fichiers.get("signature") != null) {
            commande.signature = fichiers.get("signature");
        }
    }

    private void facturer(int clientId, int idCommande, double montant, String motif) {
        Facture facture = new Facture();
        facture.id = prochainId++;
        facture.clientId = clientId;
        facture.idCommande = idCommande;
        facture.montant = montant;
        facture.motif = motif;
        facture.dateEntry = maintenant();
        facture.fichier = "facture-" + facture.id + ".pdf";
        factures.put(facture.id, facture);
    }

    private PorteMonnaie porteMonnaieDe(int clientId, boolean creer) {
        for (PorteMonnaie p : porteMonnaies.values()) {
            if (p.proprietaireId == clientId) {
                return p;
            }
        }
        if (!creer) {
            return null;
        }
        PorteMonnaie porteMonnaie = new PorteMonnaie();
        porteMonnaie.id = prochainId++;
        porteMonnaie.proprietaireId = clientId;
        porteMonnaies.put(porteMonnaie.id, porteMonnaie);
        return porteMonnaie;
    }

    private Message ajouterMessage(Ticket ticket, boolean parMoi, String texte) {
        Message message = new Message();
        message.id = prochainId++;
        message.sendByMe = parMoi;
        message.createdAt = maintenant();
        message.message = texte;
        ticket.messages.add(message);
        return message;
    }

    private static Object base64(byte[] donnees) {
        return donnees == null ? JSONObject.NULL : Base64.getEncoder().encodeToString(donnees);
    }

    private static String maintenant() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static double arrondi(double montant) {
        return Math.round(montant * 100) / 100.0;
    }

    private static boolean vide(String texte) {
        return texte == null || texte.trim().isEmpty();
    }

    private static String valeur(String texte, String sinon) {
        return texte == null || texte.equals("null") ? sinon : texte;
    }

    private static int entier(String texte) {
        try {
            return Integer.parseInt(texte.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static double decimal(String texte) {
        try {
            return Double.parseDouble(texte.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** JSON with every non-ASCII character escaped, so the app reads it whatever its charset. */
    private static Reponse json(int code, Object json) {
        StringBuilder texte = new StringBuilder();
        for (char c : json.toString().toCharArray()) {
            if (c < 0x80) {
                texte.append(c);
            } else {
                texte.append(String.format("\\u%04x", (int) c));
            }
        }
        return new Reponse(code, texte.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Reponse erreur(int code, int erreur) throws JSONException {
        return json(code, new JSONObject().put("error", erreur));
    }

    /** The bare integer error body of the multipart calls. */
    private static Reponse erreurBrute(int code, int erreur) {
        return new Reponse(code, String.valueOf(erreur).getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }
}
