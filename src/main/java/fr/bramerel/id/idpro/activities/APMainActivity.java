/*
 * Hosts the app's screens as fragments, builds the side menu from kMenuTitres, and on start opens
 * the home screen or, when the launch intent carries id_commande, the history, which then opens
 * that order. GetPrix loads the partner's tariffs in the background into the public price fields.
 * Camera and signature-screen results go back to whichever fragment field is set, in a fixed
 * priority. Fragments share the order being built, the prices and the common layouts through its
 * public fields. It registers itself on APApplication so that pushes can reach pushMessageReceive.
 */
package fr.bramerel.id.idpro.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.fragments.APAccueilFragment;
import fr.bramerel.id.idpro.fragments.APAvantagesFragment;
import fr.bramerel.id.idpro.fragments.APCGVFragment;
import fr.bramerel.id.idpro.fragments.APCommentCaMarcheFragment;
import fr.bramerel.id.idpro.fragments.APControleFragment;
import fr.bramerel.id.idpro.fragments.APDemandeEnLigneFragment;
import fr.bramerel.id.idpro.fragments.APFaireControleFragment;
import fr.bramerel.id.idpro.fragments.APGestionPorteMonnaieFragment;
import fr.bramerel.id.idpro.fragments.APHistoriqueFragment;
import fr.bramerel.id.idpro.fragments.APInfoAchatFragment;
import fr.bramerel.id.idpro.fragments.APInscriptionFragment;
import fr.bramerel.id.idpro.fragments.APJeVeuxFragment;
import fr.bramerel.id.idpro.fragments.APMesFacturesFragment;
import fr.bramerel.id.idpro.fragments.APMonCompteFragment;
import fr.bramerel.id.idpro.fragments.APSeConnecterFragment;
import fr.bramerel.id.idpro.fragments.APSignatureFragment;
import fr.bramerel.id.idpro.fragments.APUpdateMailFragment;
import fr.bramerel.id.idpro.fragments.APUpdatePhotoFragment;
import fr.bramerel.id.idpro.fragments.APUpdateSignatureFragment;
import fr.bramerel.id.idpro.fragments.APValiderPhotoFragment;
import fr.bramerel.id.idpro.fragments.APValiderSignatureFragement;
import fr.bramerel.id.idpro.fragments.SISAVFragment;
import fr.bramerel.id.idpro.models.APCommande;
import fr.bramerel.id.idpro.models.APResultFlux;
import fr.bramerel.id.idpro.utils.APAppPreferences;
import fr.bramerel.id.idpro.utils.APAsyncTask;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.webservices.APWebServicesCommande;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen: the fragment stack in frame_container, the side menu, the loading overlay, the
 * prices, the camera and signature results, and the pushes.
 */
public class APMainActivity extends APSuperMainActivity {

    public static String kPartenaireId = "5";

    /**
     * typeEnvois values of tariffs and orders: GetPrix maps types 2 to 5 onto the price fields
     * below, and the order adapters compare order types against 3 to 5.
     */
    public static int kTypePhotoGratuite = 1;
    public static int kTypePhotoPoste = 2;
    public static int kTypeControle = 3;
    public static int kTypePhotoControlePoste = 4;
    public static int kTypePermis = 5;
    public static int kTypePhotoChoix = 6;

    // typeEnvois of the second ANTS code (APDetailFragment.secondCodeAntsAction)
    public static final int kTypeSecondCodeAnts = 6;
    // Request code of the camera; 123 is the signature screen, 123 and 124 the permissions
    private static final int kRequestCamera = 1;

    // Menu entries, in order; menuFragment(position) builds the screen of each
    private static final int[] kMenuTitres = {R.string.menu_accueil, R.string.menu_je_veux,
            R.string.menu_historique, R.string.menu_factures, R.string.menu_porte_monnaie,
            R.string.menu_mon_compte, R.string.menu_update_mail, R.string.menu_sav,
            R.string.menu_avantages, R.string.menu_cgv, R.string.menu_comment_ca_marche,
            R.string.menu_controle, R.string.menu_demande_en_ligne, R.string.menu_faire_controle};

    public int typePhoto;

    /**
     * Set only by GetPrix.onPostExecute; until it ends, or if it fails, they keep the default 0,
     * so a screen that reads them earlier gets 0.
     */
    public double prixPhotoPoste;
    public double prixControle;
    public double prixControlePoste;
    public double prixPermis;

    public int idPromo;
    public double montantPromo;
    public String codePromo;

    public APCommande currentCommande = new APCommande();

    public DrawerLayout drawerLayout;
    public LinearLayout menuLayout;
    public RelativeLayout mainLoadingLayout;
    public LayoutInflater mInflater;
    public FirebaseAnalytics mFirebaseAnalytics;

