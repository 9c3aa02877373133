/*
 * Builds the home screen: it styles the views, wires buttons that open the drawer, the camera, the
 * order history, the obligations screen and the messaging activity, and starts GetCommandes when
 * an account id is stored. GetCommandes turns each returned JSON object into an APCommande and
 * sorts the qualifying ones into two lists held by the fragment. It then shows at most one dialog,
 * which opens the first order of the chosen list. The photo buttons go through loadPickerPhoto,
 * which records this fragment on the host activity before asking it to load the camera. Permission
 * results re-enter that same method.
 */
package fr.bramerel.id.idpro.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.activities.APMessagerieActivity;
import fr.bramerel.id.idpro.models.APCommande;
import fr.bramerel.id.idpro.models.APResultFlux;
import fr.bramerel.id.idpro.utils.APAppPreferences;
import fr.bramerel.id.idpro.utils.APAsyncTask;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.utils.APUtils;
import fr.bramerel.id.idpro.webservices.APWebServicesCommande;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class APAccueilFragment extends Fragment {
    /**
     * Host activity, set in onAttach; every handler below reads its fields or calls its methods
     * through this reference.
     */
    private APMainActivity activity;
    /**
     * Orders whose photoOk value is 2, filled by GetCommandes.onPostExecute; the photo dialog
     * opens its first entry.
     */
    private ArrayList<APCommande> arrayOfCommandes;
    /**
     * Orders taking the kTypePermis branch with signaOk 2 and photoOk other than 5; consulted only
     * when arrayOfCommandes is empty.
     */
    private ArrayList<APCommande> arrayOfCommandesSignatures;

    @Override
    public void onAttach(Context _activity) {
        super.onAttach(_activity);
        // The cast makes APMainActivity a precondition: attaching to any other host throws
        // ClassCastException here.
        activity = (APMainActivity) _activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_accueil, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews needs getView(), which is available here because onCreateView has already
        // returned the inflated layout.
        initViews();
    }

    /**
     * Called from onActivityCreated each time the view is created, so listeners, lists and the
     * fetch are set up again for each new view.
     */
    public void initViews() {
        ((TextView) getView().findViewById(R.id.titre1TextView)).setTypeface(APFonts.getLatoBold(activity));
        ((TextView) getView().findViewById(R.id.titre1TextView)).setTypeface(APFonts.getLatoRegular(activity));

        ((ImageView) getView().findViewById(R.id.btnMenuImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        // photo
        ((ImageView) getView().findViewById(R.id.tutoPhotoImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPickerPhoto();
            }
        });
        ((TextView) getView().findViewById(R.id.btnPhotoTextView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPickerPhoto();
            }
        });
        ((TextView) getView().findViewById(R.id.suiviCommanesTextView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                APHistoriqueFragment fragment = new APHistoriqueFragment();
                activity.pushFragment(fragment, false);
            }
        });

        ((TextView) getView().findViewById(R.id.bottom1TextView)).setTypeface(APFonts.getLatoRegular(activity));
        ((TextView) getView().findViewById(R.id.bottom2TextView)).setTypeface(APFonts.getLatoRegular(activity));
        ((TextView) getView().findViewById(R.id.bottom2TextView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                APObligations1Fragment fragment = new APObligations1Fragment();
                activity.pushFragment(fragment, false);
            }
        });

        // Both lists are recreated on each initViews call, so orders collected for an earlier view
        // are not counted again.
        arrayOfCommandes = new ArrayList<>();
        arrayOfCommandesSignatures = new ArrayList<>();
        APAppPreferences appPreferences = new APAppPreferences(activity);
        // With no stored account id, no fetch is made and neither dialog can appear.
        if (appPreferences.compteClientId() != null) {
            new GetCommandes().startTask();
        }
        // The flag is cleared before the push, so the obligations screen opens automatically only
        // once; after that it is reached through the bottom2TextView link.
        if (appPreferences.tuto()) {
            appPreferences.saveTuto(false);
            APObligations1Fragment fragment = new APObligations1Fragment();
            activity.pushFragment(fragment, false);
        }
        ((ImageView) getView().findViewById(R.id.crispImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, APMessagerieActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Pushes a new APValiderPhotoFragment with true, the same flag the dialog buttons pass when
     * opening an order.
     */
    public void refresh() {
        System.out.println("LOGTEST TEST CAMERA OnImageAvailableListener ");
        APValiderPhotoFragment fragment = new APValiderPhotoFragment();
        activity.pushFragment(fragment, true);
    }

    /**
     * Runs from both photo buttons and from onRequestPermissionsResult; accueilFragment is set to
     * this even when a permission check fails.
     */
    public void loadPickerPhoto() {
        activity.accueilFragment = this;
        if (APUtils.checkPermission(activity) && APUtils.checkPermissionVideo(activity)) {
            activity.accueilFragment = this;
            // The other fragment slots on the activity are nulled, so when loadCamera runs,
            // accueilFragment is the only one of these slots still set.
            activity.updatePhotoFragment = null;
            activity.updateSignatureFragment = null;
            activity.signatureFragment = null;
            activity.validerSignatureFragement = null;
            activity.infoAchatFragment = null;
            activity.seConnecterFragment = null;
            activity.inscriptionFragment = null;
            activity.validerPhotoFragment = null;
            activity.loadCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 123 and 124 are handled alike: if the first result is a grant,
        // loadPickerPhoto runs again and rechecks both permissions. An empty or denied result, or
        // any other code, does nothing.
        switch (requestCode) {
            case 123: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPickerPhoto();
                }
                return;
            }
            case 124: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPickerPhoto();
                }
                return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fetches the account's orders in doInBackground through APWebServicesCommande.getCommandes.
     * All parsing, list filling and dialog display happen in onPostExecute, which appends to the
     * fragment's two lists.
     */
    public class GetCommandes extends APAsyncTask {
        public String mail;
        public String password;
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            // If the call returns null, resultFlux stays null, and onPostExecute checks for that
            // before any parsing.
            resultFlux = APWebServicesCommande.getCommandes(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A null result or a null data array ends the task without any message.
            if ((resultFlux != null) && (resultFlux.getDataArray() != null)) {
                for (int i = 0; i < resultFlux.getDataArray().length(); i++) {
                    JSONObject jsonCommande = null;
                    try {
                        // If reading an element fails, jsonCommande stays null and the check below
                        // skips that element.
                        jsonCommande = (JSONObject) resultFlux.getDataArray().get(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (jsonCommande != null) {
                        APCommande commande = new APCommande();

                        // Each field is read in its own try, so a missing or mistyped key only
                        // skips that setter and the rest of the order is still read; the send type
                        // is read from the key "typeEnvois".
                        try {
                            commande.setCodePhoto(jsonCommande.getString("codePhoto"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        try {
                            commande.setDatePrise(jsonCommande.getString("datePrise"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            commande.setDocumentId(jsonCommande.getInt("id"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }


                        try {
                            commande.setEmail(jsonCommande.getString("email"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        try {
                            commande.setNom(jsonCommande.getString("nom"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        try {
                            commande.setPaiementOK(jsonCommande.getBoolean("paiementOK"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        try {
                            commande.setPrenom(jsonCommande.getString("prenom"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        try {
                            commande.setStatutEphoto(jsonCommande.getString("statutEphoto"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        try {
                            commande.setTelephone(jsonCommande.getString("telephone"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        try {
                            commande.setTypeEnvoi(jsonCommande.getInt("typeEnvois"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        try {
                            commande.setPhotoOk(jsonCommande.getInt("photoOK"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        try {
                            commande.setSignaOk(jsonCommande.getInt("signaOK"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }


                        // The kTypeControle and kTypePhotoControlePoste branches only feed the
                        // photo list, the kTypePermis branch can feed both lists, and an order
                        // matching none of the three constants is dropped. For example, an order
                        // taking the kTypePermis branch with photoOk 2 and signaOk 2 lands in both
                        // lists. One with photoOk 5 and signaOk 2 lands in neither.
                        if (commande.getTypeEnvoi() == APMainActivity.kTypeControle) {
                            if (commande.getPhotoOk() == 2)
                                arrayOfCommandes.add(commande);
                        } else if (commande.getTypeEnvoi() == APMainActivity.kTypePhotoControlePoste) {
                            if (commande.getPhotoOk() == 2)
                                arrayOfCommandes.add(commande);

                        } else if (commande.getTypeEnvoi() == APMainActivity.kTypePermis) {
                            if (commande.getPhotoOk() == 2)
                                arrayOfCommandes.add(commande);
                            if ((commande.getSignaOk() == 2) && (commande.getPhotoOk() != 5))
                                arrayOfCommandesSignatures.add(commande);
                        }
                    }
                }
                // The photo list wins: the signature dialog appears only when no order qualified
                // for the photo list, so each fetch shows at most one dialog.
                if (arrayOfCommandes.size() > 0) {
                    // The result may arrive after the view is gone; returning here skips building
                    // a dialog for a fragment without a view.
                    if (getView() == null) return;
                    new AlertDialog.Builder(activity)
                            .setMessage(getString(R.string.Photo_refusee))
                            .setPositiveButton(R.string.Voir_la_commande, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    APDetailFragment fragment = new APDetailFragment();
                                    // Only the first qualifying order is opened, taken in the
                                    // order the server returned them.
                                    fragment.commande = arrayOfCommandes.get(0);
                                    activity.pushFragment(fragment, true);
                                }
                            })
                            .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                } else if (arrayOfCommandesSignatures.size() > 0) {
                    if (getView() == null) return;
                    new AlertDialog.Builder(activity)
                            .setMessage(getString(R.string.Signature_refusee))
                            .setPositiveButton(R.string.Voir_la_commande, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    APDetailFragment fragment = new APDetailFragment();
                                    fragment.commande = arrayOfCommandesSignatures.get(0);
                                    activity.pushFragment(fragment, true);
                                }
                            })
                            .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        }
    }
}
