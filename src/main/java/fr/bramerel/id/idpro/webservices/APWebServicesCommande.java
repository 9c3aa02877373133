/*
 * Wraps each server endpoint used for orders, payments, wallets, invoices and support tickets in a
 * static method. Each method builds its URL from APWebServicesConstantes.kURLHost plus a path
 * constant, sends the request, and turns the text reply into an APResultFlux. Form-encoded POSTs
 * go through callHttpWithPostBody, plain GETs through callHttp, and uploads of the photo or
 * signature files through APWebServicesMultipartUtility; each path sends the bearer token read
 * from APAppPreferences. Simple methods count any reply that parses as the expected JSON object or
 * array as success, while the payment and update methods also read an "error" integer and copy it
 * into the result code when it is positive. Several methods cast the Context to APMainActivity to
 * read promo fields and need that activity. Every request method blocks until the server answers
 * or the call fails.
 */
package fr.bramerel.id.idpro.webservices;

import android.content.Context;
import android.os.Build;

import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.models.APCommande;
import fr.bramerel.id.idpro.models.APFlux;
import fr.bramerel.id.idpro.models.APPayment;
import fr.bramerel.id.idpro.models.APResultFlux;
import fr.bramerel.id.idpro.utils.APAppPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APWebServicesCommande {

	/**
	 * Directory holding the fixed files currentImagePresent.jpg and currentSignature.jpg that the
	 * upload methods read; it ends with a slash because the file names are appended directly, and
	 * since it is public and non-final, reassigning it moves where every upload looks.
	 */
	public static String IMAGE_PATH = "/data/data/fr.bramerel.id.idpro/images/";

	/**
	 * Get plaquette details
	 * @param pContext
	 * @param pDocId
	 * @return
	 */
	public static APResultFlux getPlaquette(Context pContext, int pDocId) {
		// Posts docId as the form body and stores the parsed JSON object with setData on success;
		// the HTTP status is not copied into the result here, so callers only see the error flag.
		APResultFlux lResultFlux = new APResultFlux();
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCommandeGetPlaquette;
		String responseString = new String();
		// On a network failure the helper returns whatever text was read, usually an empty string,
		// and an empty string fails JSON parsing, so such failures surface through the catch below
		// as an error.
		APFlux lFlux = callHttpWithPostBody(urlString, "docId="+pDocId, pContext);
		responseString = lFlux.getResult();
		System.out.println("[getPlaquette] responseString "+responseString);
		if (responseString != null) {
			try {
				JSONObject resultJson = new JSONObject(responseString);
				lResultFlux.setError(false);
				lResultFlux.setData(resultJson);
			} catch (JSONException e) {
				lResultFlux.setError(true);
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		return lResultFlux;
	}
	
	/**
	 * Get photo
	 * @param pContext
	 * @param pDocId
	 * @return
	 */
	public static APResultFlux getPhoto(Context pContext, int pDocId) {
		// Same flow as getPlaquette against the photo endpoint: docId in the body, success when
		// the reply is a JSON object.
		APResultFlux lResultFlux = new APResultFlux();
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCommandeGetPhoto;
		String responseString = new String();
		APFlux lFlux = callHttpWithPostBody(urlString, "docId="+pDocId, pContext);
		responseString = lFlux.getResult();
		System.out.println("[getPhoto] responseString "+responseString);
		if (responseString != null) {
			try {
				JSONObject resultJson = new JSONObject(responseString);
				lResultFlux.setError(false);
				lResultFlux.setData(resultJson);
			} catch (JSONException e) {
				lResultFlux.setError(true);
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		return lResultFlux;
	}

	/**
	 * Get prices
	 * @param pContext
	 * @return
	 */
	public static APResultFlux getPrix(Context pContext) {
		// The partner id is appended to the path with no separator, so the path constant must end
		// exactly where the id belongs; success here requires a JSON array, stored with
		// setDataArray rather than setData.
		APResultFlux lResultFlux = new APResultFlux();
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxPrix + APMainActivity.kPartenaireId;
		String responseString = new String();
		System.out.println("LOGCLEM [getPrix] responseString urlString "+urlString);
		// callHttp returns a null result when the connection or the read throws, which includes
		// statuses of 400 and above, so those cases take the else branch and are reported as an
		// error.
		APFlux lFlux = callHttp(urlString, pContext);
		responseString = lFlux.getResult();
		System.out.println("LOGCLEM [getPrix] responseString "+responseString);
		if (responseString != null) {
			try {
				// A reply that is a JSON object rather than an array throws JSONException here and
				// is reported as an error.
				JSONArray resultJsonArr = new JSONArray(responseString);
				lResultFlux.setError(false);
				lResultFlux.setDataArray(resultJsonArr);
			} catch (JSONException e) {
				lResultFlux.setError(true);
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		return lResultFlux;
	}

	/**
	 * Get list of commandes
	 * @param pContext
	 * @return
	 */
	public static APResultFlux getCommandes(Context pContext) {
		// Combines both identifiers: the partner id goes in the URL and the account's client id
		// goes in the POST body; the reply must be a JSON array of orders.
		APResultFlux lResultFlux = new APResultFlux();
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCommandes + APMainActivity.kPartenaireId;
		APAppPreferences lPref = new APAppPreferences(pContext);
		String responseString = new String();
		// compteClientId is concatenated raw, so the body reads for example "client_id=42" when
		// the stored id is 42.
		APFlux lFlux = callHttpWithPostBody(urlString, "client_id="+lPref.compteClientId() ,pContext);
		responseString = lFlux.getResult();
		if (responseString != null) {
			try {
				JSONArray resultJsonArr = new JSONArray(responseString);
				lResultFlux.setError(false);
				lResultFlux.setDataArray(resultJsonArr);
			} catch (JSONException e) {
				lResultFlux.setError(true);
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		return lResultFlux;
	}

	/**
	 * Launch a commande gratuite
	 * @param pContext
	 * @return
	 */
	public static APResultFlux addCommandeGratuite(Context pContext) {
		// Requests a free order for the current account; the reply counts as success whenever it
		// is a JSON object, with no "error" key check.
		APResultFlux lResultFlux = new APResultFlux();
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCommandeGratuite;
		APAppPreferences lPref = new APAppPreferences(pContext);
		String responseString = new String();
		String postbody = "client_id="+lPref.compteClientId();
		// With a stored client id of 42 and a kTypePhotoGratuite value of 3, the full body becomes
		// "client_id=42&typeEnvois=3".
		postbody += "&typeEnvois=" + APMainActivity.kTypePhotoGratuite; 
		APFlux lFlux = callHttpWithPostBody(urlString, postbody ,pContext);
		responseString = lFlux.getResult();
		if (responseString != null) {
			try {
				JSONObject resultJson = new JSONObject(responseString);
				lResultFlux.setError(false);
				lResultFlux.setData(resultJson);
			} catch (JSONException e) {
				lResultFlux.setError(true);
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		return lResultFlux;
	}

	/**
	 * Update photo
	 * @param pCommande 
	 * @param pContext
	 * @return
	 */
	public static APResultFlux miseAJourPhoto(APCommande pCommande, Context pContext) {
		// Uploads the current photo for an existing document as multipart form data. The result
		// has three outcomes: a JSON object with a positive "error" gives an error plus that code,
		// a JSON object without one gives success with the object as data, and non-JSON text gives
		// an error.
		APResultFlux lResultFlux = new APResultFlux();
		APAppPreferences lPref = new APAppPreferences(pContext);
		String url = APWebServicesConstantes.kURLHost +  APWebServicesConstantes.kFluxMiseAJourPhoto;
		try {
			// Any IOException raised while building the request, attaching the file or reading the
			// reply is caught by the outer catch and reported as an error without a code.
			APWebServicesMultipartUtility lMultipart = new APWebServicesMultipartUtility(url, "utf-8", "POST", pContext);

			lMultipart.addFormField("document_id", String.valueOf(pCommande.getDocumentId()));
			
			// The photo is always read from this fixed path, so the current picture must have been
			// saved there before this call.
			File xFile = new File(IMAGE_PATH+"currentImagePresent.jpg");
			lMultipart.addFilePart("photo",xFile);

			// Same bearer token the form-encoded helpers send, read from preferences on each call
			// so a newly saved token is used at once.
			lMultipart.addHeaderField("Authorization","Bearer "+lPref.jwt());

			// finish sends the assembled request and returns the reply body; a null return is
			// treated as an error.
			String responseString = lMultipart.finish();
			if (responseString != null) {
				try {
					JSONObject resultJson = new JSONObject(responseString);
					//Check for an error code
					int xErrorCode = 0;
					// A missing or non-integer "error" key leaves xErrorCode at 0, which counts as
					// success: {"error":3} yields an error with code 3, while {"error":0} or
					// {"ok":1} yields success with the whole object as data.
					try {
						xErrorCode = resultJson.getInt("error");
					} catch (JSONException e) {
					}
					if (xErrorCode > 0) {
						lResultFlux.setError(true);
						// Reading the key a second time cannot fail here, since the same read just
						// succeeded above.
						lResultFlux.setCode(resultJson.getInt("error"));
					} else {
						lResultFlux.setError(false);
						lResultFlux.setData(resultJson);
					}
				} catch (JSONException e) {
					lResultFlux.setError(true);
					// A non-JSON reply is always an error, but a bare positive number such as "5"
					// is kept as the code; text such as "busy" or a value like "-1" leaves the
					// code unset.
					try {
						int xErrorCode = Integer.parseInt(responseString);
						if (xErrorCode > 0) {
							lResultFlux.setCode(Integer.parseInt(responseString));
						}
					} catch (NumberFormatException e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
				}
			} else {
				lResultFlux.setError(true);
			}
		} catch (IOException e) {
			lResultFlux.setError(true);
			e.printStackTrace();
		}

		return lResultFlux;
	}

	/**
	 * Update Signature
	 * @param pCommande 
	 * @param pContext
	 * @return
	 */
	public static APResultFlux miseAJourSigna(APCommande pCommande, Context pContext) {
		// Same upload and reply handling as miseAJourPhoto, but the file part is named "signature"
		// and comes from currentSignature.jpg.
		APResultFlux lResultFlux = new APResultFlux();
		APAppPreferences lPref = new APAppPreferences(pContext);
		String url = APWebServicesConstantes.kURLHost +  APWebServicesConstantes.kFluxMiseAJourSigna;
		try {
			APWebServicesMultipartUtility lMultipart = new APWebServicesMultipartUtility(url, "utf-8", "POST", pContext);

			lMultipart.addFormField("document_id", String.valueOf(pCommande.getDocumentId()));

			// No existence check is made on this file, so the signature must already be written to
			// IMAGE_PATH before calling.
			File xFile = new File(IMAGE_PATH+"currentSignature.jpg");
			lMultipart.addFilePart("signature",xFile);

			lMultipart.addHeaderField("Authorization","Bearer "+lPref.jwt());

			String responseString = lMultipart.finish();
			if (responseString != null) {
				try {
					JSONObject resultJson = new JSONObject(responseString);

					//Check for an error code
					int xErrorCode = 0;
					try {
						xErrorCode = resultJson.getInt("error");
					} catch (JSONException e) {
					}
					if (xErrorCode > 0) {
						lResultFlux.setError(true);
						lResultFlux.setCode(resultJson.getInt("error"));
					} else {
						lResultFlux.setError(false);
						lResultFlux.setData(resultJson);
					}

				} catch (JSONException e) {
					lResultFlux.setError(true);
					try {
						int xErrorCode = Integer.parseInt(responseString);
						if (xErrorCode > 0) {
							lResultFlux.setCode(Integer.parseInt(responseString));
						}
					} catch (NumberFormatException e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
				}
			} else {
				lResultFlux.setError(true);
			}
		} catch (IOException e) {
			lResultFlux.setError(true);
			e.printStackTrace();
		}
		return lResultFlux;
	}

	/**
	 * Update Commande
	 * @param pCommande 
	 * @param pContext
	 * @return
	 */
	public static APResultFlux setCommande(APCommande pCommande, Context pContext) {
		// Sends the full order update as multipart data: contact fields, the device description,
		// the photo, and the signature when present, then applies the same three-way reply
		// handling as the other upload methods.
		APResultFlux lResultFlux = new APResultFlux();
		APAppPreferences lPref = new APAppPreferences(pContext);
		String url = APWebServicesConstantes.kURLHost +  APWebServicesConstantes.kFluxCommandeMiseAJour;
		try {
			APWebServicesMultipartUtility lMultipart = new APWebServicesMultipartUtility(url, "utf-8", "POST", pContext);

			lMultipart.addFormField("document_id", String.valueOf(pCommande.getDocumentId()));
			// String.valueOf sends the literal text "null" when a getter returns null, so empty
			// name, phone or email values reach the server as that word.
			lMultipart.addFormField("nom", String.valueOf(pCommande.getNom()));
			lMultipart.addFormField("prenom", String.valueOf(pCommande.getPrenom()));
			lMultipart.addFormField("telephone", String.valueOf(pCommande.getTelephone()));
			lMultipart.addFormField("email", String.valueOf(pCommande.getEmail()));
			// Address, postcode and town are left out entirely when null, instead of being sent as
			// the text "null".
			if (pCommande.getAdresse() != null) {
				lMultipart.addFormField("adresse", String.valueOf(pCommande.getAdresse()));
			}
			if (pCommande.getCodePostal() != null) {
				lMultipart.addFormField("codepostal", String.valueOf(pCommande.getCodePostal()));
			}
			if (pCommande.getVille()!= null) {
				lMultipart.addFormField("ville", String.valueOf(pCommande.getVille()));
			}
			//Compute type phone
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			String brand = Build.BRAND;
			String version = Build.VERSION.RELEASE;
			int sdk = Build.VERSION.SDK_INT;
			String xtypePhone = model + " " +  brand  + " (" + version + ") API-" + sdk;
			// startsWith is case-sensitive: with manufacturer "Maker", model "X1", brand "maker",
			// release "13" and SDK 33, the string "X1 maker (13) API-33" gets the prefix and
			// becomes "Maker X1 maker (13) API-33", while a model "Maker X1" already starts with
			// it and is left unchanged.
			if (!xtypePhone.startsWith(manufacturer)) {
				xtypePhone = manufacturer + " " + xtypePhone;
			}
			lMultipart.addFormField("typePhone", xtypePhone);

			// The photo part is attached unconditionally from the fixed path under IMAGE_PATH.
			File xFile = new File(IMAGE_PATH+"currentImagePresent.jpg");
			lMultipart.addFilePart("photo",xFile);

			//add signature si elle est dispo
			File xFileSignature = new File(IMAGE_PATH+"currentSignature.jpg");
			// Leaving the part out when the file is absent lets orders without a signature use the
			// same request.
			if (xFileSignature.exists()) {
				lMultipart.addFilePart("signature",xFileSignature);
			}

			// The raw reply is logged before parsing, which helps match server errors to the
			// request that caused them.
			String responseString = lMultipart.finish();
			System.out.println("[setCommande] responseString "+responseString);
			if (responseString != null) {
				try {
					JSONObject resultJson = new JSONObject(responseString);

					//Check for an error code
					int xErrorCode = 0;
					try {
						xErrorCode = resultJson.getInt("error");
					} catch (JSONException e) {
					}
					if (xErrorCode > 0) {
						lResultFlux.setError(true);
						lResultFlux.setCode(resultJson.getInt("error"));
					} else {
						lResultFlux.setError(false);
						lResultFlux.setData(resultJson);
					}

				} catch (JSONException e) {
					lResultFlux.setError(true);
					try {
						int xErrorCode = Integer.parseInt(responseString);
						if (xErrorCode > 0) {
							lResultFlux.setCode(Integer.parseInt(responseString));
						}
					} catch (NumberFormatException e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
				}
			} else {
				lResultFlux.setError(true);
			}
		} catch (IOException e) {
			lResultFlux.setError(true);
			e.printStackTrace();
		}
		return lResultFlux;
	}

	/**
	 * Update paiement mobile
	 * @param pPayment 
	 * @param pContext
	 * @return
	 */
	public static APResultFlux validatePayment(APPayment pPayment, Context pContext) {
		// Reports a mobile payment to the server as a form POST and applies the "error" code check
		// to the JSON reply.
		APResultFlux lResultFlux = new APResultFlux();
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxValidatePayment;
		APAppPreferences lPref = new APAppPreferences(pContext);
		String responseString = new String();
		String postbody = "client_id="+lPref.compteClientId();
		// These payment values are concatenated without encodeParam, so each must be free of
		// characters such as & or = to keep the form body well formed.
		postbody += "&create_time="+pPayment.getCreateTime();
		postbody += "&trans="+pPayment.getTrans();
		postbody += "&intent="+pPayment.getIntent();
		postbody += "&state="+pPayment.getState();
		postbody += "&typeEnvois="+pPayment.getTypeEnvoi();
		// The cast throws ClassCastException for any Context that is not APMainActivity, and
		// nothing here catches it; an idPromo of 0 or less means no promo and omits the field.
		if(( (APMainActivity)pContext).idPromo > 0) { // si code promo ok
			postbody +="&promo_id="+( (APMainActivity)pContext).idPromo;
		}
		APFlux lFlux = callHttpWithPostBody(urlString, postbody ,pContext);
		responseString = lFlux.getResult();
		if (responseString != null) {
			try {
				JSONObject resultJson = new JSONObject(responseString);

				//Check for an error code
				int xErrorCode = 0;
				try {
					xErrorCode = resultJson.getInt("error");
				} catch (JSONException e) {
				}
				if (xErrorCode > 0) {
					lResultFlux.setError(true);
					lResultFlux.setCode(resultJson.getInt("error"));
				} else {
					lResultFlux.setError(false);
					lResultFlux.setData(resultJson);
				}

				
			} catch (JSONException e) {
				lResultFlux.setError(true);
				try {
					int xErrorCode = Integer.parseInt(responseString);
					if (xErrorCode > 0) {
						lResultFlux.setCode(Integer.parseInt(responseString));
					}
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		return lResultFlux;
	}

	/**
	 * Update mail from commande
	 * @param pMail
	 * @param pDocId
	 * @param pContext
	 * @return
	 */
	public static APResultFlux updateCommandeMail(String pMail, int pDocId, Context pContext){
		// Changes the email on an order; the body uses the key "documentId", not the "document_id"
		// key the multipart methods send.
		APResultFlux lResultFlux = new APResultFlux();
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCommandeUpdateEmail;
		APAppPreferences lPref = new APAppPreferences(pContext);
		String responseString = new String();
		String postbody = "documentId=" + pDocId;
		// The email is URL-encoded so characters such as + or spaces survive form decoding on the
		// server.
		postbody += "&email="+encodeParam(pMail);
		APFlux lFlux = callHttpWithPostBody(urlString, postbody ,pContext);
		responseString = lFlux.getResult();
		// The HTTP status is copied before parsing, so callers see it even when the body is not
		// JSON.
		lResultFlux.setResponseCode(lFlux.getCode());
		System.out.println("LOGCLEM [updateCommandeMail] responseString "+responseString);
		if (responseString != null) {
			try {
				JSONObject resultJson = new JSONObject(responseString);

				//Check for an error code
				int xErrorCode = 0;
				try {
					xErrorCode = resultJson.getInt("error");
				} catch (JSONException e) {
				}
				if (xErrorCode > 0) {
					lResultFlux.setError(true);
					lResultFlux.setCode(resultJson.getInt("error"));
				} else {
					lResultFlux.setError(false);
					lResultFlux.setData(resultJson);
				}

				
			} catch (JSONException e) {
				lResultFlux.setError(true);
				try {
					int xErrorCode = Integer.parseInt(responseString);
					if (xErrorCode > 0) {
						lResultFlux.setCode(Integer.parseInt(responseString));
					}
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		return lResultFlux;
	}

	/**
	 * Update paiement carte credit
	 * @param pPayment 
	 * @param pContext
	 * @return
	 */
	public static APResultFlux validatePaymentCreditCard(APPayment pPayment, Context pContext) {
		// Submits a card token together with the licence tariff id from preferences, plus the
		// promo code when one is set, and copies the HTTP status into the result.
		APResultFlux lResultFlux = new APResultFlux();
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxValidatePaymentCreditCard;
		APAppPreferences lPref = new APAppPreferences(pContext);
		String responseString = new String();
		// The token is sent raw; with token "t1" and tariff 5 the body starts
		// "stripeToken=t1&tarifId=5".
		String postbody = "stripeToken="+pPayment.getToken();
		postbody += "&tarifId="+lPref.tarifIdPermis();
		// Unlike validatePayment, which tests the numeric idPromo, this test reads the codePromo
		// string, so a null or empty code leaves the field out; it carries the same APMainActivity
		// cast requirement.
		if(((APMainActivity)pContext).codePromo!=null && ((APMainActivity)pContext).codePromo.length()>0) { // si code promo ok
			postbody +="&codepromo="+( (APMainActivity)pContext).codePromo;	
		}
		APFlux lFlux = callHttpWithPostBody(urlString, postbody ,pContext);
		responseString = lFlux.getResult();
		// The status is set before parsing so it is present whatever the body holds.
		lResultFlux.setResponseCode(lFlux.getCode());
		System.out.println("LOGCLEM [validatePaymentCreditCard] responseString "+responseString);
		if (responseString != null) {
			try {
				JSONObject resultJson = new JSONObject(responseString);

				//Check for an error code
				int xErrorCode = 0;
				try {
					xErrorCode = resultJson.getInt("error");
				} catch (JSONException e) {
				}
				if (xErrorCode > 0) {
					lResultFlux.setError(true);
					lResultFlux.setCode(resultJson.getInt("error"));
				} else {
					lResultFlux.setError(false);
					lResultFlux.setData(resultJson);
				}

				
			} catch (JSONException e) {
				lResultFlux.setError(true);
				try {
					int xErrorCode = Integer.parseInt(responseString);
					if (xErrorCode > 0) {
						lResultFlux.setCode(Integer.parseInt(responseString));
					}
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		return lResultFlux;
	}

	/**
	 * Update carte credit pour le porte monnaie
	 * @param pPayment 
	 * @param pContext
	 * @return
	 */
	public static APResultFlux validatePaymentCreditCardPorteMonnaie(APPayment pPayment, Context pContext) {
		// Tops up the wallet by card through the same endpoint as validatePaymentCreditCard,
		// sending an amount, wallet=true and the partner id instead of a tariff and promo code.
		APResultFlux lResultFlux = new APResultFlux();
		// Reuses the card-payment path constant; only the body fields tell the server this is a
		// wallet top-up.
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxValidatePaymentCreditCard;
		APAppPreferences lPref = new APAppPreferences(pContext);
		String responseString = new String();
		String postbody = "";
		postbody += "&stripeToken="+pPayment.getToken();
		postbody += "&amount="+pPayment.getAmount();
		postbody += "&wallet="+ "true";
		postbody += "&partenaireId="+APMainActivity.kPartenaireId;
		APFlux lFlux = callHttpWithPostBody(urlString, postbody ,pContext);
		responseString = lFlux.getResult();
		System.out.println("LOGCLEM [validatePaymentCreditCardPorteMonnaie] responseString "+responseString);
		if (responseString != null) {
			try {
				JSONObject resultJson = new JSONObject(responseString);

				//Check for an error code
				int xErrorCode = 0;
				try {
					xErrorCode = resultJson.getInt("error");
				} catch (JSONException e) {
				}
				if (xErrorCode > 0) {
					lResultFlux.setError(true);
					lResultFlux.setCode(resultJson.getInt("error"));
				} else {
					lResultFlux.setError(false);
					lResultFlux.setData(resultJson);
				}

				
			} catch (JSONException e) {
				lResultFlux.setError(true);
				try {
					int xErrorCode = Integer.parseInt(responseString);
					if (xErrorCode > 0) {
						lResultFlux.setCode(Integer.parseInt(responseString));
					}
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		// The HTTP status is copied after parsing here, which gives the same result as copying it
		// first because parsing never touches it.
		lResultFlux.setResponseCode(lFlux.getCode());
		return lResultFlux;
	}
	
	/**
	 * Post nonce
	 * @param pPayment 
	 * @param pContext
	 * @return
	 */
	public static APResultFlux postNonce(APPayment pPayment, Context pContext) {
		// Posts a client payment nonce with the send type, amount and token, then applies the
		// "error" code check to the JSON reply.
		APResultFlux lResultFlux = new APResultFlux();
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxPostNonce;
		APAppPreferences lPref = new APAppPreferences(pContext);
		String responseString = new String();
		String postbody = "client_id="+lPref.compteClientId();
		postbody += "&typeEnvois="+pPayment.getTypeEnvoi();
		// getNonce and the other values are sent raw, so the same form-character rule as
		// validatePayment applies.
		postbody += "&nonceFromTheClient="+pPayment.getNonce();
		postbody += "&amount="+pPayment.getAmount();
		postbody += "&token="+pPayment.getToken();
		APFlux lFlux = callHttpWithPostBody(urlString, postbody ,pContext);
		responseString = lFlux.getResult();
		System.out.println("[postNonce] responseString "+responseString);
		if (responseString != null) {
			try {
				JSONObject resultJson = new JSONObject(responseString);

				//Check for an error code
				int xErrorCode = 0;
				try {
					xErrorCode = resultJson.getInt("error");
				} catch (JSONException e) {
				}
				if (xErrorCode > 0) {
					lResultFlux.setError(true);
					lResultFlux.setCode(resultJson.getInt("error"));
				} else {
					lResultFlux.setError(false);
					lResultFlux.setData(resultJson);
				}
				
			} catch (JSONException e) {
				lResultFlux.setError(true);
				try {
					int xErrorCode = Integer.parseInt(responseString);
					if (xErrorCode > 0) {
						lResultFlux.setCode(Integer.parseInt(responseString));
					}
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		return lResultFlux;
	}
	
	/**
	 * Get token
	 * @param pContext
	 * @return
	 */
	public static APResultFlux getToken(Context pContext) {
		// Requests a token with an empty body; success is any JSON object reply, stored as data
		// for the caller to read.
		APResultFlux lResultFlux = new APResultFlux();
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxToken;
		String responseString = new String();
		String postbody = "";
		// Because the body is empty, callHttpWithPostBody skips writing the output stream and
		// sends only the headers with the POST.
		APFlux lFlux = callHttpWithPostBody(urlString, postbody ,pContext);
		responseString = lFlux.getResult();
		if (responseString != null) {
			try {
				JSONObject resultJson = new JSONObject(responseString);
				lResultFlux.setError(false);
				lResultFlux.setData(resultJson);
			} catch (JSONException e) {
				lResultFlux.setError(true);
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		return lResultFlux;
	}

	/**
	 * Delete commande
	 * @param pContext
	 * @param pCommande
	 * @return
	 */
	public static APResultFlux deleteCommande(Context pContext, APCommande pCommande) {
		// Deletes an order through a GET request; success is any JSON object reply, with no
		// "error" key check.
		APResultFlux lResultFlux = new APResultFlux();
		// The document id is appended directly to the path; for id 17 the URL is kURLHost plus the
		// delete path followed by "17".
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCommandeDelete+pCommande.getDocumentId();
		String responseString = new String();
		APFlux lFlux = callHttp(urlString, pContext);
		responseString = lFlux.getResult();
		if (responseString != null) {
			try {
				JSONObject resultJson = new JSONObject(responseString);
				lResultFlux.setError(false);
				lResultFlux.setData(resultJson);
			} catch (JSONException e) {
				lResultFlux.setError(true);
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		return lResultFlux;
	}
	
	/**
	 * Get wallet
	 * @param pContext
	 * @return
	 */
	public static APResultFlux getWallet(Context pContext) {
		// Fetches the wallet for the configured partner by GET and returns the parsed object plus
		// the HTTP status.
		APResultFlux lResultFlux = new APResultFlux();
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxGetWallet + APMainActivity.kPartenaireId;
		String responseString = new String();
		APFlux lFlux = callHttp(urlString, pContext);
		responseString = lFlux.getResult();
		System.out.println("LOGCLEM [getWallet] responseString "+responseString);
		if (responseString != null) {
			try {
				JSONObject resultJson = new JSONObject(responseString);
				lResultFlux.setError(false);
				lResultFlux.setData(resultJson);
			} catch (JSONException e) {
				lResultFlux.setError(true);
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		// The status is copied even on failure, but when callHttp fails before getResponseCode it
		// stays at whatever default APFlux holds.
		lResultFlux.setResponseCode(lFlux.getCode());
		return lResultFlux;
	}

	/**
	 * Get userwallet
	 * @param pContext
	 * @return
	 */
	public static APResultFlux getUserWallets(Context pContext) {
		// Same GET pattern as getWallet, against the user-wallet list endpoint with the partner id
		// appended.
		APResultFlux lResultFlux = new APResultFlux();
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxGetUserWallets + APMainActivity.kPartenaireId;
		String responseString = new String();
		APFlux lFlux = callHttp(urlString, pContext);
		responseString = lFlux.getResult();
		System.out.println("LOGCLEM [getUserWallets] responseString "+responseString);
		if (responseString != null) {
			try {
				JSONObject resultJson = new JSONObject(responseString);
				lResultFlux.setError(false);
				lResultFlux.setData(resultJson);
			} catch (JSONException e) {
				lResultFlux.setError(true);
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		lResultFlux.setResponseCode(lFlux.getCode());
		return lResultFlux;
	}

	/**
	 * Add user porte monnaie
	 * @param pContext
	 * @param pEmail
	 * @return
	 */
	public static APResultFlux addUserPorteMonnaie(Context pContext, String pEmail) {
		// Links an email address to the partner's wallet; success is any JSON object reply, and
		// the status is copied for the caller.
		APResultFlux lResultFlux = new APResultFlux();
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxAddUserWallet;
		String responseString = new String();
		String postbody = "";
		// encodeParam turns spaces into "+" and a literal "+" into "%2B", so "a b+c" is sent as
		// "a+b%2Bc".
		postbody  += "email="+encodeParam(pEmail);
		postbody  += "&partenaireId="+APMainActivity.kPartenaireId;
		APFlux lFlux = callHttpWithPostBody(urlString, postbody ,pContext);

		responseString = lFlux.getResult();
		System.out.println("LOGCLEM [addUserPorteMonnaie] responseString "+responseString);
		if (responseString != null) {
			try {
				JSONObject resultJson = new JSONObject(responseString);
				lResultFlux.setError(false);
				lResultFlux.setData(resultJson);
			} catch (JSONException e) {
				lResultFlux.setError(true);
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		// The status is copied last, after the body is parsed, so it is set on both the success
		// and error paths.
		lResultFlux.setResponseCode(lFlux.getCode());

		return lResultFlux;
	}

	/**
	 * Achat avec le wallet
	 * @param pContext
	 * @param pWalletId
	 * @return
	 */
	public static APResultFlux achatPorteMonnaie(Context pContext, int pWalletId) {
		// Buys with wallet funds, sending the wallet id, the licence tariff id from preferences
		// and any non-empty promo code; a ClassCastException arises if the Context is not
		// APMainActivity.
		APResultFlux lResultFlux = new APResultFlux();
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxDebitWallet;
		APAppPreferences lPref = new APAppPreferences(pContext);
		String responseString = new String();
		// With wallet 4 and tariff 5 and no promo, the body is "walletId=4&tarifId=5".
		String postbody = "walletId="+pWalletId;
		postbody += "&tarifId="+lPref.tarifIdPermis();
		if(((APMainActivity)pContext).codePromo!=null && ((APMainActivity)pContext).codePromo.length()>0) { // si code promo ok
			postbody +="&codepromo="+( (APMainActivity)pContext).codePromo;	
		}
		APFlux lFlux = callHttpWithPostBody(urlString, postbody ,pContext);
		responseString = lFlux.getResult();
		System.out.println("LOGCLEM [achatPorteMonnaie] responseString "+responseString);
		if (responseString != null) {
			try {
				JSONObject resultJson = new JSONObject(responseString);
				lResultFlux.setError(false);
				lResultFlux.setData(resultJson);
			} catch (JSONException e) {
				lResultFlux.setError(true);
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		lResultFlux.setResponseCode(lFlux.getCode());
		return lResultFlux;
	}

	/**
	 * Delete user porte monnaie
	 * @param pContext
	 * @param pEmail
	 * @return
	 */
	public static APResultFlux deleteUserPorteMonnaie(Context pContext, String pEmail) {
		// Mirrors addUserPorteMonnaie with the delete endpoint: the encoded email and the partner
		// id, reply parsed as a JSON object.
		APResultFlux lResultFlux = new APResultFlux();
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxDeleteUserWallet;
		String responseString = new String();
		String postbody = "";
		postbody  += "email="+encodeParam(pEmail);
		postbody  += "&partenaireId="+APMainActivity.kPartenaireId;
		APFlux lFlux = callHttpWithPostBody(urlString, postbody ,pContext);
		responseString = lFlux.getResult();
		System.out.println("LOGCLEM [deleteUserPorteMonnaie] responseString "+responseString);
		if (responseString != null) {
			try {
				JSONObject resultJson = new JSONObject(responseString);
				lResultFlux.setError(false);
				lResultFlux.setData(resultJson);
			} catch (JSONException e) {
				lResultFlux.setError(true);
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		lResultFlux.setResponseCode(lFlux.getCode());
		return lResultFlux;
	}

	/**
	 * Enregistre la plaquette en bdd avec la photo
	 * @param pPayment
	 * @param pCommande
	 * @param pContext
	 * @return
	 */
	public static APResultFlux commandeInput(APPayment pPayment, APCommande pCommande, Context pContext){
		// Creates a new order record with the photo and, when present, the signature as multipart
		// data. Success is any JSON object reply, with no "error" key check.
		APResultFlux lResultFlux = new APResultFlux();
		String url = APWebServicesConstantes.kURLHost +  APWebServicesConstantes.kFluxCommandeInput;
		APAppPreferences lPref = new APAppPreferences(pContext);
		
		try {
			APWebServicesMultipartUtility lMultipart = 
					new APWebServicesMultipartUtility(url, "utf-8", "POST", pContext);
			// Every contact field is sent even when null, as the text "null" via String.valueOf,
			// unlike setCommande which skips null address fields.
			lMultipart.addFormField("nom", String.valueOf(pCommande.getNom()));
			lMultipart.addFormField("prenom", String.valueOf(pCommande.getPrenom()));
			lMultipart.addFormField("telephone", String.valueOf(pCommande.getTelephone()));
			lMultipart.addFormField("email", String.valueOf(pCommande.getEmail()));
			lMultipart.addFormField("adresse", String.valueOf(pCommande.getAdresse()));
			lMultipart.addFormField("codepostal", String.valueOf(pCommande.getCodePostal()));
			lMultipart.addFormField("ville", String.valueOf(pCommande.getVille()));
			lMultipart.addFormField("typeEnvois", String.valueOf(pPayment.getTypeEnvoi()));
			lMultipart.addFormField("client_id", String.valueOf(lPref.compteClientId()));
			lMultipart.addFormField("amount", String.valueOf(pPayment.getAmount()));
			// This method names the partner field "partenaire_id", while commandeInputWallet and
			// commandeInputSecondAnts send "partenaireId".
			lMultipart.addFormField("partenaire_id", APMainActivity.kPartenaireId);
			// The promo field is added only when idPromo is positive, which again requires the
			// Context to be APMainActivity.
			if(((APMainActivity)pContext).idPromo > 0) {
				lMultipart.addFormField("codepromo", String.valueOf( ((APMainActivity)pContext).codePromo));
			}
			lMultipart.addFormField("tarifId", String.valueOf( lPref.tarifIdPermis()));
			
			//Compute type phone
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			String brand = Build.BRAND;
			String version = Build.VERSION.RELEASE;
			int sdk = Build.VERSION.SDK_INT;
			String xtypePhone = model + " " +  brand  + " (" + version + ") API-" + sdk;
			if (!xtypePhone.startsWith(manufacturer)) {
				xtypePhone = manufacturer + " " + xtypePhone;
			}
			lMultipart.addFormField("typePhone", xtypePhone);

			File xFile = new File(IMAGE_PATH+"currentImagePresent.jpg");
			lMultipart.addFilePart("photo",xFile);

			//add signature si elle est dispo
			File xFileSignature = new File(IMAGE_PATH+"currentSignature.jpg");
			if (xFileSignature.exists()) {
				lMultipart.addFilePart("signature",xFileSignature);
			}

			// File.length returns 0 when the file does not exist, so a logged size of 0 means no
			// picture was found at the fixed path.
			System.out.println("LOGCLEM [commandeInput] myImage "+xFile.length());
			
			String responseString = lMultipart.finish();

			System.out.println("[commandeInput] responseString "+responseString);
			// Only a JSON object counts as success; a reply that is a bare number or plain text is
			// an error with no code set.
			if (responseString != null) {
				try {
					JSONObject resultJson = new JSONObject(responseString);
					lResultFlux.setError(false);
					lResultFlux.setData(resultJson);
				} catch (JSONException e) {
					lResultFlux.setError(true);
					e.printStackTrace();
				}
			} else {
				lResultFlux.setError(true);
			}

		} catch (IOException e) {
			lResultFlux.setError(true);
			e.printStackTrace();
		}
		return lResultFlux;
	}
	
	/**
	 * Status du paiement mobile
	 * @param pCommande
	 * @param pContext
	 * @return
	 */
	public static APResultFlux updatepaymentstatus(APCommande pCommande, Context pContext) {
		// Asks the server for the payment status of one order, identified by client id and
		// document id; success is a JSON object reply.
		APResultFlux lResultFlux = new APResultFlux();
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxUpdatepaymentstatus;
		APAppPreferences lPref = new APAppPreferences(pContext);
		String responseString = new String();
		String postbody = "client_id="+lPref.compteClientId();
		postbody += "&document_id="+pCommande.getDocumentId();
		APFlux lFlux = callHttpWithPostBody(urlString, postbody, pContext);
		responseString = lFlux.getResult();
		System.out.println("[updatepaymentstatus] responseString "+responseString);
		if (responseString != null) {
			try {
				JSONObject resultJson = new JSONObject(responseString);
				lResultFlux.setError(false);
				lResultFlux.setData(resultJson);
			} catch (JSONException e) {
				lResultFlux.setError(true);
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		return lResultFlux;
	}

	/**
	 * Enregistre la plaquette en bdd et pas l'image : achat du wallet
	 * @param pPayment
	 * @param pCommande
	 * @param pContext
	 * @return
	 */
	public static APResultFlux commandeInputWallet(APPayment pPayment, APCommande pCommande, Context pContext){
		// Records a wallet purchase through the same endpoint as commandeInput, sending only the
		// client id, the amount, wallet=true and the partner id, with no contact fields, device
		// text or files.
		APResultFlux lResultFlux = new APResultFlux();
		String url = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCommandeInput;
		APAppPreferences lPref = new APAppPreferences(pContext);

		try {
			APWebServicesMultipartUtility lMultipart = 
					new APWebServicesMultipartUtility(url, "utf-8", "POST", pContext);
			lMultipart.addFormField("client_id", String.valueOf(lPref.compteClientId()));
			lMultipart.addFormField("amount", String.valueOf(pPayment.getAmount()));
			// The literal "true" flags the request as a wallet purchase, using the same marker the
			// card top-up sends.
			lMultipart.addFormField("wallet", "true");
			lMultipart.addFormField("partenaireId", APMainActivity.kPartenaireId);
			
			String responseString = lMultipart.finish();
			System.out.println("LOGCLEM [commandeInputWallet] responseString "+responseString);
			if (responseString != null) {
				try {
					JSONObject resultJson = new JSONObject(responseString);
					lResultFlux.setError(false);
					lResultFlux.setData(resultJson);
				} catch (JSONException e) {
					lResultFlux.setError(true);
					e.printStackTrace();
				}
			} else {
				lResultFlux.setError(true);
			}

		} catch (IOException e) {
			lResultFlux.setError(true);
			e.printStackTrace();
		}
		return lResultFlux;
	}

	/**
	 * Status de l'achat du porte monnaie mobile
	 * @param pWalletIntentId
	 * @param pContext
	 * @return
	 */
	public static APResultFlux updatepaymentstatusWallet(int pWalletIntentId, Context pContext) {
		// Polls the same status endpoint as updatepaymentstatus, but identifies a wallet purchase
		// intent instead of an order.
		APResultFlux lResultFlux = new APResultFlux();
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxUpdatepaymentstatus;
		APAppPreferences lPref = new APAppPreferences(pContext);
		String responseString = new String();
		// For intent 17 the body is "wallet=true&wallet_intent_id=17"; no client id is sent in
		// this variant.
		String postbody = "wallet=true";
		postbody += "&wallet_intent_id="+pWalletIntentId;
		APFlux lFlux = callHttpWithPostBody(urlString, postbody, pContext);
		responseString = lFlux.getResult();
		if (responseString != null) {
			try {
				JSONObject resultJson = new JSONObject(responseString);
				lResultFlux.setError(false);
				lResultFlux.setData(resultJson);
			} catch (JSONException e) {
				lResultFlux.setError(true);
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		return lResultFlux;
	}
	
	/**
	 * Enregistre la plaquette en bdd et pas l'image
	 * @param pPayment
	 * @param pCommande
	 * @param pContext
	 * @return
	 */
	public static APResultFlux commandeInputSecondAnts(APPayment pPayment, APCommande pCommande, Context pContext){
		// Records a follow-up order linked to an existing document, with contact fields, promo,
		// tariff and device text but no image part; success is any JSON object reply.
		APResultFlux lResultFlux = new APResultFlux();
		String url = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCommandeInput;
		APAppPreferences lPref = new APAppPreferences(pContext);

		try {
			APWebServicesMultipartUtility lMultipart = 
					new APWebServicesMultipartUtility(url, "utf-8", "POST", pContext);
			lMultipart.addFormField("nom", String.valueOf(pCommande.getNom()));
			lMultipart.addFormField("prenom", String.valueOf(pCommande.getPrenom()));
			lMultipart.addFormField("telephone", String.valueOf(pCommande.getTelephone()));
			lMultipart.addFormField("email", String.valueOf(pCommande.getEmail()));
			lMultipart.addFormField("adresse", String.valueOf(pCommande.getAdresse()));
			lMultipart.addFormField("codepostal", String.valueOf(pCommande.getCodePostal()));
			lMultipart.addFormField("ville", String.valueOf(pCommande.getVille()));
			lMultipart.addFormField("typeEnvois", String.valueOf(pPayment.getTypeEnvoi()));
			lMultipart.addFormField("client_id", String.valueOf(lPref.compteClientId()));
			lMultipart.addFormField("amount", String.valueOf(pPayment.getAmount()));
			if( ((APMainActivity)pContext).idPromo > 0){
				lMultipart.addFormField("promo_id", String.valueOf(((APMainActivity)pContext).idPromo));
			}
			// The current order's document id is sent as the link, so pCommande must hold the id
			// of the order this one follows.
			lMultipart.addFormField("linked_documentId", String.valueOf(pCommande.getDocumentId()));
			lMultipart.addFormField("partenaireId", APMainActivity.kPartenaireId);
			// Uses tarifIdSecondeAnts instead of tarifIdPermis, which is what gives this order its
			// separate price.
			lMultipart.addFormField("tarifId", String.valueOf(lPref.tarifIdSecondeAnts()));

			//Compute type phone
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			String brand = Build.BRAND;
			String version = Build.VERSION.RELEASE;
			int sdk = Build.VERSION.SDK_INT;
			String xtypePhone = model + " " +  brand  + " (" + version + ") API-" + sdk;
			if (!xtypePhone.startsWith(manufacturer)) {
				xtypePhone = manufacturer + " " + xtypePhone;
			}
			lMultipart.addFormField("typePhone", xtypePhone);
			
			String responseString = lMultipart.finish();
			if (responseString != null) {
				try {
					JSONObject resultJson = new JSONObject(responseString);
					lResultFlux.setError(false);
					lResultFlux.setData(resultJson);
				} catch (JSONException e) {
					lResultFlux.setError(true);
					e.printStackTrace();
				}
			} else {
				lResultFlux.setError(true);
			}

		} catch (IOException e) {
			lResultFlux.setError(true);
			e.printStackTrace();
		}
		return lResultFlux;
	}

	//###############################
	//##################### UTILS #######################
	//###############################

	/**
	 * URL-encode a form parameter value
	 * @param pValue
	 * @return
	 */
	static String encodeParam(String pValue) {
		// String.valueOf turns a null argument into the text "null", which is then encoded and
		// sent as that word instead of causing an exception.
		String xValue = String.valueOf(pValue);
		try {
			// Encodes for the application/x-www-form-urlencoded body, so a space becomes "+" and
			// "&" becomes "%26".
			return URLEncoder.encode(xValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required on every Java platform, so this fallback to the raw text
			// is not expected to run.
			return xValue;
		}
	}
	
	/**
	 * call http call for webservices requests
	 * @param urlString
	 * @param postbody
	 * @param pContext
	 * @return
	 */
	public static APFlux callHttpWithPostBody(String urlString, String postbody, Context pContext){
		// Shared POST helper: it writes the form body, records the status and reads the reply text
		// into an APFlux. The result text is never null; it is whatever was read before success or
		// failure, often an empty string, and callers detect failure when that text fails to parse
		// as JSON.
		String response = "";
		APAppPreferences lPref = new APAppPreferences(pContext);
		APFlux lFluxResult = new APFlux();
		
		try{
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Both limits are 120000 ms, two minutes, so a dead server holds the calling thread
			// for up to that long on connect and again on each read.
			conn.setReadTimeout(120000 /* milliseconds */);
			conn.setConnectTimeout(120000 /* milliseconds */);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Accept", "application/json");
			// The token is read from preferences on every call, so a newly saved token takes
			// effect on the next request.
			conn.setRequestProperty("Authorization","Bearer "+lPref.jwt());
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// A null or empty body skips opening the output stream; getToken relies on this to
			// send a bodiless POST.
			if(postbody != null && postbody.length()>0){
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(postbody);
				writer.flush();
				writer.close();
				os.close();
			} 

			// getResponseCode sends the request if it has not been sent yet and blocks until the
			// status line arrives.
			int responseCode = conn.getResponseCode();
			System.out.println("LOGCLEM responseCode="+responseCode);
			// The code is stored before any body read, so it survives an exception thrown while
			// reading.
			lFluxResult.setCode(responseCode);
			//el procesamiento si es correcto!
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Lines are joined without separators, which keeps JSON intact but removes the
				// line breaks from any multi-line text.
				BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line=br.readLine()) != null) {
					response+=line;
				}
				br.close();
			}
			else {
				//el procesamiento si hay error
				BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line=br.readLine()) != null) {
					response+=line;
				}
				br.close();
			}
			// disconnect is reached only on the normal path; after an exception the connection is
			// left to the platform.
			conn.disconnect();
		}
		catch(Exception ex){
			// Every exception lands here, including a malformed URL, and afterwards the method
			// still returns normally with the text gathered so far.
			ex.printStackTrace();
		}
		// Because response starts as "", callers always get a non-null string, and failures
		// surface later as JSON parse errors.
		lFluxResult.setResult(response);
		return lFluxResult;
	}

	/**
	 * GET helper returning the reply text, or null when any IOException occurs; unlike
	 * callHttpWithPostBody it sets no timeouts, and its null result is what steers callers into
	 * their else branch.
	 */
	private static APFlux callHttp(String pUrl, Context pContext) {
		APAppPreferences lPref = new APAppPreferences(pContext);
		APFlux lFluxResult = new APFlux();
		HttpURLConnection urlConnection = null;
		// result stays null until the stream opens, which is what distinguishes a failed request
		// from a successful empty reply.
		StringBuilder result = null;
		try {
			URL url = new URL(pUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.setRequestProperty("Authorization","Bearer "+lPref.jwt());
			urlConnection.setDoInput(true);
			urlConnection.connect();
			// The status is recorded first: statuses of 400 and above throw in getInputStream and
			// end in the empty catch, which yields a null result with that code.
			lFluxResult.setCode(urlConnection.getResponseCode());
			InputStream in = urlConnection.getInputStream();

			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line = null;
			result = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}
			reader.close();
			urlConnection.disconnect();
		} catch (IOException e) {
		}
		// An empty but successful reply gives "", while any failure gives null.
		lFluxResult.setResult( (result!=null)?result.toString():null);
		return lFluxResult;
	}
	
	/***
	 * Get a specific facture
	 * @param pContext
	 * @param pFactureFile
	 * @return
	 */
	public static InputStream getFacture(Context pContext, String pFactureFile) {
		// Returns the raw invoice stream for the caller to read and close, or null if connecting
		// fails. The file name is appended to the path unencoded.
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxFacture + pFactureFile;
		InputStream in = null;
		try{
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			APAppPreferences lPref = new APAppPreferences(pContext);
			conn.setReadTimeout(120000 /* milliseconds */);
			conn.setConnectTimeout(120000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Authorization","Bearer "+lPref.jwt());
			conn.setDoInput(true);
			// The connection is not disconnected here, because the returned stream still needs it
			// open while the caller reads.
			conn.connect();
			in = conn.getInputStream();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

		// A null return covers every failure, including error statuses, since getInputStream
		// throws for those and the catch leaves in unset.
		return in;
	}

	/**
	 * Get Factures
	 * @param pContext
	 * @return
	 */
	public static APResultFlux getFactures(Context pContext) {
		// Posts the account's client id and expects a JSON array of invoices, stored with
		// setDataArray.
		APResultFlux lResultFlux = new APResultFlux();
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxFactures;
		APAppPreferences lPref = new APAppPreferences(pContext);
		String responseString = new String();
		APFlux lFlux = callHttpWithPostBody(urlString, "client_id="+lPref.compteClientId() ,pContext);
		responseString = lFlux.getResult();
		if (responseString != null) {
			try {
				JSONArray resultJsonArr = new JSONArray(responseString);
				lResultFlux.setError(false);
				lResultFlux.setDataArray(resultJsonArr);
			} catch (JSONException e) {
				lResultFlux.setError(true);
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		return lResultFlux;
	}
	
	/*
	 * Get les reasons d'un rejet de paiement en cours
	 */
	public static APResultFlux getReasonsRejet(Context pContext, int pCommandeId) {
		// Fetches the rejection reasons for one order by GET with the order id appended to the
		// path, and copies the HTTP status into the result.
		APResultFlux lResultFlux = new APResultFlux();
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxReasonsReject + pCommandeId;
		String responseString = new String();
		APFlux lFlux = callHttp(urlString, pContext);
		responseString = lFlux.getResult();
		System.out.println("LOGCLEM [getReasonsRejet] responseString "+responseString);
		if (responseString != null) {
			try {
				JSONObject resultJson = new JSONObject(responseString);
				lResultFlux.setError(false);
				lResultFlux.setData(resultJson);
			} catch (JSONException e) {
				lResultFlux.setError(true);
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		// The status is kept so callers can tell an HTTP error, for which callHttp gives a null
		// body, from a reply that merely fails to parse.
		lResultFlux.setResponseCode(lFlux.getCode());
		return lResultFlux;
	}
	
	/**
	 * Get tickets
	 * @param pContext
	 * @return
	 */
	public static APResultFlux getTickets(Context pContext){
		// GET of every ticket with no id in the URL; success requires a JSON array.
		APResultFlux lResultFlux = new APResultFlux();
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxGetAllTickets;
		String responseString = new String();
		APFlux lFlux = callHttp(urlString, pContext);
		responseString = lFlux.getResult();
		System.out.println("LOGCLEM getTickets "+responseString);
		if (responseString != null) {
			try {
				JSONArray resultJsonArr = new JSONArray(responseString);
				lResultFlux.setError(false);
				lResultFlux.setDataArray(resultJsonArr);
			} catch (JSONException e) {
				lResultFlux.setError(true);
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		return lResultFlux;
	}
	
	/**
	 * close ticket
	 * @param pContext
	 * @param pIdTicket
	 * @return
	 */
	public static APResultFlux closeTicket(Context pContext, int pIdTicket) {
		// Closes one ticket by GET; success is any JSON object reply, with no "success" key check.
		APResultFlux lResultFlux = new APResultFlux();
		// Unlike the other builders this one inserts "/" itself, so ticket 8 gives the close path
		// followed by "/8".
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCloseTicket+"/"+pIdTicket;
		String responseString = new String();
		APFlux lFlux = callHttp(urlString, pContext);
		responseString = lFlux.getResult();
		if (responseString != null) {
			try {
				JSONObject resultJson = new JSONObject(responseString);
				lResultFlux.setError(false);
				lResultFlux.setData(resultJson);
			} catch (JSONException e) {
				lResultFlux.setError(true);
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		return lResultFlux;
	}
	
	/**
	 * Create a new ticket and send the message in the same time
	 * @param pContext
	 * @param pOrderId
	 * @param pMessage
	 * @return
	 */
	public static APResultFlux createTicket(Context pContext, int pOrderId, String pMessage) {
		// Opens a ticket on an order and sends its first message. Success here is decided by a
		// "success" boolean in the reply, not only by the reply parsing.
		APResultFlux lResultFlux = new APResultFlux();
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCreateTicket;
		String responseString = new String();
		String postbody = "message="+encodeParam(pMessage);
		// The order id is appended to the path with no separator, so the path constant must end
		// where the id goes.
		APFlux lFlux = callHttpWithPostBody(urlString+pOrderId, postbody, pContext);
		responseString = lFlux.getResult();
		if (responseString != null) {
			try {
				JSONObject resultJson = new JSONObject(responseString);
				boolean xReturn = false;
				try {
					// A missing or non-boolean "success" key leaves xReturn false, so the call is
					// reported as an error even though the reply was valid JSON.
					xReturn = resultJson.getBoolean("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Data is stored only on success; with {"success":false} the result carries the
				// error flag and no data.
				if (!xReturn) {
					lResultFlux.setError(true);
				} else {
					lResultFlux.setError(false);
					lResultFlux.setData(resultJson);
				}
			} catch (JSONException e) {
				lResultFlux.setError(true);
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		return lResultFlux;
	}
	
	/**
	 * Envoi d'un nouveau message dans un ticket
	 * @param pContext
	 * @param pIdTicket
	 * @param pMessage
	 * @return
	 */
	public static APResultFlux ajouterMessage(Context pContext, int pIdTicket, String pMessage) {
		// Adds a message to an existing ticket using the same rules as createTicket: encoded
		// message, id appended to the path, and success only when the reply holds "success" true.
		APResultFlux lResultFlux = new APResultFlux();
		String urlString =  APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxSendMessage;
		String responseString = new String();
		String postbody = "message=" + encodeParam(pMessage);
		// The ticket id goes straight after the path constant, so ticket 12 ends the URL with
		// "12".
		APFlux lFlux = callHttpWithPostBody(urlString+pIdTicket, postbody, pContext);
		responseString = lFlux.getResult();
		if (responseString != null) {
			try {
				JSONObject resultJson = new JSONObject(responseString);
				boolean xReturn = false;
				try {
					// For example {"success":true,"id":5} returns success with that object as
					// data, while {"id":5} alone is treated as an error.
					xReturn = resultJson.getBoolean("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (!xReturn) {
					lResultFlux.setError(true);
				} else {
					lResultFlux.setError(false);
					lResultFlux.setData(resultJson);
				}
			} catch (JSONException e) {
				lResultFlux.setError(true);
				e.printStackTrace();
			}
		} else {
			lResultFlux.setError(true);
		}
		return lResultFlux;
	}
	
}
