/*
 * Offers five photo order options, each with a price from the host activity, and routes the user
 * onward. Each choice stores activity.typePhoto, logs a select_content analytics event and pushes
 * the next fragment, or the login fragment when no client account id is saved. The free option
 * with a saved account goes to envoyerGratuit instead. That method fills the shared
 * activity.currentCommande and chains AddCommandeGratuite into SetCommande, and SetCommande ends
 * in confirmation and share dialogs. Any failure slides an error banner up from below the layout
 * and slides it away again after five seconds.
 */
package fr.bramerel.id.idpro.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.models.APResultFlux;
import fr.bramerel.id.idpro.utils.APAppPreferences;
import fr.bramerel.id.idpro.utils.APAsyncTask;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.utils.APUtils;
import fr.bramerel.id.idpro.webservices.APWebServicesCommande;

import org.json.JSONException;

public class APJeVeuxFragment extends Fragment {

    /**
     * Host activity cast in onAttach. Every handler here reads or writes its shared state: prices,
     * typePhoto, currentCommande, mainLoadingLayout and analytics.
     */
    private APMainActivity activity;
    /**
     * Assigned in initViews. The error handlers in both tasks and the banner methods use these two
     * views, so they must run after initViews.
     */
    private TextView errorTextView;
    private LinearLayout errorLinearLayout;

    public APJeVeuxFragment() {
        super();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to any other kind of
        // activity.
        this.activity = (APMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_je_veux, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because by this point onCreateView has returned the inflated layout, so
        // getView() inside initViews is non-null.
        initViews();
    }

    public void initViews(){
        getView().findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        ((TextView)getView().findViewById(R.id.titreTextView)).setTypeface(APFonts.getLatoRegular(activity));

        getView().findViewById(R.id.btnMenuImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        TextView photos1TextView = (TextView) getView().findViewById(R.id.photos1TextView);
        photos1TextView.setTypeface(APFonts.getLatoRegular(activity));
        photos1TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etape1Action();
            }
        });

