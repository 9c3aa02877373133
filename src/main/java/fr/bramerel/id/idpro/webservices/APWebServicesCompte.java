/*
 * Client calls for account endpoints: login, authentication, social login, sign-up, forgotten and
 * reset password, e-mail change and promo-code lookup. Each public method builds a URL from
 * APWebServicesConstantes and sends a form-encoded POST through callHttpWithPostBody; codePromo
 * instead sends a GET through callHttp. The JSON reply is then mapped onto a new APResultFlux as
 * an error flag and code. On success several methods store the client id, password and JWT in
 * APAppPreferences. Both HTTP helpers send that stored JWT as a Bearer token, and updateMail reads
 * the stored client id, so those calls depend on an earlier login or sign-up.
 */
package fr.bramerel.id.idpro.webservices;

import android.content.Context;
import android.os.Build;

import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.models.APFlux;
import fr.bramerel.id.idpro.models.APResultFlux;
import fr.bramerel.id.idpro.utils.APAppPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is static and keeps no fields, so nothing is shared between calls except what is
 * written to APAppPreferences.
 */
public class APWebServicesCompte {

    /**
     * Logs in with e-mail and password. A 401 status becomes error code 2 without reading the
     * body. Otherwise the reply's error value decides the outcome, except that type
     * "password-reset" is always reported as an error, with the type set on the result for the
     * caller to check.
     */
    public static APResultFlux userLogin(String aEmail, String aPassword, Context aContext)
    {
        APResultFlux resultFlux = new APResultFlux();
        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxLogin;
        String params = new String();
        params += "email="+APWebServicesCommande.encodeParam(aEmail);
        params += "&password="+APWebServicesCommande.encodeParam(aPassword);
        params += "&partenaireId="+ APMainActivity.kPartenaireId;
        System.out.println("LOGCLEM [userLogin] url "+ urlString);

        APFlux resultat= callHttpWithPostBody(urlString,params, aContext);
        String responseString = resultat.getResult();

        // The HTTP status is kept on the result next to the code derived from the JSON, so both
        // are available to the caller.
        resultFlux.setResponseCode(resultat.getCode());
        System.out.println("LOGCLEM [userLogin] responseCode "+resultat.getCode());
        String lType ="";
        // Checked before any parsing, so a body sent with a 401 is never inspected and rejected
        // credentials always surface as code 2.
        if (resultat.getCode()==HttpURLConnection.HTTP_UNAUTHORIZED) {
            resultFlux.setError(true);
            resultFlux.setCode(2);
        }
        else {
            if (responseString != null)
            {
                // When the request failed before any body was read, responseString is empty, and
                // new JSONObject("") throws JSONException, which the outer catch turns into an
                // error result.
                try {
                    JSONObject object = new JSONObject(responseString);
                    // Each field is read in its own try, so a missing or non-numeric key only logs
                    // and keeps its default. For example, a reply {"client_id":42,"jwt":"t"}
                    // leaves error at 0 and is treated as success.
                    int error = 0;
                    try {
                        error = object.getInt("error");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    int client_id = 0;
                    try {
                        client_id = object.getInt("client_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String jwt = "";
                    try {
                        jwt = object.getString("jwt");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        lType = object.getString("type");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    resultFlux.setType(lType);
                    // Checked before error, so a password-reset reply never stores credentials
                    // even when error is 0. In that case the result's code is 0 and only its type
                    // tells the two cases apart.
                    if (lType != null && lType.equals("password-reset")){
                        resultFlux.setError(true);
                        resultFlux.setCode(error);
                    }
                    else {
                        if (error > 0){
                            resultFlux.setError(true);
                            resultFlux.setCode(error);
                        }
                        else {
                            resultFlux.setError(false);
                            APAppPreferences lPref = new APAppPreferences(aContext);
                            // The client id is stored as text, e.g. 42 becomes "42"; if the reply
                            // lacked client_id, "0" is stored.
                            lPref.saveCompteClientId(""+client_id);
                            // The password passed in by the caller is stored, not a value taken
                            // from the reply.
                            lPref.saveComptePassword(aPassword);
                            lPref.saveJwt(jwt);
                        }
                    }
                } catch (JSONException e) {
                    // An unparseable body, including an empty one, gives an error with no code
                    // set.
                    resultFlux.setError(true);
                    e.printStackTrace();
                }
            }
            else {
                resultFlux.setError(true);
            }
        }
        return resultFlux;
    }

    /**
     * Asks the server to start password recovery for the e-mail. Only the reply's error value
     * decides the result, and nothing is written to preferences, so the stored account data is
     * left unchanged.
     */
    public static APResultFlux forgottenPassword(String aEmail, Context aContext)
    {
        APResultFlux resultFlux = new APResultFlux();
        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxForgottenPassword;

        String params = new String();
        params += "email="+APWebServicesCommande.encodeParam(aEmail);
        params += "&partenaireId="+ APMainActivity.kPartenaireId;


        APFlux resultat = callHttpWithPostBody(urlString,params, aContext);
        String responseString = resultat.getResult();

        resultFlux.setResponseCode(resultat.getCode());
        System.out.println("LOGCLEM [forgottenPassword] responseString "+ responseString);
        if (responseString != null)
        {
            try {
                JSONObject object = new JSONObject(responseString);
                int error = 0;
                try {
                    error = object.getInt("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    object.getInt("client_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (error > 0){
                    resultFlux.setError(true);
                    resultFlux.setCode(error);
                }
                else {
                    resultFlux.setError(false);
                }
            } catch (JSONException e) {
                resultFlux.setError(true);
                e.printStackTrace();
            }
        }
        else {
            resultFlux.setError(true);
        }
        return resultFlux;
    }

    /**
     * Replaces a temporary password with a new one. Unlike the login calls, it sends no
     * partenaireId and has no separate 401 branch, so a 401 body is parsed like any other. On
     * success it stores the returned client id and JWT together with the new password, not the
     * temporary one.
     */
    public static APResultFlux resetPassword(String aEmail, String aNewPassword, String aTempPassword, Context aContext)
    {
        APResultFlux resultFlux = new APResultFlux();
        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxResetPassword;

        String params = new String();
        params += "tempPassword="+ APWebServicesCommande.encodeParam(aTempPassword);
        params += "&email="+APWebServicesCommande.encodeParam(aEmail);
        params += "&newPassword="+APWebServicesCommande.encodeParam(aNewPassword);

        APFlux resultat = callHttpWithPostBody(urlString,params,aContext);
        String responseString = resultat.getResult();

        resultFlux.setResponseCode(resultat.getCode());
        System.out.println("[resetPassword] responseCode "+ resultat.getCode());
        if (responseString != null)
        {
            try {
                JSONObject object = new JSONObject(responseString);
                int error = 0;
                try {
                    error = object.getInt("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                int client_id = 0;
                try {
                    client_id = object.getInt("client_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String jwt = "";
                try {
                    jwt = object.getString("jwt");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (error > 0){
                    resultFlux.setError(true);
                    resultFlux.setCode(error);
                }
                else {
                    resultFlux.setError(false);
                    APAppPreferences lPref = new APAppPreferences(aContext);
                    lPref.saveCompteClientId(""+client_id);
                    lPref.saveComptePassword(aNewPassword);
                    lPref.saveJwt(jwt);
                }
            } catch (JSONException e) {
                resultFlux.setError(true);
                e.printStackTrace();
            }
        }
        else {
            resultFlux.setError(true);
        }
        return resultFlux;
    }

    /**
     * Changes the account e-mail. The account is identified by the client id saved in preferences
     * by an earlier login, sign-up or reset. The reply only sets the error flag and code, and
     * nothing is stored.
     */
    public static APResultFlux updateMail(String aNewEmail, Context aContext)
    {
        APResultFlux resultFlux = new APResultFlux();
        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxUpdateMail;
        APAppPreferences lPref = new APAppPreferences(aContext);
        String params = new String();
        params += "newemail="+APWebServicesCommande.encodeParam(aNewEmail);
        params += "&IdClient="+lPref.compteClientId();

        APFlux resultat = callHttpWithPostBody(urlString,params,aContext);
        String responseString = resultat.getResult();

        resultFlux.setResponseCode(resultat.getCode());
        System.out.println("[updateMail] responseString "+ responseString);
        if (responseString != null)
        {
            try {
                JSONObject object = new JSONObject(responseString);
                int error = 0;
                try {
                    error = object.getInt("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    object.getInt("client_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (error > 0){
                    resultFlux.setError(true);
                    resultFlux.setCode(error);
                }
                else {
                    resultFlux.setError(false);
                }
            } catch (JSONException e) {
                resultFlux.setError(true);
                e.printStackTrace();
            }
        }
        else {
            resultFlux.setError(true);
        }
        return resultFlux;
    }

    /**
     * Registers a new account and sends a description of the device as typePhone. On success it
     * stores the client id and JWT but, unlike userLogin, not the password.
     */
    public static APResultFlux userCreate(String aEmail, String aPassword, Context aContext)
    {
        APResultFlux resultFlux = new APResultFlux();
        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxInscription;
        String params = new String();
        params += "email="+APWebServicesCommande.encodeParam(aEmail);
        params += "&password="+APWebServicesCommande.encodeParam(aPassword);
        String manufacturer = Build.MANUFACTURER;
        // Example: MODEL "X2", BRAND "mk", RELEASE "13" and SDK 33 give "X2 mk (13) API-33".
        String model = Build.MODEL + " " + Build.BRAND + " ("+Build.VERSION.RELEASE+") API-" + Build.VERSION.SDK_INT;
        // startsWith is case-sensitive. With MANUFACTURER "Mk", the model "X2 mk (13) API-33" does
        // not start with it, so the string becomes "Mk X2 mk (13) API-33". A model already
        // starting with "Mk" is left as is.
        if (!model.startsWith(manufacturer))
            model = manufacturer + " " + model;
        params += "&typePhone="+ model;

        APFlux resultat = callHttpWithPostBody(urlString,params,aContext);
        String responseString = resultat.getResult();
        System.out.println("[userCreate] responseCode "+ resultat.getCode());
        if (responseString != null)
        {
            try {
                JSONObject object = new JSONObject(responseString);
                int error = 0;
                try {
                    error = object.getInt("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                int client_id = 0;
                try {
                    client_id = object.getInt("client_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (error > 0){
                    resultFlux.setError(true);
                    resultFlux.setCode(error);
                }
                else {
                    resultFlux.setError(false);
                    APAppPreferences lPref = new APAppPreferences(aContext);
                    lPref.saveCompteClientId(""+client_id);
                    // optString returns "" for a missing key instead of throwing, so this line
                    // cannot abort the success branch, though the stored token may then be empty.
                    lPref.saveJwt(object.optString("jwt"));
                }
            } catch (JSONException e) {
                resultFlux.setError(true);
                e.printStackTrace();
            }
        }
        else {
            resultFlux.setError(true);
        }
        return resultFlux;
    }

    /**
     * Logs in with a Facebook id and an e-mail. On success only the client id is stored; no JWT or
     * password is saved, so later requests keep sending whatever token was stored before.
     */
    public static APResultFlux userLoginFB(String aEmail, String aIdFB, Context aContext)
    {
        APResultFlux resultFlux = new APResultFlux();
        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxLoginFB; // "facebook/";
        String params = new String();
        params += "email="+APWebServicesCommande.encodeParam(aEmail);
        params += "&facebook="+aIdFB;
        params += "&partenaireId="+ APMainActivity.kPartenaireId;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL + " " + Build.BRAND + " ("+Build.VERSION.RELEASE+") API-" + Build.VERSION.SDK_INT;
        if (!model.startsWith(manufacturer))
            model = manufacturer + " " + model;
        params += "&typePhone="+ model;
        System.out.println("[userLoginFB] params "+ params);
        APFlux resultat = callHttpWithPostBody(urlString,params,aContext);
        String responseString = resultat.getResult();
        System.out.println("[userLoginFB] responseString "+ responseString);
        if (responseString != null)
        {
            try {
                JSONObject object = new JSONObject(responseString);
                int error = 0;
                try {
                    error = object.getInt("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                int client_id = 0;
                try {
                    client_id = object.getInt("client_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (error > 0){
                    resultFlux.setError(true);
                    resultFlux.setCode(error);
                }
                else {
                    resultFlux.setError(false);
                    APAppPreferences lPref = new APAppPreferences(aContext);
                    lPref.saveCompteClientId(""+client_id);
                }
            } catch (JSONException e) {
                resultFlux.setError(true);
                e.printStackTrace();
            }
        }
        else {
            resultFlux.setError(true);
        }
        return resultFlux;
    }

    /**
     * Same request building and reply handling as userLoginFB, posted to the same kFluxLoginFB
     * URL. The only difference is the field name that carries the id: linkedin instead of
     * facebook.
     */
    public static APResultFlux userLoginLI(String aEmail, String aIdLI, Context aContext)
    {
        APResultFlux resultFlux = new APResultFlux();
        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxLoginFB; // "facebook/";
        String params = new String();
        params += "email="+APWebServicesCommande.encodeParam(aEmail);
        params += "&linkedin="+aIdLI;
        params += "&partenaireId="+ APMainActivity.kPartenaireId;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL + " " + Build.BRAND + " ("+Build.VERSION.RELEASE+") API-" + Build.VERSION.SDK_INT;
        if (!model.startsWith(manufacturer))
            model = manufacturer + " " + model;
        params += "&typePhone="+ model;
        System.out.println("[userLoginLI] params "+ params);
        APFlux resultat = callHttpWithPostBody(urlString,params,aContext);
        String responseString = resultat.getResult();
        System.out.println("[userLoginLI] responseString "+ responseString);
        if (responseString != null)
        {
            try {
                JSONObject object = new JSONObject(responseString);
                int error = 0;
                try {
                    error = object.getInt("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                int client_id = 0;
                try {
                    client_id = object.getInt("client_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (error > 0){
                    resultFlux.setError(true);
                    resultFlux.setCode(error);
                }
                else {
                    resultFlux.setError(false);
                    APAppPreferences lPref = new APAppPreferences(aContext);
                    lPref.saveCompteClientId(""+client_id);
                }
            } catch (JSONException e) {
                resultFlux.setError(true);
                e.printStackTrace();
            }
        }
        else {
            resultFlux.setError(true);
        }
        return resultFlux;
    }


    /**
     * Looks up a promo code with an authorized GET. The parsed JSON is attached with setData
     * whether or not it reports an error, so the caller can read its fields in both cases.
     */
    public static APResultFlux codePromo(String aCode, Context aContext)
    {
        APResultFlux resultFlux = new APResultFlux();

        // The code is appended as is, e.g. "ABC10" gives the host followed by
        // "payment/promos/ABC10".
        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCodePromo + aCode;
        System.out.println("[codePromo] urlString "+ urlString);
        APFlux resultat = callHttp(urlString,aContext);
        String responseString = resultat.getResult();

        resultFlux.setResponseCode(resultat.getCode());
        // callHttp records the status before reading the body. For a 404 the body read throws and
        // the result is null, so this early return reports an error with status 404 and no data.
        if (resultat.getCode()==HttpURLConnection.HTTP_NOT_FOUND) {
            resultFlux.setError(true);
            return resultFlux;
        }
        System.out.println("[codePromo] responseString "+ responseString + " " + resultat.getCode());
        // Other statuses of 400 or above also leave the result null, because getInputStream
        // throws, and they end in the else branch below.
        if (responseString != null)
        {
            try {
                JSONObject object = new JSONObject(responseString);
                int error = 0;
                try {
                    error = object.getInt("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                resultFlux.setData(object);
                if (error > 0){
                    resultFlux.setError(true);
                    resultFlux.setCode(error);
                }
                else {
                    resultFlux.setError(false);
                }
            } catch (JSONException e) {
                resultFlux.setError(true);
                e.printStackTrace();
            }
        }
        else {
            resultFlux.setError(true);
        }
        return resultFlux;
    }

    /**
     * Same reply handling as userLogin, posted to kFluxAuthenticate instead. This includes code 2
     * on a 401, the password-reset case, and storing the client id, password and JWT on success.
     */
    public static APResultFlux userAuthenticate(String aEmail, String aPassword, Context aContext)
    {
        APResultFlux resultFlux = new APResultFlux();
        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxAuthenticate;
        String params = new String();
        params += "email="+APWebServicesCommande.encodeParam(aEmail);
        params += "&password="+APWebServicesCommande.encodeParam(aPassword);
        params += "&partenaireId="+ APMainActivity.kPartenaireId;

        APFlux resultat = callHttpWithPostBody(urlString,params, aContext);
        String responseString = resultat.getResult();

        resultFlux.setResponseCode(resultat.getCode());
        System.out.println("LOGCLEM [userAuthenticate] responseCode "+ resultat.getCode());

        String lType ="";

        if (resultat.getCode()==HttpURLConnection.HTTP_UNAUTHORIZED) {
            resultFlux.setError(true);
            resultFlux.setCode(2);
        }
        else {
            if (responseString != null) {
                try {
                    JSONObject object = new JSONObject(responseString);
                    int error = 0;
                    try {
                        error = object.getInt("error");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    int client_id = 0;
                    try {
                        client_id = object.getInt("client_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String jwt = "";
                    try {
                        jwt = object.getString("jwt");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        lType = object.getString("type");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    resultFlux.setType(lType);
                    if (lType != null && lType.equals("password-reset")) {
                        resultFlux.setError(true);
                        resultFlux.setCode(error);
                    } else {

                        if (error > 0) {
                            resultFlux.setError(true);
                            resultFlux.setCode(error);
                        } else {
                            resultFlux.setError(false);
                            APAppPreferences lPref = new APAppPreferences(aContext);
                            lPref.saveCompteClientId("" + client_id);
                            lPref.saveComptePassword(aPassword);
                            lPref.saveJwt(jwt);
                        }
                    }
                } catch (JSONException e) {
                    resultFlux.setError(true);
                    e.printStackTrace();
                }
            }
            else {
                resultFlux.setError(true);
            }
        }
        return resultFlux;
    }

    /**
     * Sends a form-encoded POST with the stored JWT as a Bearer token and returns the status and
     * body text. The returned string is never null: it starts empty, and any exception (bad URL,
     * timeout, I/O) is caught and logged. In that case the result keeps whatever was read so far,
     * and the code stays at APFlux's default unless getResponseCode had already returned.
     */
    public static APFlux callHttpWithPostBody(String requestURL, String post, Context aContext)
    {

        APAppPreferences lPref =  new APAppPreferences(aContext);
        APFlux lResult = new APFlux();
        String response = "";
        try{
            URL url = new URL(requestURL);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 15 seconds, so a stalled connect or read fails after about 15 s
            // instead of blocking indefinitely.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Accept", "application/json");
            // The header is sent on every call, whatever lPref.jwt() currently returns, including
            // before any token has been stored.
            conn.setRequestProperty("Authorization", "Bearer "+lPref.jwt());

            conn.setDoInput(true);
            conn.setDoOutput(true);


            // The body is written only when it is non-empty. It is sent verbatim as UTF-8, so
            // callers must pass an already form-encoded string.
            if ((post!=null) && (post.length()>0)) {
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(post);
                writer.flush();
                writer.close();
                os.close();
            }

            // getResponseCode sends the request if it has not gone yet and blocks until the status
            // line arrives.
            int responseCode = conn.getResponseCode();
            lResult.setCode(responseCode);
            System.out.println("LOGCLEM getResponseCode ="+responseCode);

            String line;
            BufferedReader br;

            // Only 200 reads the normal stream. Any other status reads getErrorStream, so a 4xx
            // JSON body still reaches the caller for parsing.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Lines are joined without separators, so newlines are dropped, which does not
                // affect JSON parsing.
                while ((line=br.readLine()) != null)
                    response+=line;
            }
            else {
                br=new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                while ((line=br.readLine()) != null) {
                    System.out.println("LOGCLEM line ="+line);
                    response+=line;
                }
            }
            br.close();
            conn.disconnect();

        } catch (Exception e) {
            System.out.println("LOGCLEM Exception ="+e.getMessage());
            e.printStackTrace();
        }
        System.out.println("LOGCLEM flux getResponseCode ="+lResult.getCode());
        lResult.setResult(response);
        return lResult;
    }

    /**
     * Plain GET without an Authorization header that returns the body or null. A status of 400 or
     * above makes getInputStream throw, and any IOException gives null.
     */
    private static String callHttp(String urlString) {
        HttpURLConnection conn = null;
        StringBuilder jsonResults = null;
        try {
            URL url = new URL(urlString);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");

            conn.setDoInput(true);

            conn.connect();

            // get the input stream
            InputStream is = conn.getInputStream();

            // create a reader for the stream
            BufferedReader r = new BufferedReader(new InputStreamReader(is));

            // build up a string from the stream
            jsonResults = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null)
                jsonResults.append(line);
            r.close();
            conn.disconnect();
        }
        catch (IOException xIOException) {
        }
        if (jsonResults != null)
            return jsonResults.toString();
        return null;
    }

    /**
     * Authorized GET that returns the status and body in an APFlux. The status is read before the
     * body, so it survives a failing read. The result is null rather than empty when the body
     * cannot be read, and codePromo's null check turns that into an error.
     */
    private static APFlux callHttp(String urlString, Context aContext) {
        APAppPreferences lPref =  new APAppPreferences(aContext);
        APFlux lResult = new APFlux();
        HttpURLConnection conn = null;
        StringBuilder jsonResults = null;
        try {
            URL url = new URL(urlString);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer "+lPref.jwt());

            conn.setDoInput(true);

            conn.connect();

            lResult.setCode(conn.getResponseCode());
            // get the input stream
            InputStream is = conn.getInputStream();


            // create a reader for the stream
            BufferedReader r = new BufferedReader(new InputStreamReader(is));

            // build up a string from the stream
            jsonResults = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null)
                jsonResults.append(line);
            r.close();
            conn.disconnect();
        }
        catch (IOException xIOException) {
        }
        if (jsonResults != null)
            lResult.setResult(jsonResults.toString());
        else
            lResult.setResult(null);
        return lResult;
    }
}
