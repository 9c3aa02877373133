/*
 * Holds the service host and the relative endpoint paths that the web-service classes concatenate
 * onto it to form request URLs. Every value is a public static non-final String, set once when the
 * class initializes and reassignable at run time, so a reassignment affects all later requests.
 */
package fr.bramerel.id.idpro.webservices;

public class APWebServicesConstantes {

    /**
     * Read from the idpro.host system property, falling back to the built-in default, only when
     * the class initializes. Paths are appended with no separator, so the host must end in "/" and
     * paths must not start with one.
     */
    public static String kURLHost                       = System.getProperty("idpro.host", "https://api.portrait-service.example/");
    // Login
    public static String kFluxLogin                     = "connection/";
    public static String kFluxAuthenticate              = "connection/authenticate";
    /**
     * userLoginLI posts to this path as well as userLoginFB.
     */
    public static String kFluxLoginFB                   = "facebook/";
    public static String kFluxLoginLI                   = "linkedin/";
    public static String kFluxForgottenPassword          = "password/lost";
    public static String kFluxResetPassword             = "password/reset";
    public static String kFluxUpdateMail                = "connection/update";
    public static String kFluxInscription                = "inscription/";
    public static String kFluxFactures                  = "payment/factures";
    public static String kFluxCommandeInput             = "payment/init";
    public static String kFluxCommandes                 = "commande/index/";
    public static String kFluxValidatePayment           = "commande/ipn";
    public static String kFluxPostNonce                 = "braintree/ipn/";
    public static String kFluxToken                     = "braintree";
    public static String kFluxValidatePaymentCreditCard = "payment/stripe";
    public static String kFluxMiseAJourPhoto            = "commande/miseajourPhoto";
    public static String kFluxMiseAJourSigna            = "commande/miseajourSignature";
    public static String kFluxCommandeMiseAJour         = "commande/miseajour";
    public static String kFluxCommandeUpdateEmail       = "commande/update";
    public static String kFluxCommandeGratuite          = "commande/envoi";
    public static String kFluxCommandeGetPlaquette      = "commande/getplaquette";
    public static String kFluxCommandeGetPhoto          = "commande/getphoto";
    public static String kFluxCommandeDelete            = "commande/delete/";
    public static String kFluxPrix                      = "commande/prix/";
    public static String kFluxFacture                   = "payment/getbillticket/";
    public static String kFluxAddCommande               = "commande/test_envoi";
    /**
     * Ends in "/" because codePromo appends the promo code directly after it.
     */
    public static String kFluxCodePromo                 = "payment/promos/";
    public static String kFluxGetWallet                 = "wallet/owner/";
    public static String kFluxDebitWallet               = "wallet/debit";
    public static String kFluxAddUserWallet             = "wallet/useradd";
    public static String kFluxDeleteUserWallet          = "wallet/userdelete";
    public static String kFluxGetUserWallets            = "wallet/usable/";

    public static String kFluxCreateTicket              = "ticket/create/";
    public static String kFluxSendMessage               = "ticket/sendmessage/";
    public static String kFluxCloseTicket               = "ticket/close";
    public static String kFluxGetAllTickets             = "ticket/getall/";
    /**
     * Carries a fixed query string (page 1, limit 500), so anything appended to it would land
     * inside the query rather than the path.
     */
    public static String kFluxGetTickets                = "ticket?page=1&limit=500";

    public static String kFluxReasonsReject             =  "commande/reasonsreject/";
    public static String kFluxUpdatepaymentstatus       = "payment/updatepaymentstatus";

}
