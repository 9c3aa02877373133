/*
 * Runs the purchase step of an order: it works out the price after any promo, then either
 * validates a free order at once or loads the user's wallets so the order can be paid by card or
 * from a wallet with enough credit. When the price is above zero, initViews starts
 * GetPorteMonnaie, whose result goes to loadEcran, which builds one button row per usable wallet.
 * A row click asks for confirmation and starts DebitPorteMonnaie. The card button instead calls
 * achatAction, which hands the price to APPaiementFragment. A successful wallet debit or free
 * validation writes the returned document id into the activity's currentCommande and then chains
 * into SetCommande, which sends the order, clears the promo fields on the activity and ends on the
 * history screen.
 */
package fr.bramerel.id.idpro.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.models.APPayment;
import fr.bramerel.id.idpro.models.APResultFlux;
import fr.bramerel.id.idpro.models.APWallet;
import fr.bramerel.id.idpro.utils.APAsyncTask;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.utils.APUtils;
import fr.bramerel.id.idpro.webservices.APWebServicesCommande;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be attached to an APMainActivity, whose price, promo fields, current order, loading overlay
 * and drawer it reads and changes directly.
 */
public class APInfoAchatFragment extends Fragment {

    // les variables membres
    private APMainActivity activity;

    private String token;
    private RelativeLayout mainLoadingAchatLayout;
    private boolean isGratuit;

    /**
     * Wallets from the response's "attached" array whose credit covers prix; loadEcran shows one
     * row per entry after the own wallet's row.
     */
    private ArrayList<APWallet> arrayOfWallets;
    /**
     * The user's own wallet from the "own" array, or null when there is none or its credit is
     * below prix.
     */
    private APWallet myWallet;
    /**
     * Price after promo, never below zero; it feeds the button labels, the wallet credit filter
     * and the payment fragment.
     */
    private double prix;

    /**
     * Error banner sized and placed just below generalLayout in initViews, then slid in and out by
     * showErrorView and closeErrorView.
     */
    private LinearLayout errorLinearLayout;
    private TextView errorTextView;

