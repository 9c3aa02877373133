/*
 * Runs the account sign-up screen, which offers two routes: an email and password form, or a
 * Facebook login. The form is checked on the device and then sent by the Inscription task. The
 * Facebook route works in steps: the token tracker fires a Graph "me" request, its JSON goes to
 * loginFacebook, a dialog asks for an email if none came back, and the ConnexionFacebook task
 * sends the login. On success, both routes save the email in APAppPreferences and choose the next
 * screen from activity.typePhoto. On failure, they put a message in errorTextView and slide the
 * error banner in with showErrorView, and closeErrorView slides it out again. initViews must run
 * before any of these steps because it assigns every view field they use, and the fragment reads
 * and writes shared state on the host APMainActivity (loading overlay, fragment history,
 * typePhoto, fragment references).
 */
package fr.bramerel.id.idpro.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.models.APResultFlux;
import fr.bramerel.id.idpro.utils.APAppPreferences;
import fr.bramerel.id.idpro.utils.APAsyncTask;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.utils.APUtils;
import fr.bramerel.id.idpro.webservices.APWebServicesCompte;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class APInscriptionFragment extends Fragment {

    /**
     * Host activity, set in onAttach and used by every method to reach the loading overlay,
     * navigation and shared fields.
     */
    private APMainActivity activity;

    private EditText emailEditText;
    private EditText passwordEditText;

    /**
     * Message shown inside errorLinearLayout; each failure path sets its text just before calling
     * showErrorView.
     */
    private TextView errorTextView;
    /**
     * Error banner, placed by initViews just below generalLayout so that it starts hidden and is
     * slid up into view by showErrorView.
     */
    private LinearLayout errorLinearLayout;

    protected AccessToken accessToken;
    /**
     * Created in initViews; when the current token changes, it starts the Graph request that feeds
     * loginFacebook.
     */
    public AccessTokenTracker accessTokenTracker;
    public CallbackManager callbackManager;

    /**
     * Facebook id kept by loginFacebook so the email prompt's OK listener, which runs after
     * loginFacebook has returned, can still pass it to ConnexionFacebook.
     */
    private String fbidSave;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is hosted by any other activity, so
        // this screen only works inside APMainActivity.
        this.activity = (APMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inscription, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews calls getView(), which is non-null only once onCreateView has returned the
        // inflated layout, so it cannot run earlier than this.
        initViews();
    }


    /**
     * Config de la vue
     */
    public void initViews() {

        final ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener(
        ) {
            @Override
            public void onClick(View v) {
                // The back arrow returns through the activity's own navigation, passing true.
                activity.back(true);
            }
        });

        TextView titreTextView = getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));

        final ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener(
        ) {
            @Override
            public void onClick(View v) {

                // The menu button opens the activity's side drawer rather than a menu of its own.
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        errorTextView = getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(APFonts.getLatoRegular(activity));

        errorLinearLayout = getView().findViewById(R.id.errorLinearLayout);

        final RelativeLayout generalLayout = getView().findViewById(R.id.generalLayout);
        // Deferred with post so it runs after layout, when generalLayout.getHeight() is measured;
        // run directly, the height would still be 0. For a 1200 px form, the banner gets a top
        // margin of 1201 px and a height of 58 dp, so it sits just past the form until it is
        // translated up.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, APUtils.getValueInDP(activity, 58));
                layoutParams.setMargins(0, generalLayout.getHeight() + 1, 0, 0);

                errorLinearLayout.setLayoutParams(layoutParams);
            }
        });


        final TextView alerteTextView = (TextView) getView().findViewById(R.id.alerteTextView);
        alerteTextView.setTypeface(APFonts.getLatoRegular(activity));

        String text = getString(R.string.En_vous_inscrivant_vous_acceptez_les_);

        SpannableString spannableString = new SpannableString(text);
        // Both spans start at the length of the shorter string and end at the length of the longer
        // one, so only the tail that the longer text adds is underlined and coloured blue; this
        // relies on the longer string beginning with the shorter one. For example, a 33-character
        // prefix inside a 60-character text styles characters 33 to 60.
        spannableString.setSpan(new UnderlineSpan(), getString(R.string.En_vous_inscrivant_vous_acceptez_les).length(), text.length(), 0);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.kBlueColor)), getString(R.string.En_vous_inscrivant_vous_acceptez_les).length(), text.length(), 0);
        alerteTextView.setText(spannableString);
        // Tapping the notice pushes the terms screen with isBack set, keeping this screen in the
        // history.
        alerteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                APCGVFragment apCGVFragment = new APCGVFragment();
                apCGVFragment.isBack = true;
                activity.pushFragment(apCGVFragment, true);
            }
        });

        // A new manager and tracker are built each time the view is set up, which is why
        // onDestroyView stops the tracker.
        callbackManager = CallbackManager.Factory.create();
        // The SDK's AccessTokenTracker starts listening as soon as it is constructed. A successful
        // logInWithReadPermissions changes the current token, which triggers the request below.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    final AccessToken currentAccessToken) {

                // The callback goes on only when the Graph response carries a user object; a null
                // object stops the flow silently, with no error banner shown.
                GraphRequest request = GraphRequest.newMeRequest(
                        currentAccessToken,
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {

                                System.out.println("LOGCLEM object" + object);
                                if (object != null) {

                                    loginFacebook(object);
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Only these fields are asked for, so reads of any other key in loginFacebook
                // throw JSONException, which is caught and printed there.
                parameters.putString("fields", "id,name,link, email");
                request.setParameters(parameters);
                request.executeAsync();
            }
        };

        final TextView loginButton = (TextView) getView().findViewById(R.id.login_button);
        loginButton.setTypeface(APFonts.getLatoRegular(activity));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts the Facebook login with these read permissions; the outcome reaches this
                // screen through accessTokenTracker, not through this listener.
                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "user_friends", "email"));
            }
        });


        final TextView ouTextView = getView().findViewById(R.id.ouTextView);
        ouTextView.setTypeface(APFonts.getLatoRegular(activity));

        final ImageView linkedinButton = (ImageView) getView().findViewById(R.id.linkedin_button);
        linkedinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });


        emailEditText = getView().findViewById(R.id.emailEditText);
        emailEditText.setTypeface(APFonts.getLatoRegular(activity));

        passwordEditText = getView().findViewById(R.id.passwordEditText);
        passwordEditText.setTypeface(APFonts.getLatoRegular(activity));

        final TextView inscriptionTextView = getView().findViewById(R.id.inscriptionTextView);
        inscriptionTextView.setTypeface(APFonts.getLatoRegular(activity));
        inscriptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The sign-up button is the only caller of sinscrireAction in this screen.
                sinscrireAction();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment as the activity's current sign-up screen and clears the
        // activity's references to the other screens listed here.
        activity.inscriptionFragment = this;

        activity.infoAchatFragment = null;
        activity.signatureFragment = null;
        activity.seConnecterFragment = null;
        activity.accueilFragment = null;
        activity.validerSignatureFragement = null;
        activity.validerPhotoFragment = null;
        activity.updateSignatureFragment = null;
        activity.updatePhotoFragment = null;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // initViews makes a new tracker for each new view, so the old one must stop listening.
        accessTokenTracker.stopTracking();
    }


    /**
     * Turns the Graph user object into a Facebook login. Each key is read in its own try block, so
     * a missing key leaves only that variable empty and the other reads still run. getString
     * throws JSONException for an absent key, so the null tests do not decide the outcome. If no
     * email came back, the user is asked for one; otherwise ConnexionFacebook starts at once.
     */
    private void loginFacebook(JSONObject jsonObject) {

        // The keyboard is hidden before any dialog or loading overlay appears over the form.
        closeKeyboardAction();

        System.out.println("LOGCLEM " + jsonObject);
        if (jsonObject != null) {

            String email = "";
            try {
                if (jsonObject.getString("email") != null) {

                    email = jsonObject.getString("email");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String fbid = "";
            try {
                if (jsonObject.getString("id") != null) {

                    fbid = jsonObject.getString("id");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            try {
                if (jsonObject.getString("lastname") != null) {


                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            String first_name = "";
            try {
                if (jsonObject.getString("first_name") != null) {

                    first_name = jsonObject.getString("first_name");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            try {
                if (jsonObject.getString("name") != null && first_name.length() == 0) {

                    String name = jsonObject.getString("name");

                    String[] names = name.split(" ");
                    if (names.length > 0) {
                        String last = names[0];
                        if (names.length > 1) {
                            String first = names[1];
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // Saved to a field here because the dialog branch uses it only when the user presses
            // OK.
            fbidSave = fbid;

            // An empty email, for instance when the user withheld the email permission, leads to a
            // prompt built from R.layout.view_mail.
            if (email == null || email.length() == 0) {

                final EditText taskEditText = (EditText) activity.getLayoutInflater().inflate(R.layout.view_mail, null);

                // Theme for the nested validation alerts, chosen by API level; it is assigned once
                // in either branch, so the listener below can capture it.
                ContextThemeWrapper themedContext;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    themedContext = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                } else {
                    themedContext = new ContextThemeWrapper(activity, android.R.style.Theme_Light_NoTitleBar);
                }


                taskEditText.setHint(getString(R.string.Adresse_email));

                // The positive button dismisses this prompt by default, so when an empty or
                // malformed address raises a second alert, the prompt is already closed and the
                // login has to be started again.
                new AlertDialog.Builder(activity)
                        .setTitle("")
                        .setMessage(getString(R.string.L_adresse_email_est_obligatoire))
                        .setView(taskEditText)
                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {


                                if (taskEditText.getText().toString().length() == 0) {

                                    AlertDialog alertDialog = new AlertDialog.Builder(themedContext).create();
                                    alertDialog.setMessage(getString(R.string.L_adresse_email_est_obligatoire));
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();
                                } else if (!Patterns.EMAIL_ADDRESS.matcher(taskEditText.getText()).matches()) {

                                    AlertDialog alertDialog = new AlertDialog.Builder(themedContext).create();
                                    alertDialog.setMessage(getString(R.string.L_adresse_email_n_est_pas_valide));
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();
                                } else {

                                    // A valid typed address shows the overlay and logs in with
                                    // that address and the saved Facebook id.
                                    activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                                    ConnexionFacebook connexionFacebook = new ConnexionFacebook();
                                    connexionFacebook.mail = taskEditText.getText().toString();
                                    connexionFacebook.idFb = fbidSave;
                                    connexionFacebook.startTask();
                                }
                            }
                        }).setNegativeButton(getString(R.string.Annuler), null).create().show();
            } else {

                // The email came from Facebook, so the login starts without asking the user.
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                ConnexionFacebook connexionFacebook = new ConnexionFacebook();
                connexionFacebook.mail = email;
                connexionFacebook.idFb = fbid;
                connexionFacebook.startTask();
            }
        }
    }


    /**
     * Runs the Facebook login call off the main thread. The web service result is stored in
     * resultFlux so that onPostExecute can hide the overlay and pass it, with the email used, to
     * connexionFinished.
     */
    public class ConnexionFacebook extends APAsyncTask {

        public String mail;
        public String idFb;

        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... arg0) {

            resultFlux = APWebServicesCompte.userLoginFB(mail, idFb, activity);
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {

            activity.mainLoadingLayout.setVisibility(View.GONE);

            connexionFinished(resultFlux, mail);
        }
    }


    /**
     * Has the same shape as ConnexionFacebook but calls userLoginLI with a LinkedIn id; its result
     * also ends in connexionFinished.
     */
    public class ConnexionLinkedin extends APAsyncTask {

        public String mail;
        public String idLi;

        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... arg0) {

            resultFlux = APWebServicesCompte.userLoginLI(mail, idLi, activity);
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {

            activity.mainLoadingLayout.setVisibility(View.GONE);

            connexionFinished(resultFlux, mail);
        }
    }


    /**
     * Inscription
     */
    public void sinscrireAction() {

        closeKeyboardAction();

        if (emailEditText.getText().toString().length() == 0) {

            errorTextView.setText(getString(R.string.L_adresse_email_est_obligatoire));
            showErrorView();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()) {

            errorTextView.setText(getString(R.string.L_adresse_email_n_est_pas_valide));
            showErrorView();
        } else if (passwordEditText.getText().toString().length() == 0) {

            errorTextView.setText(getString(R.string.Le_mot_de_passe_est_obligatoire));
            showErrorView();
        } else {

            activity.mainLoadingLayout.setVisibility(View.VISIBLE);

            Inscription inscription = new Inscription();
            inscription.email = emailEditText.getText().toString();
            inscription.password = passwordEditText.getText().toString();
            inscription.startTask();
        }
    }


    /**
     * Creates the account off the main thread, then routes or reports on the main thread. Unlike
     * connexionFinished, its success path does not call activity.refreshMenu.
     */
    public class Inscription extends APAsyncTask {

        public String email;
        public String password;

        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... arg0) {

            resultFlux = APWebServicesCompte.userCreate(email, password, activity);
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {

            activity.mainLoadingLayout.setVisibility(View.GONE);

            // Success needs a non-null result whose isError is false; the email is saved before
            // any navigation.
            if (resultFlux != null && !resultFlux.isError()) {

                APAppPreferences appPreferences = new APAppPreferences(activity);
                appPreferences.saveCompteEmail(email);

                // For a free photo, the first APJeVeuxFragment in the history wins; only if none
                // exists is the first APValiderPhotoFragment used instead. The stack is popped
                // back to that screen, and then its free send is started.
                if (activity.typePhoto == APMainActivity.kTypePhotoGratuite) {

                    APJeVeuxFragment jeVeuxFragment = null;
                    for (Fragment fragment : activity.historyFragments) {
                        if (fragment instanceof APJeVeuxFragment) {
                            jeVeuxFragment = (APJeVeuxFragment) fragment;
                            break;
                        }
                    }

                    if (jeVeuxFragment == null) {

                        APValiderPhotoFragment validerPhotoFragment = null;
                        for (Fragment fragment : activity.historyFragments) {
                            if (fragment instanceof APValiderPhotoFragment) {
                                validerPhotoFragment = (APValiderPhotoFragment) fragment;
                                break;
                            }
                        }

                        activity.popToFragment(validerPhotoFragment);
                        validerPhotoFragment.envoyerGratuit();
                    } else {

                        activity.popToFragment(jeVeuxFragment);
                        jeVeuxFragment.envoyerGratuit();
                    }


                } else if (activity.typePhoto == APMainActivity.kTypePhotoPoste) {

                    // For every other handled type, two back steps without animation leave the
                    // screens that led here, and then the next screen is pushed. Poste and
                    // ControlePoste open the post-order info screen, Controle opens the order info
                    // screen, Choix opens the history screen, and Permis opens the signature
                    // screen. Any other typePhoto value only saves the email.
                    activity.back(false);
                    activity.back(false);

                    APCommandeInfosPosteFragment apCommandeInfosPosteFragment = new APCommandeInfosPosteFragment();
                    activity.pushFragment(apCommandeInfosPosteFragment, true);
                } else if (activity.typePhoto == APMainActivity.kTypeControle) {

                    activity.back(false);
                    activity.back(false);

                    APCommandeInfosFragment commandeInfosFragment = new APCommandeInfosFragment();
                    activity.pushFragment(commandeInfosFragment, true);
                } else if (activity.typePhoto == APMainActivity.kTypePhotoControlePoste) {

                    activity.back(false);
                    activity.back(false);

                    APCommandeInfosPosteFragment apCommandeInfosPosteFragment = new APCommandeInfosPosteFragment();
                    activity.pushFragment(apCommandeInfosPosteFragment, true);
                } else if (activity.typePhoto == APMainActivity.kTypePhotoChoix) {

                    activity.back(false);
                    activity.back(false);

                    APHistoriqueFragment historiqueFragment = new APHistoriqueFragment();
                    activity.pushFragment(historiqueFragment, true);
                } else if (activity.typePhoto == APMainActivity.kTypePermis) {

                    activity.back(false);
                    activity.back(false);

                    APSignatureFragment apSignatureFragment = new APSignatureFragment();
                    activity.pushFragment(apSignatureFragment, true);
                }
            } else {
                // The user may have left the screen while the request was running.
                if (!isAdded()) return;
                // A positive server code is turned into a string resource name, so code 3 looks up
                // "error_3"; a null result or a code of zero or less shows the generic message.
                if (resultFlux != null && resultFlux.getCode() > 0) {

                    errorTextView.setText(APUtils.getStringResourceByName("error_" + resultFlux.getCode(), activity));
                    showErrorView();
                } else {

                    errorTextView.setText(getString(R.string.error_message));
                    showErrorView();
                }
            }
        }
    }


    /**
     * Hides the keyboard for the windows of both form fields; both fields must already be assigned
     * by initViews.
     */
    private void closeKeyboardAction() {

        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
    }


    /**
     * Affiche view erreur
     */
    public void showErrorView() {

        if (errorLinearLayout.getVisibility() == View.VISIBLE) {

            return;
        }

        errorLinearLayout.setVisibility(View.VISIBLE);

        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -APUtils.getValueInDP(activity, 58));
        animation.setDuration(300L);
        animation.start();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                closeErrorView();
            }
        }, 5000);
    }


    /**
     * Ferme view erreur
     */
    public void closeErrorView() {

        if (errorLinearLayout.getVisibility() == View.GONE) {

            return;
        }

        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", APUtils.getValueInDP(activity, 58));
        animation.setDuration(300L);
        animation.start();
        animation.addListener(new ObjectAnimator.AnimatorListener() {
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
     * Handles the result of both social logins. On success it saves the email, refreshes the
     * activity's menu and picks the next screen from typePhoto, using the same table as
     * Inscription. On failure it shows a coded or generic message in the error banner.
     */
    public void connexionFinished(APResultFlux resultFlux, String mail) {

        if (resultFlux != null && !resultFlux.isError()) {

            APAppPreferences appPreferences = new APAppPreferences(activity);
            appPreferences.saveCompteEmail(mail);

            activity.refreshMenu();

            if (activity.typePhoto == APMainActivity.kTypePhotoGratuite) {

                APJeVeuxFragment jeVeuxFragment = null;
                for (Fragment fragment : activity.historyFragments) {
                    if (fragment instanceof APJeVeuxFragment) {
                        jeVeuxFragment = (APJeVeuxFragment) fragment;
                        break;
                    }
                }

                if (jeVeuxFragment == null) {

                    APValiderPhotoFragment validerPhotoFragment = null;
                    for (Fragment fragment : activity.historyFragments) {
                        if (fragment instanceof APValiderPhotoFragment) {
                            validerPhotoFragment = (APValiderPhotoFragment) fragment;
                            break;
                        }
                    }

                    activity.popToFragment(validerPhotoFragment);
                    validerPhotoFragment.envoyerGratuit();
                } else {

                    activity.popToFragment(jeVeuxFragment);
                    jeVeuxFragment.envoyerGratuit();
                }


            } else if (activity.typePhoto == APMainActivity.kTypePhotoPoste) {

                activity.back(false);
                activity.back(false);

                APCommandeInfosPosteFragment apCommandeInfosPosteFragment = new APCommandeInfosPosteFragment();
                activity.pushFragment(apCommandeInfosPosteFragment, true);
            } else if (activity.typePhoto == APMainActivity.kTypeControle) {

                activity.back(false);
                activity.back(false);

                APCommandeInfosFragment commandeInfosFragment = new APCommandeInfosFragment();
                activity.pushFragment(commandeInfosFragment, true);
            } else if (activity.typePhoto == APMainActivity.kTypePhotoControlePoste) {

                activity.back(false);
                activity.back(false);

                APCommandeInfosPosteFragment apCommandeInfosPosteFragment = new APCommandeInfosPosteFragment();
                activity.pushFragment(apCommandeInfosPosteFragment, true);
            } else if (activity.typePhoto == APMainActivity.kTypePhotoChoix) {

                activity.back(false);
                activity.back(false);

                APHistoriqueFragment historiqueFragment = new APHistoriqueFragment();
                activity.pushFragment(historiqueFragment, true);
            } else if (activity.typePhoto == APMainActivity.kTypePermis) {

                activity.back(false);
                activity.back(false);

                APSignatureFragment apSignatureFragment = new APSignatureFragment();
                activity.pushFragment(apSignatureFragment, true);
            }
        } else {
            // The message lookup matches Inscription's: the code becomes an "error_" resource
            // name, and a missing or non-positive code falls back to the generic message.
            if (resultFlux != null && resultFlux.getCode() > 0) {

                errorTextView.setText(APUtils.getStringResourceByName("error_" + resultFlux.getCode(), activity));
                showErrorView();
            } else {

                errorTextView.setText(getString(R.string.error_message));
                showErrorView();
            }
        }
    }
}