    // The screen that asked for the camera or the signature screen gets its result
    public APAccueilFragment accueilFragment;
    public APValiderPhotoFragment validerPhotoFragment;
    public APUpdatePhotoFragment updatePhotoFragment;
    public APSignatureFragment signatureFragment;
    public APUpdateSignatureFragment updateSignatureFragment;
    public APValiderSignatureFragement validerSignatureFragement;
    public APInfoAchatFragment infoAchatFragment;
    public APSeConnecterFragment seConnecterFragment;
    public APInscriptionFragment inscriptionFragment;

    /**
     * Found in initMenu; refreshMenu writes to it, so refreshMenu can run only after initMenu.
     */
    private TextView compteTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ((APApplication) getApplication()).mainActivity = this;
        // Uncaught exceptions on any thread then reach ExceptionHandler, which per ErrorActivity
        // passes its report in the "error" extra.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mInflater = getLayoutInflater();

        // mkdirs creates every missing parent and just returns false when the directory already
        // exists, so later launches do nothing here; saveImage writes into this directory.
        new File(APWebServicesCommande.IMAGE_PATH).mkdirs();

        drawerLayout = findViewById(R.id.drawerLayout);
        menuLayout = findViewById(R.id.menuLayout);
        mainLoadingLayout = findViewById(R.id.mainLoadingLayout);
        initMenu();

        // A tapped push opens its order instead of the home screen
        String idCommande = getIntent().getStringExtra("id_commande");
        if (idCommande != null) {
            openCommande(idCommande);
        } else {
            setFragment(new APAccueilFragment(), false);
        }

