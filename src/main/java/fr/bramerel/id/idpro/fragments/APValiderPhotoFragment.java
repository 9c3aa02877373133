/*
 * Shows the captured photo, read from currentImage.jpg in IMAGE_PATH, and lets the user accept it
 * or take it again. Accepting starts a new order on the hosting activity with that file and pushes
 * the signature screen. Retaking registers this fragment on the activity, clears the other
 * fragment references and opens the camera once the permission checks pass. envoyerGratuit chains
 * two tasks: AddCommandeGratuite creates the free order and stores its returned id, then
 * SetCommande sends the order. Failures appear in a banner that slides up from below the layout
 * and closes itself after five seconds.
 */
package fr.bramerel.id.idpro.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.models.APCommande;
import fr.bramerel.id.idpro.models.APResultFlux;
import fr.bramerel.id.idpro.utils.APAppPreferences;
import fr.bramerel.id.idpro.utils.APAsyncTask;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.utils.APUtils;
import fr.bramerel.id.idpro.webservices.APWebServicesCommande;

import java.io.File;

import org.json.JSONException;

public class APValiderPhotoFragment extends Fragment {

    /**
     * Set in onAttach; the cast throws ClassCastException if the host is not an APMainActivity, so
     * this fragment only works inside that activity.
     */
    private APMainActivity activity;
    /**
     * Directory holding currentImage.jpg, read by initViews, refresh and validerAction.
     */
    public static String IMAGE_PATH = "/data/data/fr.bramerel.id.idpro/images/";
    /**
     * Both banner views are assigned in initViews, so showErrorView, closeErrorView and both tasks
     * need initViews to have run first.
     */
    private TextView errorTextView;
    private LinearLayout errorLinearLayout;

    public APValiderPhotoFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (APMainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_valider_photo, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews runs here rather than in onCreateView because it calls getView(), which
        // returns the inflated view only after onCreateView has returned it.
        initViews();
    }