    // override function
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the host is not an APMainActivity; every later use
        // of activity relies on it.
        this.activity = (APMainActivity) activity;
    }

    // Inflate layout for fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_info_achat, container, false);
    }

    // On Activity created
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Called here because onCreateView has returned by now, so every getView() inside
        // initViews finds the inflated layout.
        initViews();
    }

    // les fonctions perso
    public void initViews(){

        // A fresh list for each initViews call, so GetPorteMonnaie fills it from empty.
        arrayOfWallets = new ArrayList<>();

        mainLoadingAchatLayout = (RelativeLayout)getView().findViewById(R.id.mainLoadingAchatLayout);

        ImageView backImageView = (ImageView)getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                activity.back(true);
            }
        });
        TextView titreTextView = (TextView)getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));

        ImageView btnMenuImageView = (ImageView)getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        TextView contentTextView = (TextView)getView().findViewById(R.id.contentTextView);
        contentTextView.setTypeface(APFonts.getLatoRegular(activity));

        TextView validerTextView = (TextView)getView().findViewById(R.id.validerTextView);
        validerTextView.setTypeface(APFonts.getLatoRegular(activity));

        errorTextView = (TextView)getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(APFonts.getLatoRegular(activity));
        errorLinearLayout = (LinearLayout)getView().findViewById(R.id.errorLinearLayout);

        final RelativeLayout generalLayout = (RelativeLayout)getView().findViewById(R.id.generalLayout);
        // Deferred until after layout, because generalLayout.getHeight() is still 0 before the
        // first layout pass.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {

                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, APUtils.getValueInDP(activity, 58));
                // The top margin is the layout's height plus 1 px, which puts the 58 dp banner
                // just below generalLayout; showErrorView's -58 dp translation then slides it into
                // view.
                rlp.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
                errorLinearLayout.setLayoutParams(rlp);
            }
        });


        isGratuit = false;
        // The promo counts only when both idPromo and montantPromo are positive. For example,
        // 29.90 with a 5.00 promo gives 24.90, while a 40.00 promo gives -10.10, which the clamp
        // below turns into 0 and sends down the free path.
        prix = activity.prixPermis;
        if(activity.idPromo > 0 && activity.montantPromo > 0){

            prix = activity.prixPermis - activity.montantPromo;
            if(prix < 0)
                prix = 0;
        }

        // A zero price skips the purchase screen and wallet lookup: the form is hidden, a spinner
        // is shown, and the payment is validated at once with an empty token, which on success
        // chains straight into SetCommande.
        if(prix == 0){

            ((ScrollView)getView().findViewById(R.id.scrollView)).setVisibility(View.GONE);
            ((ProgressBar)getView().findViewById(R.id.waitGratuit)).setVisibility(View.VISIBLE);

            // Shown before the task starts; ValidatePayment hides it in onPostExecute, and shows
            // it again only while SetCommande runs.
            activity.mainLoadingLayout.setVisibility(View.VISIBLE);

            ValidatePayment validatePayment = new ValidatePayment();
            APPayment payment = new APPayment();
            // A free order has no card token, so the payment is sent with an empty one.
            payment.setToken("");
            validatePayment.payment = payment;
            validatePayment.startTask();
        }
        else{

            // Repeats the promo calculation into a local that shadows the field, and the labels
            // below read this local; the field is only updated when a promo applies.
            double prix = activity.prixPermis;
            if(activity.idPromo > 0 && activity.montantPromo > 0){

                prix = activity.prixPermis - activity.montantPromo;
                if(prix < 0)
                    prix = 0;
                this.prix = prix;
            }
            if(prix == 0){

                isGratuit = true;

                contentTextView.setText(getString(R.string.info_achat_4));
                validerTextView.setText(getString(R.string.Je_commande_gratuitement));
            }
            else{

                contentTextView.setText(getString(R.string.info_achat_4));
                // The resource string is a format pattern that receives the price as a double,
                // formatted in the default locale.
                validerTextView.setText(String.format(getString(R.string.Acheter_pour_seulement_), prix));
            }

            validerTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    achatAction();
                }
            });

            // GetPorteMonnaie hides this overlay when its result arrives, before it checks
            // isAdded.
            activity.mainLoadingLayout.setVisibility(View.VISIBLE);

            GetPorteMonnaie getPorteMonnaie = new GetPorteMonnaie();
            getPorteMonnaie.startTask();
        }
    }

    public void loadEcran(){

        LinearLayout nextLinearLayout = (LinearLayout)getView().findViewById(R.id.nextLinearLayout);

        // The wallet area is made visible only when there is at least one usable wallet; otherwise
        // it keeps the visibility set in the layout and only the card button is offered.
        boolean isValid = (arrayOfWallets != null && arrayOfWallets.size() > 0);
        isValid |= (myWallet != null);

        if(isValid){

            nextLinearLayout.setVisibility(View.VISIBLE);

            // The own wallet, if present, is added before the attached wallets, so it always comes
            // first in the list.
            if(myWallet != null){

                LinearLayout topLayout = (LinearLayout)activity.mInflater.inflate(R.layout.row_wallet, nextLinearLayout, false);

                TextView walletTextView = (TextView)topLayout.findViewById(R.id.walletTextView);
                walletTextView.setTypeface(APFonts.getLatoRegular(activity));
                // String.format without a Locale uses the device default, so a French device shows
                // a comma, as in "12,50 €".
                walletTextView.setText(getString(R.string.Votre_porte_monnaie) + "\n" + getString(R.string.Solde_) + " " + String.format("%.2f", myWallet.getCredit()) + " €");

                TextView walletButtonTextView = (TextView)topLayout.findViewById(R.id.walletButtonTextView);
                walletButtonTextView.setTypeface(APFonts.getLatoRegular(activity));
                walletButtonTextView.setText(getString(R.string.ACHETER_POUR) + " " + String.format("%.2f", prix) + " €");
                walletButtonTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Nothing is debited until the user confirms. The negative button only
                        // dismisses the dialog.
                        new AlertDialog.Builder(activity)
                                .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                                        DebitPorteMonnaie debitPorteMonnaie = new DebitPorteMonnaie();
                                        // myWallet is read when the user confirms, not when the
                                        // row is built, so it must still hold the same wallet at
                                        // that point.
                                        debitPorteMonnaie.walletId = myWallet.getWalletId();
                                        debitPorteMonnaie.startTask();
                                    }
                                })
                                .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .setMessage(getString(R.string.Souhaitez_vous_utiliser_votre_porte_monnaie_pour_payer_))
                                .create()
                                .show();
                    }
                });
                nextLinearLayout.addView(topLayout);
            }

            // Each row's listener captures its own final wallet, so every button debits the wallet
            // shown on its row.
            for(final APWallet wallet : arrayOfWallets){

                LinearLayout topLayout = (LinearLayout)activity.mInflater.inflate(R.layout.row_wallet, nextLinearLayout, false);

                TextView walletTextView = (TextView)topLayout.findViewById(R.id.walletTextView);
                walletTextView.setTypeface(APFonts.getLatoRegular(activity));
                walletTextView.setText(getString(R.string.Porte_monnaie_de) + " " + wallet.getEmail() + "\n" + getString(R.string.Solde_) + " " + String.format("%.2f", wallet.getCredit()) + " €");

                TextView walletButtonTextView = (TextView)topLayout.findViewById(R.id.walletButtonTextView);
                walletButtonTextView.setTypeface(APFonts.getLatoRegular(activity));
                walletButtonTextView.setText(getString(R.string.ACHETER_POUR) + " " + String.format("%.2f", prix) + " €");
                walletButtonTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        new AlertDialog.Builder(activity)
                                .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                                        DebitPorteMonnaie debitPorteMonnaie = new DebitPorteMonnaie();
                                        debitPorteMonnaie.walletId = wallet.getWalletId();
                                        debitPorteMonnaie.startTask();
                                    }
                                })
                                .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .setMessage(String.format(getString(R.string.Souhaitez_vous_utiliser_le_porte_monnaie_de_), wallet.getEmail()))
                                .create()
                                .show();
                    }
                });
                nextLinearLayout.addView(topLayout);
            }
        }
    }

    public void showErrorView(){

        // Returns early while the banner is visible, so repeated errors neither restart the slide
        // nor stack extra auto-close timers.
        if(errorLinearLayout.getVisibility() == View.VISIBLE)
            return;

        errorLinearLayout.setVisibility(View.VISIBLE);

        // With a single value, ObjectAnimator animates from the current translation to -58 dp,
        // lifting the banner into the space below generalLayout.
        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -APUtils.getValueInDP(activity, 58));
        animation.setDuration(300);
        animation.start();

        // Closes the banner 5 s after it appears, whether or not the user has done anything.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                closeErrorView();
            }
        }, 5000);
    }

    public void closeErrorView(){

        // Returns early if the banner is already GONE, so the timer firing after a manual close
        // does nothing.
        if(errorLinearLayout.getVisibility() == View.GONE)
            return;

        // Animates to a translation of +58 dp, moving the banner back down before it is hidden.
        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", APUtils.getValueInDP(activity, 58));
        animation.setDuration(300);
        animation.start();
        // Added after start(), but onAnimationEnd still arrives because the 300 ms animation ends
        // on a later frame; the banner is set to GONE only then, so the slide stays visible.
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                errorLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Records a card-purchase click in analytics, then opens the card payment screen and pushes it
     * onto the back stack, so the back button returns here.
     */
    public void achatAction(){

        Bundle eventBundle = new Bundle();
        eventBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id-achat");
        eventBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ClicAchatCarteBancaire");
        eventBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "clic");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eventBundle);

        APPaiementFragment nextFrag = new APPaiementFragment();
        // Passes the price after promo, so the card screen charges the same amount the button
        // showed.
        nextFrag.prix = prix;
        activity.pushFragment(nextFrag, true);
    }

    /**
     * Sends activity.currentCommande, whose document id must already have been set by
     * ValidatePayment or DebitPorteMonnaie.
     */
    public class SetCommande extends APAsyncTask {

        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {

            // Runs in doInBackground and only stores the result; all reactions to it happen in
            // onPostExecute.
            resultFlux = APWebServicesCommande.setCommande(activity.currentCommande, activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // The promo is cleared whatever the outcome and even if the fragment is gone, so it
            // cannot be applied to a second order.
            activity.idPromo = 0;
            activity.montantPromo = 0;
            activity.codePromo = null;

            activity.mainLoadingLayout.setVisibility(View.GONE);
            // The user may have left the screen while the order was being sent.
            if (!isAdded()) return;
            // On success, confirming the dialog replaces the screen with the history fragment
            // without adding it to the back stack.
            if(resultFlux != null && !resultFlux.isError()){

                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.Votre_commande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                APHistoriqueFragment nextFrag = new APHistoriqueFragment();
                                activity.setFragment(nextFrag, false);
                            }
                        })
                        .show();
                return;
            }
            // Both failure branches show the same generic message and also end on the history
            // screen, so the user is never left on this purchase screen after an attempt to send
            // the order.
            if(resultFlux != null && resultFlux.getCode() > 0){

                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                APHistoriqueFragment nextFrag = new APHistoriqueFragment();
                                activity.setFragment(nextFrag, false);
                            }
                        })
                        .show();

                return;
            }

            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.error_message))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            APHistoriqueFragment nextFrag = new APHistoriqueFragment();
                            activity.setFragment(nextFrag, false);
                        }
                    })
                    .show();
        }
    }

    /**
     * Validates the payment held in payment. A success leads into SetCommande.
     */
    public class ValidatePayment extends APAsyncTask {

        /**
         * Set by the caller before startTask; the free path passes a payment with an empty token.
         */
        public APPayment payment;

        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {

            // Stores the validation result for onPostExecute to act on.
            resultFlux = APWebServicesCommande.validatePaymentCreditCard(payment, activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            activity.mainLoadingLayout.setVisibility(View.GONE);

            if(resultFlux != null && !resultFlux.isError()) {

                try {
                    // If "id" is missing, the exception is printed, setDocumentId is never called,
                    // and currentCommande keeps whatever document id it already had before
                    // SetCommande runs.
                    activity.currentCommande.setDocumentId(resultFlux.getData().getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The loading layout was hidden above and is shown again here, so it stays up
                // while SetCommande runs.
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                // The success path skips the isAdded check here because SetCommande makes its own
                // check once the order has been sent.
                SetCommande setCommande = new SetCommande();
                setCommande.startTask();
                return;
            }

            // A failed validation leaves the user on this screen, and the dialog's button only
            // closes it. No dialog if the user has already left the screen.
            if (!isAdded()) return;
            // A positive server error code and a null or code-less result both lead to the same
            // generic dialog.
            if(resultFlux != null && resultFlux.getCode() > 0){

                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .show();

                return;
            }

            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.error_message))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .show();
        }
    }

    /**
     * Fetches the user's wallets and keeps only those whose credit is at least prix, then always
     * calls loadEcran, even when the call failed.
     */
    public class GetPorteMonnaie extends APAsyncTask {

        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {

            resultFlux = APWebServicesCommande.getUserWallets(activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Hidden before the isAdded check, so the overlay never stays stuck when the user has
            // left the screen.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // The user may have left the screen while the wallets were loading.
            if (!isAdded()) return;

            // A null result or missing data skips all parsing, leaving the list empty and myWallet
            // null, so loadEcran shows no wallet rows.
            if(resultFlux != null && resultFlux.getData() != null){

                JSONArray attached = null;
                try {
                    // A missing "attached" key is printed and skipped; the "own" array is still
                    // read below.
                    attached = resultFlux.getData().getJSONArray("attached");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                if(attached != null){

                    for(int i=0; i < attached.length(); i++){

                        JSONObject itemObject = null;
                        try {
                            // An entry that is not a JSON object is skipped, and the loop moves on
                            // to the next one.
                            itemObject = (JSONObject)attached.get(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if(itemObject != null){

                            APWallet wallet = new APWallet();

                            // Each field is read in its own try, so a missing key leaves only that
                            // field unset and the wallet is still built.
                            try {
                                wallet.setCredit(itemObject.getDouble("credit"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                wallet.setOwnerId(itemObject.getInt("owner_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                wallet.setWalletId(itemObject.getInt("wallet_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                wallet.setEmail(itemObject.getString("email"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Example with prix 24.90: a wallet holding 20.00 is dropped and one
                            // holding 30.00 is kept. If "credit" was missing, the check uses
                            // whatever getCredit returns for an unset value.
                            if(wallet.getCredit() < prix)
                                continue;

                            arrayOfWallets.add(wallet);
                        }
                    }
                }

                JSONArray own = null;
                try {
                    own = resultFlux.getData().getJSONArray("own");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                if(own != null){

                    for(int i=0; i < own.length(); i++){

                        JSONObject itemObject = null;
                        try {
                            itemObject = (JSONObject)own.get(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if(itemObject != null){

                            // Each entry of "own" replaces myWallet, so only the last object in
                            // the array decides whether an own wallet is offered.
                            myWallet = new APWallet();

                            try {
                                myWallet.setCredit(itemObject.getDouble("credit"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                myWallet.setOwnerId(itemObject.getInt("owner_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                myWallet.setWalletId(itemObject.getInt("wallet_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // An own wallet below prix is set back to null, so loadEcran shows no
                            // own-wallet row.
                            if(myWallet.getCredit() < prix)
                                myWallet = null;
                        }
                    }
                }
            }

            // Called on every path that passes isAdded, so the screen is always built from
            // whatever wallets were kept.
            loadEcran();
        }
    }

    /**
     * Debits the chosen wallet for the current order; on success it stores the returned document
     * id and chains into SetCommande, as ValidatePayment does.
     */
    public class DebitPorteMonnaie extends APAsyncTask{

        /**
         * Must be set before startTask; both wallet rows in loadEcran set it from the confirmed
         * wallet.
         */
        public int walletId;
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            // The debit amount is not passed here; only the wallet id is sent.
            resultFlux = APWebServicesCommande.achatPorteMonnaie(activity, walletId);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            activity.mainLoadingLayout.setVisibility(View.GONE);

            if(resultFlux != null && !resultFlux.isError()){

                try {
                    // If "id" is missing, currentCommande keeps its previous document id, and the
                    // order is still sent.
                    activity.currentCommande.setDocumentId(resultFlux.getData().getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Prints the document id that SetCommande is about to send.
                System.out.println("LOGDEV DebitPorteMonnaie " + activity.currentCommande.getDocumentId());

                // Shown again so the overlay stays up while the order is sent; SetCommande hides
                // it when it finishes.
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                SetCommande setCommande = new SetCommande();
                setCommande.startTask();
                return;
            }

            // A failed debit keeps the user here so another wallet or the card can be tried. No
            // dialog if the user has already left the screen.
            if (!isAdded()) return;
            // Whatever the error code, the user gets the same generic message and stays on this
            // screen.
            if(resultFlux != null && resultFlux.getCode() > 0){

                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .show();

                return;
            }

            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.error_message))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .show();
        }
    }
}