        TextView photos2TextView = (TextView) getView().findViewById(R.id.photos2TextView);
        photos2TextView.setTypeface(APFonts.getLatoRegular(activity));
        // Appends the price in bold after the label and a space. For example, a prixPhotoPoste of
        // 4 renders as the label followed by a bold "4€".
        photos2TextView.setText(TextUtils.concat(getString(R.string.Recevoir_mes_photos_par_La_Poste) + " ",
                Html.fromHtml("<b>"+ activity.prixPhotoPoste +"€</b>")));
        photos2TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etape2Action();
            }
        });

        TextView photos3TextView = (TextView) getView().findViewById(R.id.photos3TextView);
        photos3TextView.setTypeface(APFonts.getLatoRegular(activity));
        photos3TextView.setText(TextUtils.concat(getString(R.string.Faire_controler_mes_photos_pour_document_officiel) + " ",
                        Html.fromHtml("<b>" + activity.prixControle + "€</b>")));
        photos3TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etape3Action();
            }
        });

        TextView photos4TextView = (TextView) getView().findViewById(R.id.photos4TextView);
        photos4TextView.setTypeface(APFonts.getLatoRegular(activity));
        photos4TextView.setText(TextUtils.concat(getString(R.string.Faire_controler_mes_photos_d_identite_pour_document_officiel_et_les_recevoir_Par_La_Poste) + " ",
                        Html.fromHtml("<b>" + activity.prixControlePoste + "€</b>")));
        photos4TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etape4Action();
            }
        });

        TextView photos5TextView = (TextView) getView().findViewById(R.id.photos5TextView);
        photos5TextView.setTypeface(APFonts.getLatoRegular(activity));
        photos5TextView.setText(TextUtils.concat(getString(R.string.PHOTO_d_identite_signature_pour_demande_de_permis_de_conduire_en_ligne) + " ",
                        Html.fromHtml("<b>" + activity.prixPermis + "€</b>")));
        photos5TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etape5Action();
            }
        });

        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(APFonts.getLatoRegular(activity));
        errorLinearLayout = (LinearLayout)getView().findViewById(R.id.errorLinearLayout);

        final RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // Posted so it runs after layout, when generalLayout has its measured height; called
        // directly here, getHeight() would still be 0.
        generalLayout.post(new Runnable(){
            public void run() {
                RelativeLayout.LayoutParams lLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, APUtils.getValueInDP(activity,58));
                // A top margin of the layout height plus 1 puts the 58dp banner just below the
                // bottom of generalLayout. The 58dp height matches the distance showErrorView and
                // closeErrorView move it.
                lLayout.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
                errorLinearLayout.setLayoutParams(lLayout);
            }
        });
    }

    /**
     * Free photo option. Unlike the other four options, a logged-in user pushes no fragment here:
     * the order is sent at once through envoyerGratuit.
     */
    private void etape1Action(){
        // typePhoto is set before the account check, so it is already stored on the activity
        // whichever branch follows. SetCommande later tests it to decide whether to show the
        // dialogs.
        activity.typePhoto = APMainActivity.kTypePhotoGratuite;

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id-Choix");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ClicChoixPhotoGratuite");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "clic");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        APAppPreferences prefs = new APAppPreferences(activity);
        // A null account id is the only test of being logged in. Without an account the user is
        // sent to the login fragment instead of the order.
        if(prefs.compteClientId() != null){
            envoyerGratuit();
        }else{
            APSeConnecterFragment seConnecterFragment = new APSeConnecterFragment();
            activity.pushFragment(seConnecterFragment, true);
        }
    }

    /**
     * Post delivery option. It pushes the same APCommandeInfosPosteFragment as etape4Action; only
     * the typePhoto value and the analytics item name differ.
     */
    private void etape2Action(){
        activity.typePhoto = APMainActivity.kTypePhotoPoste;

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id-Choix");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ClicChoixEnvoiPoste");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "clic");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        APAppPreferences prefs = new APAppPreferences(activity);
        if(prefs.compteClientId() != null){
            APCommandeInfosPosteFragment commandeInfosPosteFragment = new APCommandeInfosPosteFragment();
            activity.pushFragment(commandeInfosPosteFragment, true);
        }else{
            APSeConnecterFragment seConnecterFragment = new APSeConnecterFragment();
            activity.pushFragment(seConnecterFragment, true);
        }
    }

    /**
     * Control option. With an account it opens APCommandeInfosFragment, the form without the post
     * step.
     */
    private void etape3Action(){
        activity.typePhoto = APMainActivity.kTypeControle;

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id-Choix");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ClicChoixControle");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "clic");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        APAppPreferences prefs = new APAppPreferences(activity);
        if(prefs.compteClientId() != null){
            APCommandeInfosFragment commandeInfosFragment = new APCommandeInfosFragment();
            activity.pushFragment(commandeInfosFragment, true);
        }else{
            APSeConnecterFragment seConnecterFragment = new APSeConnecterFragment();
            activity.pushFragment(seConnecterFragment, true);
        }
    }

    /**
     * Control plus post option. Here the preferences are read before the analytics event, which
     * does not change the outcome.
     */
    private void etape4Action(){
        activity.typePhoto = APMainActivity.kTypePhotoControlePoste;

        APAppPreferences prefs = new APAppPreferences(activity);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id-Choix");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ClicChoixControlePoste");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "clic");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        if(prefs.compteClientId() != null){
            APCommandeInfosPosteFragment commandeInfosPosteFragment = new APCommandeInfosPosteFragment();
            activity.pushFragment(commandeInfosPosteFragment, true);
        }else{
            APSeConnecterFragment seConnecterFragment = new APSeConnecterFragment();
            activity.pushFragment(seConnecterFragment, true);
        }
    }

    /**
     * Driving licence option. With an account it opens the signature fragment rather than an order
     * form.
     */
    private void etape5Action(){
        activity.typePhoto = APMainActivity.kTypePermis;

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id-Choix");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ClicChoixPermis");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "clic");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        APAppPreferences prefs = new APAppPreferences(activity);
        if(prefs.compteClientId() != null){
            APSignatureFragment signatureFragment = new APSignatureFragment();
            activity.pushFragment(signatureFragment, true);
        }else{
            APSeConnecterFragment seConnecterFragment = new APSeConnecterFragment();
            activity.pushFragment(seConnecterFragment, true);
        }
    }

    /**
     * Name and phone are sent as empty strings and typeEnvoi is 1. The loading overlay stays up
     * across both AddCommandeGratuite and SetCommande and is hidden only when one of them ends the
     * chain.
     */
    public void envoyerGratuit(){

        System.out.println("envoyerGratuit");

        APAppPreferences prefs = new APAppPreferences(activity);

        // Within this class envoyerGratuit is reached only from etape1Action after the account id
        // check, so the email comes from the saved account.
        activity.currentCommande.setEmail(prefs.compteEmail());
        activity.currentCommande.setNom("");
        activity.currentCommande.setPrenom("");
        activity.currentCommande.setTelephone("");
        // typeEnvoi reuses the same constant that etape1Action stored in typePhoto.
        activity.currentCommande.setTypeEnvoi(APMainActivity.kTypePhotoGratuite);

        // The overlay is shown before the task starts, so the user can't pick another option while
        // the chain runs.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        new AddCommandeGratuite().startTask();
    }

    /**
     * First request of the free order chain. On success it records the returned document id on
     * currentCommande and starts SetCommande.
     */
    public class AddCommandeGratuite extends APAsyncTask {

        /**
         * Filled by doInBackground and read by onPostExecute. It stays null if the web service
         * returns nothing, which onPostExecute treats as a generic error.
         */
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... param) {

            resultFlux = APWebServicesCommande.addCommandeGratuite(activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if(resultFlux != null && !resultFlux.isError()){
                try {
                    // If the data has no integer "id", the exception is only printed. SetCommande
                    // still starts, with documentId left as it was.
                    activity.currentCommande.setDocumentId(resultFlux.getData().getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                System.out.println("setCommande 0");
                new SetCommande().startTask();
            }else{
                // A positive server code picks a string resource by name, for example code 12
                // looks up "error_12". Any other failure, including a null result, gets the
                // generic message.
                if(resultFlux != null && resultFlux.getCode() > 0){
                    activity.mainLoadingLayout.setVisibility(View.GONE);
                    errorTextView.setText(APUtils.getStringResourceByName("error_" + resultFlux.getCode(), activity));
                    showErrorView();
                }else {
                    // The overlay is hidden before the isAdded check, so it comes down even if the
                    // fragment has been detached. getString needs an attached fragment and throws
                    // otherwise.
                    activity.mainLoadingLayout.setVisibility(View.GONE);
                    if (!isAdded()) return;
                    errorTextView.setText(getString(R.string.error_message));
                    showErrorView();
                }
            }
        }
    }

    /**
     * Second call of the free order chain. It sends activity.currentCommande as filled in by
     * envoyerGratuit and AddCommandeGratuite.
     */
    public class SetCommande extends APAsyncTask{

        /**
         * Written in doInBackground and read in onPostExecute, like the field in
         * AddCommandeGratuite.
         */
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            System.out.println("setCommande");
            // Sends the whole currentCommande, including the documentId set by AddCommandeGratuite
            // and the empty name and phone set by envoyerGratuit.
            resultFlux = APWebServicesCommande.setCommande(activity.currentCommande, activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hiding the overlay comes first, so it is removed on every outcome, even when the
            // fragment is no longer added.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if (!isAdded()) return;

            // The error handling follows the same rules as AddCommandeGratuite: a positive code
            // gives the named "error_" resource, anything else the generic message.
            if(resultFlux == null || resultFlux.isError()){
                if(resultFlux != null && resultFlux.getCode() > 0){
                    errorTextView.setText(APUtils.getStringResourceByName("error_"+resultFlux.getCode(), activity));
                    showErrorView();
                }else {
                    errorTextView.setText(getString(R.string.error_message));
                    showErrorView();
                }
            }else{
                // Dialogs appear only for the free photo type; on success with any other typePhoto
                // this task does nothing more.
                if(activity.typePhoto == APMainActivity.kTypePhotoGratuite){
                    new AlertDialog.Builder(activity)
                            .setMessage(getString(R.string.Votre_commande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The second dialog can't be cancelled. Its single button is
                                    // the only way out: it shares, then moves to the history
                                    // screen.
                                    new AlertDialog.Builder(activity)
                                            .setCancelable(false)
                                            .setMessage(getString(R.string.Partagez_le_service_autour_de_vous))
                                            .setPositiveButton(R.string.JE_DIFFUSE, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                    Bundle bundle = new Bundle();
                                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id-Share");
                                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "JeDiffuse");
                                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "clic");
                                                    activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                                                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                                    sendIntent.setType("text/plain");
                                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.SUBJECT_SHARE));
                                                    sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.TEXT_SHARE));
                                                    // The chooser lets the user pick the app that
                                                    // receives the share subject and text.
                                                    activity.startActivity(Intent.createChooser(sendIntent, getString(R.string.JE_DIFFUSE)));

                                                    APHistoriqueFragment historiqueFragment = new APHistoriqueFragment();
                                                    // setFragment is called with false, the same flag
                                                    // back() and pushFragment receive as true elsewhere;
                                                    // what it controls is decided by the activity.
                                                    activity.setFragment(historiqueFragment, false);
                                                }
                                            }).show();
                                }
                            }).show();
                }
            }
        }
    }

    /**
     * Returns early while the banner is visible, which includes the time a close animation is
     * still running, so repeated errors don't start overlapping slides or extra timers.
     */
    public void showErrorView(){
        if(errorLinearLayout.getVisibility() == View.VISIBLE)
            return;

        errorLinearLayout.setVisibility(View.VISIBLE);
        // With a single value, ObjectAnimator animates from the current translationY. On the first
        // show it moves from 0 up by 58dp, which brings the banner from below generalLayout into
        // view.
        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -APUtils.getValueInDP(activity,58));
        animation.setDuration(300);
        animation.start();
        //set a handler
        Handler h = new Handler();
        // Closes the banner 5000 ms later whether or not the user has read it; each show that
        // passes the guard schedules one close.
        h.postDelayed(new Runnable() {
            public void run() {
                closeErrorView();
            }
        }, 5000);  // 5000 is the delayed time in milliseconds.
    }

    /**
     * Returns early if the banner is already gone, so a delayed close after the view was hidden
     * does nothing.
     */
    public void closeErrorView(){
        if(errorLinearLayout.getVisibility() == View.GONE)
            return;

        // Animates from the current value to +58dp. After a show the banner moves from -58dp to
        // +58dp, so the next show starts from +58dp and travels 116dp.
        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", APUtils.getValueInDP(activity,58));
        animation.setDuration(300);
        animation.start();
        // The listener is added after start() but is still called, because the animation ends on a
        // later frame.
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Visibility becomes GONE only when the slide finishes; until then showErrorView
                // sees VISIBLE and ignores new errors.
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
}