    /**
     * Binds every control and loads the photo; it relies on fields of activity (drawerLayout,
     * menuLayout) being ready, since the click handlers read them when tapped.
     */
    public void initViews(){
        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });

        TextView titreTextView = getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));

        ImageView btnMenuImageView = getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        ImageView userImageView = getView().findViewById(R.id.userImageView);
        // decodeFile returns null when the file is absent or cannot be decoded, and
        // setImageBitmap(null) then leaves the view empty instead of failing.
        Bitmap myBitmap = BitmapFactory.decodeFile(new File(IMAGE_PATH + "currentImage.jpg").getAbsolutePath());
        userImageView.setImageBitmap(myBitmap);

        TextView validerTextView = getView().findViewById(R.id.validerTextView);
        validerTextView.setTypeface(APFonts.getLatoBold(activity));
        validerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validerAction();
            }
        });

        TextView nonTextView = getView().findViewById(R.id.nonTextView);
        nonTextView.setTypeface(APFonts.getLatoRegular(activity));
        nonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPickerPhoto();
            }
        });

        ImageView btnPhotoImageView = getView().findViewById(R.id.btnPhotoImageView);
        btnPhotoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPickerPhoto();
            }
        });

        errorTextView = getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(APFonts.getLatoRegular(activity));
        errorLinearLayout = getView().findViewById(R.id.errorLinearLayout);

        // Place the error banner just below the visible layout, ready to slide up
        RelativeLayout generalLayout = getView().findViewById(R.id.generalLayout);
        // post delays this until after layout, when getHeight() returns the measured height; run
        // earlier, the height would be 0. For a 1200 px layout the banner gets a top margin of
        // 1201 px and a height of 58 dp, so it starts just out of view.
        generalLayout.post(new Runnable(){
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, APUtils.getValueInDP(activity, 58));
                layoutParams.setMargins(0, generalLayout.getHeight()+1, 0, 0);
                errorLinearLayout.setLayoutParams(layoutParams);
            }
        });

        TextView visageTextView = getView().findViewById(R.id.visageTextView);
        visageTextView.setTypeface(APFonts.getLatoBold(activity));
    }

    /**
     * Reloads the same file as initViews, so a newly written currentImage.jpg shows without
     * rebuilding the view.
     */
    public void refresh(){
        ImageView userImageView = getView().findViewById(R.id.userImageView);
        Bitmap myBitmap = BitmapFactory.decodeFile(new File(IMAGE_PATH + "currentImage.jpg").getAbsolutePath());
        userImageView.setImageBitmap(myBitmap);
    }

    /**
     * When both permission checks pass, this leaves validerPhotoFragment as the only one of the
     * listed activity fields still set and calls loadCamera. If either check fails, nothing else
     * happens here; onRequestPermissionsResult calls this method again when a grant arrives.
     */
    public void loadPickerPhoto(){
        activity.validerPhotoFragment = this;
        if (APUtils.checkPermission(activity) && APUtils.checkPermissionVideo(activity)){
            activity.validerPhotoFragment = this;
            activity.infoAchatFragment = null;
            activity.seConnecterFragment = null;
            activity.inscriptionFragment = null;
            activity.signatureFragment = null;
            activity.accueilFragment = null;
            activity.validerSignatureFragement = null;
            activity.updateSignatureFragment = null;
            activity.updatePhotoFragment = null;
            activity.loadCamera();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both request codes are handled the same way: only the first result is checked, and an
        // empty grantResults array (a cancelled request) is ignored.
        switch (requestCode) {
            case 123: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPickerPhoto();
                }
            }
            break;
            case 124: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPickerPhoto();
                }
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A fresh APCommande replaces any earlier order, so fields from a previous order are not
     * carried over; only the image file is set before the signature screen is pushed.
     */
    private void validerAction(){
        File file = new File(IMAGE_PATH + "currentImage.jpg");
        activity.currentCommande = new APCommande();
        activity.currentCommande.setImage(file);

        // Reports a fixed Adjust event token each time the user accepts the photo.
        AdjustEvent adjustEvent = new AdjustEvent("51xmnt");
        Adjust.trackEvent(adjustEvent);

        new APAppPreferences(activity);

        APSignatureFragment fragment = new APSignatureFragment();
        activity.pushFragment(fragment, true);
    }

    /**
     * Requires activity.currentCommande, as created in validerAction. The free order carries the
     * account email, with empty name, first name and phone. The loading layout shown here is
     * hidden on every failure path of AddCommandeGratuite and SetCommande.
     */
    public void envoyerGratuit(){
        APAppPreferences appPreferences = new APAppPreferences(activity);
        activity.currentCommande.setEmail(appPreferences.compteEmail());
        activity.currentCommande.setNom("");
        activity.currentCommande.setPrenom("");
        activity.currentCommande.setTelephone("");
        activity.currentCommande.setTypeEnvoi(APMainActivity.kTypePhotoGratuite);

        // The loading layout stays visible through both tasks when the first succeeds; only a
        // task's onPostExecute hides it.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        AddCommandeGratuite addCommandeGratuite = new AddCommandeGratuite();
        addCommandeGratuite.startTask();
    }

    /**
     * The early return keeps a second error from restarting the animation or scheduling another
     * close timer. The single-value ofFloat animates from the current translationY to -58 dp,
     * moving the banner up by its own height into view. closeErrorView runs 5000 ms later through
     * a Handler tied to the calling thread's looper.
     */
    public void showErrorView(){
        if (errorLinearLayout.getVisibility() == View.VISIBLE){
            return;
        }

        errorLinearLayout.setVisibility(View.VISIBLE);
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -APUtils.getValueInDP(activity, 58));
        objectAnimator.setDuration(300);
        objectAnimator.start();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeErrorView();
            }
        }, 5000);
    }

    /**
     * The target is +58 dp, so from -58 dp the banner moves 116 dp down and ends below where it
     * started; the next showErrorView animates from there back to -58 dp.
     */
    public void closeErrorView(){
        if (errorLinearLayout.getVisibility() == View.GONE){
            return;
        }

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", APUtils.getValueInDP(activity, 58));
        objectAnimator.setDuration(300);
        objectAnimator.start();
        // The listener is added after start(), so it misses onAnimationStart (empty here), but
        // onAnimationEnd still arrives when the 300 ms animation finishes and hides the banner.
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                errorLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * doInBackground stores the web service result in resultFlux, which onPostExecute reads to
     * choose the next step.
     */
    public class AddCommandeGratuite extends APAsyncTask {

        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = APWebServicesCommande.addCommandeGratuite(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Three outcomes: success stores the id and starts SetCommande; an error with a
            // positive code shows the string resource "error_<code>" (code 3 looks up "error_3");
            // a null result or a code of 0 or less shows the generic message.
            if (resultFlux != null && !resultFlux.isError()){
                try {
                    // If "id" is missing or not an int, the JSONException is printed and
                    // SetCommande still runs, with the document id left as it was.
                    activity.currentCommande.setDocumentId(resultFlux.getData().getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                System.out.println("setCommande 0");

                SetCommande setCommande = new SetCommande();
                setCommande.startTask();
            } else if (resultFlux != null && resultFlux.getCode() > 0) {
                activity.mainLoadingLayout.setVisibility(View.GONE);
                errorTextView.setText(APUtils.getStringResourceByName("error_" + resultFlux.getCode(), activity));
                showErrorView();
            } else {
                activity.mainLoadingLayout.setVisibility(View.GONE);
                // The user may have left the screen while the request was running.
                if (!isAdded()) return;
                errorTextView.setText(getString(R.string.error_message));
                showErrorView();
            }
        }
    }

    /**
     * Sends activity.currentCommande, whose document id was set by AddCommandeGratuite when that
     * call succeeded.
     */
    public class SetCommande extends APAsyncTask {

        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            System.out.println("setCommande");
            resultFlux = APWebServicesCommande.setCommande(activity.currentCommande, activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The loading layout belongs to the activity, so it is hidden before the isAdded
            // check; otherwise it would stay visible after the user left this screen.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // The user may have left the screen while the order was being sent.
            if (!isAdded()) return;
            // Same error mapping as AddCommandeGratuite: a positive code picks "error_<code>"; a
            // null result or other code shows the generic message.
            if (resultFlux == null || resultFlux.isError()){
                if (resultFlux != null && resultFlux.getCode() > 0) {
                    errorTextView.setText(APUtils.getStringResourceByName("error_" + resultFlux.getCode(), activity));
                    showErrorView();
                } else {
                    errorTextView.setText(getString(R.string.error_message));
                    showErrorView();
                }
            } else if (activity.typePhoto == APMainActivity.kTypePhotoGratuite) {
                // The first dialog can be dismissed by default, and doing so skips the share
                // prompt; only its OK button opens the second dialog.
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.Votre_commande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // setCancelable(false) stops back presses and outside taps from
                                // closing this dialog, so JE_DIFFUSE is its only way out.
                                new AlertDialog.Builder(activity)
                                        .setCancelable(false)
                                        .setMessage(getString(R.string.Partagez_le_service_autour_de_vous))
                                        .setPositiveButton(R.string.JE_DIFFUSE, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                // Logs a Firebase SELECT_CONTENT event for the share
                                                // click before the share chooser opens.
                                                Bundle params = new Bundle();
                                                params.putString(FirebaseAnalytics.Param.ITEM_ID, "id-Share");
                                                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "JeDiffuse");
                                                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "clic");

                                                activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                                                Intent sendIntent = new Intent();
                                                sendIntent.setAction(Intent.ACTION_SEND);
                                                sendIntent.setType("text/plain");
                                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.SUBJECT_SHARE));
                                                sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.TEXT_SHARE));
                                                activity.startActivity(Intent.createChooser(sendIntent,getString(R.string.JE_DIFFUSE)));

                                                // After starting the chooser, the current screen is
                                                // replaced by APHistoriqueFragment, with false
                                                // passed to setFragment.
                                                APHistoriqueFragment fragment = new APHistoriqueFragment();
                                                activity.setFragment(fragment, false);
                                            }
                                        })
                                        .show();
                            }
                        })
                        .show();
            }
        }
    }
}
