/*
 * Signature capture screen. initViews wires the back, menu and retake buttons, then calls
 * loadPickerPhoto at once, which sets this fragment on the host activity and opens
 * APSignatureActivity with request code 123. validateBitmap takes a finished bitmap, writes it as
 * a JPEG under IMAGE_PATH, attaches the file to the activity's current order, leaves this screen
 * and opens APCommandeInfosFragment. refresh opens the signature validation screen, and cancel
 * goes back.
 */
package fr.bramerel.id.idpro.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.activities.APSignatureActivity;
import fr.bramerel.id.idpro.utils.APFonts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Scan de la signature
 */
public class APSignatureFragment extends Fragment {
    /**
     * Fixed absolute path inside the app's data directory. FileOutputStream does not create
     * missing directories, so validateBitmap makes it first.
     */
    public static String IMAGE_PATH = "/data/data/fr.bramerel.id.idpro/images/";

    /**
     * Host activity, set in onAttach; the cast fails for any activity that is not an
     * APMainActivity.
     */
    private APMainActivity activity;
    public boolean isBack;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (APMainActivity) context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signature,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
    }

    /**
     * Fonction appelée pour initialiser les vues
     */
    public void initViews() {
        //Bouton retour
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button calls back(true), while cancel and validateBitmap call
                // back(false).
                activity.back(true);
            }
        });

        //Titre
        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));

        //Le bouton menu
        ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        //TextView
        TextView contentTextView = (TextView) getView().findViewById(R.id.contentTextView);
        contentTextView.setTypeface(APFonts.getLatoBold(activity));

        TextView content2TextView = (TextView) getView().findViewById(R.id.content2TextView);
        content2TextView.setTypeface(APFonts.getLatoRegular(activity));

        ImageView btnPhotoImageView = (ImageView) getView().findViewById(R.id.btnPhotoImageView);
        btnPhotoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPickerPhoto();
            }
        });

        // The capture screen opens as soon as the view is built, without a tap.
        loadPickerPhoto();


    }

    @Override
    public void onResume() {
        super.onResume();

        System.out.println("LOGDEV ONERESUME");

    }

    /**
     * Fonction pour prendre une photo pour sa signature
     */
    public void loadPickerPhoto() {
        // Sets the activity's signatureFragment to this fragment before the capture activity
        // opens.
        activity.signatureFragment = this;

        Intent intent = new Intent(activity, APSignatureActivity.class);
        // Started through the host activity, so the result goes to the activity's onActivityResult
        // and not to this fragment's.
        getActivity().startActivityForResult(intent, 123);

    }

    /**
     * Fonction appelée au retour d'une demande de permissions.
     *
     * @param requestCode  : le code de demande
     * @param permissions  : la liste des permissions demandées
     * @param grantResults : le resultat associé
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 123 and 124 both retry the capture, but only when the first permission was
        // granted. An empty result array, as in a cancelled request, does nothing.
        switch (requestCode) {
            case 123:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPickerPhoto();
                }
                break;
            case 124:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPickerPhoto();
                }
                break;
        }
    }

    public void cancel() {
        activity.back(false);
    }

    public void validateBitmap(Bitmap bitmap) {
        // The file name is fixed, so each new signature overwrites the previous file.
        File file = new File(IMAGE_PATH + "currentSignature.jpg");
        try {
            // mkdirs returns false when the folder cannot be made; FileOutputStream then throws,
            // and the error dialog is shown.
            file.getParentFile().mkdirs();
            // Write a image byte array into file system
            FileOutputStream os = new FileOutputStream(file);

            // Quality 100 is the highest JPEG quality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            os.close();
        } catch (IOException e) {
            // Without the file the order cannot go on: the user stays here and can sign again.
            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.error_message))
                    .setPositiveButton(R.string.OK, null)
                    .show();
            return;
        }
        // Reached only after the file was written, so the order never gets a file from a failed
        // write.
        activity.currentCommande.setSignature(file);
        // The signature screen is left before the order information screen is pushed, so back from
        // there skips this screen.
        activity.back(false);

        APCommandeInfosFragment commandeInfosFragment = new APCommandeInfosFragment();
        activity.pushFragment(commandeInfosFragment, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Fonction pour afficher la validation de la signature
     */
    public void refresh() {
        // Opens the screen where the user confirms the captured signature.
        APValiderSignatureFragement valider = new APValiderSignatureFragement();
        activity.pushFragment(valider, true);
    }

}