        new GetPrix().startTask();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String idCommande = intent.getStringExtra("id_commande");
        if (idCommande != null) {
            openCommande(idCommande);
        }
    }

    /**
     * Each call appends a full set of rows to menuEntriesLayout, so it runs once. The rows follow
     * kMenuTitres order, and each row's index picks its screen in menuFragment.
     */
    public void initMenu() {
        compteTextView = findViewById(R.id.compteTextView);
        compteTextView.setTypeface(APFonts.getLatoBold(this));
        LinearLayout entriesLayout = findViewById(R.id.menuEntriesLayout);
        for (int i = 0; i < kMenuTitres.length; i++) {
            // The anonymous listener can capture only a final local, so each row keeps its own
            // copy of the index.
            final int position = i;
            TextView rowTextView = (TextView) mInflater.inflate(R.layout.row_menu, entriesLayout, false);
            rowTextView.setText(kMenuTitres[i]);
            rowTextView.setTypeface(APFonts.getLatoRegular(this));
            rowTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new fragment is built on each tap, so a screen opened from the menu always
                    // starts fresh.
                    setFragment(menuFragment(position), false);
                    drawerLayout.closeDrawer(menuLayout);
                }
            });
            entriesLayout.addView(rowTextView);
        }
        refreshMenu();
    }

    /**
     * Positions are kMenuTitres indexes. Position 0 and any out-of-range value fall to default and
     * give the home screen. Example: position 7, the eighth title menu_sav, gives SISAVFragment.
     */
    public Fragment menuFragment(int position) {
        switch (position) {
            case 1: return new APJeVeuxFragment();
            case 2: return new APHistoriqueFragment();
            case 3: return new APMesFacturesFragment();
            case 4: return new APGestionPorteMonnaieFragment();
            case 5: return new APMonCompteFragment();
            case 6: return new APUpdateMailFragment();
            case 7: return new SISAVFragment();
            case 8: return new APAvantagesFragment();
            case 9: return new APCGVFragment();
            case 10: return new APCommentCaMarcheFragment();
            case 11: return new APControleFragment();
            case 12: return new APDemandeEnLigneFragment();
            case 13: return new APFaireControleFragment();
            default: return new APAccueilFragment();
        }
    }

    /**
     * Shows the stored account email at the top of the menu.
     */
    public void refreshMenu() {
        String email = new APAppPreferences(this).compteEmail();
        // A null email means no account is stored, and the not-connected text is shown instead.
        if (email != null) {
            compteTextView.setText(getString(R.string.menu_connecte, email));
        } else {
            compteTextView.setText(R.string.menu_non_connecte);
        }
    }

    /**
     * Opens the history, which then opens the order with this id once the list is loaded.
     */
    public void openCommande(String idCommande) {
        APHistoriqueFragment historiqueFragment = new APHistoriqueFragment();
        // "42" becomes 42, and the history opens order 42 once its list is loaded; a non-numeric
        // id makes Integer.parseInt throw NumberFormatException.
        historiqueFragment.currentCommandeId = Integer.parseInt(idCommande);
        setFragment(historiqueFragment, false);
    }

    /**
     * A push received while the app is open (APApplication.Notification).
     */
    public void pushMessageReceive(final String idCommande, String status, String message, String type) {
        // A null listener on Annuler just dismisses the dialog; only the positive button opens the
        // order through the history.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.Voir_la_commande, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openCommande(idCommande);
                    }
                })
                .setNegativeButton(R.string.Annuler, null)
                .show();
    }

    /**
     * The result comes back in onActivityResult with kRequestCamera.
     */
    public void loadCamera() {
        // With no EXTRA_OUTPUT uri given, the camera app returns only a small bitmap in the "data"
        // extra, which onActivityResult reads.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, kRequestCamera);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful capture is handled; a cancelled camera leaves the saved files and the
        // screens unchanged.
        if (requestCode == kRequestCamera && resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = data.getParcelableExtra("data");
            // The loaders clear the other slots, except validerPhotoFragment, checked last
            if (validerSignatureFragement != null) {
                // A signature photo goes to its own file, and only the signature screen is
                // refreshed.
                saveImage(bitmap, "currentSignature.jpg");
                validerSignatureFragement.refresh();
            } else {
                // The same bitmap is written under two names. Only one photo screen is refreshed,
                // in this order: update screen, then home, then validation screen.
                saveImage(bitmap, "currentImage.jpg");
                saveImage(bitmap, "currentImagePresent.jpg");
                if (updatePhotoFragment != null) {
                    updatePhotoFragment.refresh();
                } else if (accueilFragment != null) {
                    accueilFragment.refresh();
                } else if (validerPhotoFragment != null) {
                    validerPhotoFragment.refresh();
                }
            }
        } else if (requestCode == 123) {
            // Signature screen: PNG bytes in the "bitmap" extra
            Bitmap bitmap = null;
            // A cancelled signature leaves bitmap null, which turns into cancel() below instead of
            // validateBitmap.
            if (resultCode == Activity.RESULT_OK) {
                byte[] bytes = data.getByteArrayExtra("bitmap");
                // decodeByteArray returns null for bytes it cannot decode, and that case also ends
                // in cancel().
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            // The update screen gets the result only while it is the visible fragment; otherwise
            // signatureFragment gets it if set, and if neither applies the signature is dropped.
            if (updateSignatureFragment != null && getCurrentFragment() == updateSignatureFragment) {
                if (bitmap != null) updateSignatureFragment.validateBitmap(bitmap);
                else updateSignatureFragment.cancel();
            } else if (signatureFragment != null) {
                if (bitmap != null) signatureFragment.validateBitmap(bitmap);
                else signatureFragment.cancel();
            }
        }
    }

    /**
     * Writes a JPEG at quality 100 to IMAGE_PATH + name, replacing any older file with that name.
     * An IOException is printed and not passed on, so callers still go on to refresh.
     */
    public void saveImage(Bitmap bitmap, String name) {
        try {
            // The name is appended directly, so the path is right only if IMAGE_PATH ends with a
            // separator.
            FileOutputStream out = new FileOutputStream(APWebServicesCommande.IMAGE_PATH + name);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 123 and 124: the visible screen retries what asked for the permission
        getCurrentFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Loads the tariffs of the partner: each typeEnvois gives a price, and the ids of the permis
     * and second ANTS code tariffs are kept for the payments.
     */
    public class GetPrix extends APAsyncTask {
        /**
         * Written in doInBackground and read in onPostExecute; null if the call returned nothing.
         */
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = APWebServicesCommande.getPrix(APMainActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // With no answer or an error answer, every price keeps its current value (0 on the
            // first load).
            if (resultFlux == null || resultFlux.isError()) return;
            APAppPreferences appPreferences = new APAppPreferences(APMainActivity.this);
            // Each tariff is parsed on its own, so a JSONException skips only that entry. Types 2
            // to 5 set a price, 5 and 6 also save their tariff id, and other types such as 1 are
            // ignored. A later entry of the same type overwrites an earlier one. Example:
            // {typeEnvois 5, prix 25.0, id 9} sets prixPermis to 25.0 and saves permis tariff id
            // 9.
            for (int i = 0; i < resultFlux.getDataArray().length(); i++) {
                try {
                    JSONObject jsonTarif = resultFlux.getDataArray().getJSONObject(i);
                    int typeEnvois = jsonTarif.getInt("typeEnvois");
                    double prix = jsonTarif.getDouble("prix");
                    if (typeEnvois == kTypePhotoPoste) {
                        prixPhotoPoste = prix;
                    } else if (typeEnvois == kTypeControle) {
                        prixControle = prix;
                    } else if (typeEnvois == kTypePhotoControlePoste) {
                        prixControlePoste = prix;
                    } else if (typeEnvois == kTypePermis) {
                        prixPermis = prix;
                        appPreferences.saveTarifIdPermis(jsonTarif.getInt("id"));
                    } else if (typeEnvois == kTypeSecondCodeAnts) {
                        appPreferences.saveTarifIdSecondeAnts(jsonTarif.getInt("id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
