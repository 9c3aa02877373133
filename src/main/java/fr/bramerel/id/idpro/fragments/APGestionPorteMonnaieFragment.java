/*
 * Manages a wallet screen: a balance plus a list of user emails, both held in fields and drawn by
 * loadDataScroll. initViews must run first, because it binds the views, resets arrayOfEmail and
 * starts GetPorteMonnaie, whose result fills porteMonnaie and the list before the first render.
 * Add and delete go through dialogs, then through AddUserPorteMonnaie or DeleteUserPorteMonnaie.
 * These tasks change arrayOfEmail only on HTTP 200 and then redraw. The host's mainLoadingLayout
 * is shown before each request and hidden when it completes. Invalid input is reported in a banner
 * that slides in and closes itself after 5 seconds.
 */
package fr.bramerel.id.idpro.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.models.APResultFlux;
import fr.bramerel.id.idpro.utils.APAsyncTask;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.utils.APUtils;
import fr.bramerel.id.idpro.webservices.APWebServicesCommande;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APGestionPorteMonnaieFragment extends Fragment {

    private				APMainActivity 				activity;

    /**
     * Error banner whose visibility serves as its state: VISIBLE while shown, GONE once the close
     * animation has finished.
     */
    private				LinearLayout errorLinearLayout;
    private				TextView errorTextView;

    private				ScrollView					mainScrollView;
    private				TextView					soldeTextView;

    private				LinearLayout				usersLinearLayout;

    /**
     * Balance from the last wallet response; starts at 0.0, is reset to 0 on a 404, and keeps its
     * old value when a response has no credit.
     */
    private				double						porteMonnaie;
    private				TextView					message3TextView;
    /**
     * Users' emails in server order, recreated empty by initViews; changed only by a successful
     * fetch, add or delete and redrawn by loadDataScroll.
     */
    private				ArrayList<String>			arrayOfEmail;

    public boolean isBack;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Fails with ClassCastException if the host is not an APMainActivity.
        this.activity = (APMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gestion_porte_monnaie, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
    }

    public void initViews() {
        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));



        /*
         * Bouton menu
         */
        ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);

        // OnClickListener
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });


        /*
         * Error Layout
         */
        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(APFonts.getLatoRegular(activity));

        errorLinearLayout	= (LinearLayout) getView().findViewById(R.id.errorLinearLayout);

        final RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // Posting delays the sizing until after layout, so getHeight() returns the measured height
        // instead of 0.
        generalLayout.post(new Runnable() {

            @Override
            public void run() {
                // Params
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, APUtils.getValueInDP(activity, 58));
                // The banner is 58dp tall and its top margin is one pixel past generalLayout's
                // height (for example 1200px gives 1201), so it starts just below that edge.
                // showErrorView's -58dp translation lifts it by exactly its own height.
                params.setMargins(0, generalLayout.getHeight()+1, 0, 0);

                errorLinearLayout.setLayoutParams(params);
            }
        });

        TextView message1TextView = (TextView) getView().findViewById(R.id.message1TextView);
        message1TextView.setTypeface(APFonts.getLatoRegular(activity));


        /*
         * ScrollView
         */
        mainScrollView			= (ScrollView) getView().findViewById(R.id.mainScrollView);

        TextView message2TextView = (TextView) getView().findViewById(R.id.message2TextView);
        message2TextView.setTypeface(APFonts.getLatoRegular(activity));

        soldeTextView = (TextView) getView().findViewById(R.id.soldeTextView);
        soldeTextView.setTypeface(APFonts.getLatoBold(activity));

        TextView choisirMontantButtonTextView = (TextView) getView().findViewById(R.id.choisirMontantButtonTextView);
        choisirMontantButtonTextView.setTypeface(APFonts.getLatoRegular(activity));
        choisirMontantButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                APAchatPorteMonnaieFragment achatPorteMonnaieFragment = new APAchatPorteMonnaieFragment();
                activity.pushFragment(achatPorteMonnaieFragment, true);
            }
        });

        message3TextView = (TextView) getView().findViewById(R.id.message3TextView);
        message3TextView.setTypeface(APFonts.getLatoRegular(activity));

        usersLinearLayout = (LinearLayout) getView().findViewById(R.id.usersLinearLayout);

        TextView addUserButtonTextView = (TextView) getView().findViewById(R.id.addUserButtonTextView);
        addUserButtonTextView.setTypeface(APFonts.getLatoRegular(activity));
        addUserButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog has no layout of its own: this email-typed EditText is attached with
                // setView and read in the positive button's handler.
                final EditText edittext = new EditText(activity);
                edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String email = edittext.getText().toString();
                                // Validation happens in addUser after the dialog closes, so input
                                // errors appear in the banner and not in the dialog.
                                addUser(email);
                            }
                        }).setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).setMessage(getString(R.string.gestion_porte_monnaie_text5))
                        .create();

                alertDialog.setView(edittext);

                alertDialog.show();
            }
        });

        // Reset before the fetch because GetPorteMonnaie appends to the list rather than replacing
        // it.
        arrayOfEmail = new ArrayList<>();

        // Shown here and hidden in GetPorteMonnaie.onPostExecute once the response is handled.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        GetPorteMonnaie getPorteMonnaie = new GetPorteMonnaie();
        getPorteMonnaie.startTask();
    }


    public void loadDataScroll() {
        // Each call rebuilds the rows from arrayOfEmail: old rows are cleared and a 1dp grey
        // divider goes first, above the first row.
        usersLinearLayout.removeAllViews();

        View divider = new View(activity);
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, APUtils.getValueInDP(activity, 1)));
        divider.setBackgroundColor(Color.rgb(204, 204, 204));
        usersLinearLayout.addView(divider);

        mainScrollView.setVisibility(View.VISIBLE);

        // Uses Double's string form, so 12.5 shows as "12.5 €" and 10 as "10.0 €".
        soldeTextView.setText(porteMonnaie + " €");

        // usersLinearLayout is made visible only here, once at least one email exists;
        // message3TextView switches between the empty-list and the filled-list text.
        if(arrayOfEmail.size() > 0){
            usersLinearLayout.setVisibility(View.VISIBLE);
            message3TextView.setText(getString(R.string.gestion_porte_monnaie_text3));
        }
        else{
            message3TextView.setText(getString(R.string.gestion_porte_monnaie_text2));
        }

        // mail is final so each row's delete handler keeps its own address.
        for (final String mail : arrayOfEmail) {
            LinearLayout rowView = (LinearLayout) activity.mInflater.inflate(R.layout.row_user, usersLinearLayout, false);

            TextView mailUserTextView = (TextView)rowView.findViewById(R.id.mailUserTextView);
            mailUserTextView.setTypeface(APFonts.getLatoRegular(activity));
            mailUserTextView.setText(mail);

            ImageView deleteImageView = (ImageView)rowView.findViewById(R.id.deleteImageView);
            deleteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity)
                            .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Confirming does not remove the row; it stays until the
                                    // server answers and the list is redrawn.
                                    deleteUser(mail);
                                }
                            }).setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).setMessage(String.format(getString(R.string.gestion_porte_monnaie_text4), mail))
                            .create();

                    alertDialog.show();
                }
            });
            usersLinearLayout.addView(rowView);
        }
    }

    public void deleteUser(String email){
        // The list is left untouched here; DeleteUserPorteMonnaie removes the address only after
        // an HTTP 200.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        DeleteUserPorteMonnaie deleteUserPorteMonnaie = new DeleteUserPorteMonnaie();
        deleteUserPorteMonnaie.email = email;
        deleteUserPorteMonnaie.startTask();
    }

    public void addUser(String email){
        // Checks run in order: "" gets the required-address message, "abc" passes that check but
        // gets the invalid-address message, and only an address matching EMAIL_ADDRESS is sent to
        // the server. Addresses already listed are not filtered out here.
        if(email.length()==0){
            errorTextView.setText(getString(R.string.L_adresse_email_est_obligatoire));
            showErrorView();
        }
        else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            errorTextView.setText(getString(R.string.L_adresse_email_n_est_pas_valide));
            showErrorView();
        }
        else{
            activity.mainLoadingLayout.setVisibility(View.VISIBLE);

            AddUserPorteMonnaie addUserPorteMonnaie = new AddUserPorteMonnaie();
            addUserPorteMonnaie.email = email;
            addUserPorteMonnaie.startTask();
        }
    }

    /*
	 * Error View
	 */
    public void showErrorView()
    {
        // While the banner is shown, a second error only replaces errorTextView's text; it does
        // not restart the slide or the 5s timer.
        if(errorLinearLayout.getVisibility() == View.VISIBLE)
        {
            return;
        }

        errorLinearLayout.setVisibility(View.VISIBLE);

        // Given a single value, the animator starts from the current translation, so the bar
        // slides to -58dp from wherever the last close left it.
        ObjectAnimator animator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -APUtils.getValueInDP(activity, 58));
        animator.setDuration(300);
        animator.start();

        // Handler() binds to the calling thread's Looper; from the dialog click path this is the
        // UI thread, which closes the banner 5000ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeErrorView();
            }
        }, 5000);

    }

    public void closeErrorView()
    {
        // Returning when already GONE stops the timed close from sliding the banner again after an
        // earlier close has finished.
        if(errorLinearLayout.getVisibility() == View.GONE)
        {
            return;
        }

        // Targets +58dp, 116dp below the shown position at -58dp; the next showErrorView starts
        // from there.
        ObjectAnimator animator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", APUtils.getValueInDP(activity, 58));
        animator.setDuration(300);
        animator.start();
        // Adding the listener after start() still catches the end, because the animation finishes
        // on later frames.
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Setting GONE here lets a later showErrorView run again, since that method
                // returns while the bar is VISIBLE.
                errorLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    /*
     * AsyncTask
     */
    public class GetPorteMonnaie extends APAsyncTask
    {
        /**
         * Filled in doInBackground and read in onPostExecute; when it is null nothing is redrawn.
         */
        public APResultFlux resultFlux;

        protected Void doInBackground(Void... voids) {

            resultFlux = APWebServicesCommande.getWallet(activity);

            return null;
        }

        protected void onPostExecute(final Void unused) {
            // The loader belongs to the host, so it is hidden before the isAdded check to keep it
            // from staying up after this fragment has been detached.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if (!isAdded()) return;

            if(resultFlux != null)
            {
                // A 404 is treated as an empty wallet, with balance 0 and no users, not as an
                // error.
                if(resultFlux.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
                {
                    porteMonnaie = 0;
                    arrayOfEmail = new ArrayList<>();
                }
                else if(resultFlux.getData() != null)
                {


                    // Each lookup has its own try, so a missing "wallet" still lets "users" be
                    // read, and vice versa.
                    JSONObject walletObject = null;
                    try {
                        walletObject = resultFlux.getData().getJSONObject("wallet");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONArray usersJSONArray = null;
                    try {
                        usersJSONArray = resultFlux.getData().getJSONArray("users");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(walletObject != null){
                        try {
                            // When credit is missing or not numeric, porteMonnaie keeps its
                            // previous value.
                            porteMonnaie = walletObject.getDouble("credit");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if(usersJSONArray != null){
                        for (int i = 0; i < usersJSONArray.length(); i++) {
                            JSONObject userObject = null;
                            try {
                                userObject = (JSONObject) usersJSONArray.get(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Users without an email are skipped; the rest are appended in the
                            // order the server sent them.
                            if (userObject != null) {
                                try {
                                    arrayOfEmail.add(userObject.getString("email"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // Runs for a 404, for a parsed body, and for any other code that has no data, in
                // which case the current values are shown.
                loadDataScroll();
            }
        }
    }

    /**
     * Sends one address to the wallet; the caller must set email before startTask, since
     * doInBackground reads it.
     */
    public class AddUserPorteMonnaie extends APAsyncTask
    {
        public String email;

        public APResultFlux resultFlux;

        protected Void doInBackground(Void... voids) {

            resultFlux = APWebServicesCommande.addUserPorteMonnaie(activity, email);

            return null;
        }

        protected void onPostExecute(final Void unused) {

            // The list changes only on HTTP 200, so the rows match the server's answer; with any
            // other code they are redrawn unchanged.
            if(resultFlux.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                // Appended at the end, so the new row appears last after the rebuild.
                arrayOfEmail.add(email);
            }

            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            if (!isAdded()) return;

            loadDataScroll();
        }
    }

    /**
     * Removes one address from the wallet; email must be set before startTask, as in
     * AddUserPorteMonnaie.
     */
    public class DeleteUserPorteMonnaie extends APAsyncTask
    {
        public String email;

        public APResultFlux resultFlux;

        protected Void doInBackground(Void... voids) {

            resultFlux = APWebServicesCommande.deleteUserPorteMonnaie(activity, email);

            return null;
        }

        protected void onPostExecute(final Void unused) {

            if(resultFlux.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                // ArrayList.remove(Object) drops only the first equal entry, so if an address is
                // listed twice one copy stays.
                arrayOfEmail.remove(email);
            }

            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            if (!isAdded()) return;

            // Redraws from the updated list, which takes the deleted row off the screen only when
            // the server returned HTTP 200.
            loadDataScroll();
        }
    }
}
