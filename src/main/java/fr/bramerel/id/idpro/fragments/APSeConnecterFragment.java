/*
 * Signs a user into their account from an email form. The login button runs a chain of checks on
 * the email, the optional confirmation email and the password, then starts a background task that
 * calls the account web service and passes its result to connexionFinished. connexionFinished
 * picks one of three outcomes. A password-reset response opens a dialog for a new password and
 * sends it through ResetPassword, which comes back to the same method; a result without error
 * saves the email and opens the home screen; anything else fills the sliding error banner. The
 * host activity's loading overlay is shown before each task starts and hidden in each task's
 * onPostExecute, and the single error banner is shared by every path.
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
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.models.APResultFlux;
import fr.bramerel.id.idpro.utils.APAppPreferences;
import fr.bramerel.id.idpro.utils.APAsyncTask;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.utils.APUtils;
import fr.bramerel.id.idpro.webservices.APWebServicesCompte;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connexion à son compte idpro
 */
public class APSeConnecterFragment extends Fragment {

    /**
     * Host activity, set in onAttach. The methods below use its shared fragment fields, its
     * loading overlay and its navigation methods.
     */
    private APMainActivity activity;

    private EditText emailEditText;
    private EditText confirmEmailEditText;
    /**
     * Also read by connexionFinished as the temporary password sent with a reset request, so it
     * must still hold the password typed for that login attempt.
     */
    private EditText passwordEditText;

    /**
     * Text and container of the error banner. Every validation failure and every failed request
     * writes its message here before calling showErrorView.
     */
    private TextView errorTextView;
    private LinearLayout errorLinearLayout;

    /**
     * Facebook id kept by loginFacebook so the email dialog's OK button, which runs after that
     * method has returned, can still send it.
     */
    private String fbidSave;
    public CallbackManager callbackManager;
    public AccessTokenTracker accessTokenTracker;
    protected AccessToken accessToken;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other kind of
        // activity.
        activity = (APMainActivity) context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_se_connecter,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews finds its views through getView(), which returns a view only after
        // onCreateView, so it is called from here.
        initViews();
    }

    /**
     * Fonction appelée pour initialiser les vues
     */
    public void initViews() {
        // Set here and again in onResume, so the activity holds this fragment both when the view
        // is first built and whenever the screen comes back to the foreground.
        activity.seConnecterFragment = this;

        //Titre
        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));

        TextView connexionTextView = (TextView) getView().findViewById(R.id.connexionTextView);
        connexionTextView.setTypeface(APFonts.getLatoRegular(activity));

        //EditText
        emailEditText = (EditText) getView().findViewById(R.id.emailEditText);
        emailEditText.setTypeface(APFonts.getLatoRegular(activity));


        confirmEmailEditText = (EditText) getView().findViewById(R.id.confirmEmailEditText);
        confirmEmailEditText.setTypeface(APFonts.getLatoRegular(activity));

        passwordEditText = (EditText) getView().findViewById(R.id.passwordEditText);
        passwordEditText.setTypeface(APFonts.getLatoRegular(activity));

        //Mot de passe oublié
        TextView motDePasseOublieTextView = (TextView) getView().findViewById(R.id.motDePasseOublieTextView);
        motDePasseOublieTextView.setTypeface(APFonts.getLatoRegular(activity));
        motDePasseOublieTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                APMotDePasseOublieFragment motDePasseOublieFragment = new APMotDePasseOublieFragment();
                activity.pushFragment(motDePasseOublieFragment, true);
            }
        });

        //Bouton connexion
        TextView connexionButtonTextView = (TextView) getView().findViewById(R.id.connexionButtonTextView);
        connexionButtonTextView.setTypeface(APFonts.getLatoRegular(activity));
        connexionButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connexionAction();
            }
        });

        // Facebook
        callbackManager = CallbackManager.Factory.create();

        TextView inscrisCompteTextView = (TextView) getView().findViewById(R.id.inscrisCompteTextView);
        inscrisCompteTextView.setTypeface(APFonts.getLatoRegular(activity));
        inscrisCompteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                APInscriptionFragment inscriptionFragment = new APInscriptionFragment();
                activity.pushFragment(inscriptionFragment, true);
            }
        });

        // Second registration link with the same action as the first; each click builds a new
        // APInscriptionFragment.
        TextView inscrisCompte2TextView = (TextView) getView().findViewById(R.id.inscrisCompte2TextView);
        inscrisCompte2TextView.setTypeface(APFonts.getLatoRegular(activity));
        inscrisCompte2TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                APInscriptionFragment inscriptionFragment = new APInscriptionFragment();
                activity.pushFragment(inscriptionFragment, true);
            }
        });


        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(APFonts.getLatoRegular(activity));
        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);

        final RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // Posting runs the code after layout, so getHeight() gives the measured height rather than
        // 0. The banner gets a height of getValueInDP(activity, 58) and a top margin equal to that
        // height plus 1 pixel, which places it just below generalLayout's bottom edge.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams errorLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, APUtils.getValueInDP(activity, 58));
                errorLayoutParams.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
                errorLinearLayout.setLayoutParams(errorLayoutParams);
            }
        });
    }


    /**
     * Fonction pour fermer le clavier
     */
    private void closeKeyboardAction() {
        // hideSoftInputFromWindow is called with each field's window token, so the keyboard closes
        // whichever of the three fields had focus.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);

        imm.hideSoftInputFromWindow(confirmEmailEditText.getWindowToken(), 0);

        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);


    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the activity's references to the other screens, so this login fragment is the
        // only one still set while it is in the foreground.
        activity.seConnecterFragment = this;
        activity.infoAchatFragment = null;
        activity.signatureFragment = null;
        activity.inscriptionFragment = null;
        activity.accueilFragment = null;
        activity.validerSignatureFragement = null;
        activity.validerPhotoFragment = null;
        activity.updateSignatureFragment = null;
        activity.updatePhotoFragment = null;
    }

    /**
     * Fonction pour faire apparaitre la vue d'erreur
     */
    public void showErrorView() {
        // Returning when the banner is already visible stops a second error from replaying the
        // slide and adding another 5-second close timer. The new text set by the caller still
        // shows.
        if (errorLinearLayout.getVisibility() == View.VISIBLE)
            return;
        errorLinearLayout.setVisibility(View.VISIBLE);

        // With a single target value the animator starts from the current translation. After a
        // close that value is +58, so the banner moves from +58 to -58 over 300 ms.
        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -APUtils.getValueInDP(activity, 58));
        animation.setDuration(300);
        animation.start();

        // The Handler is tied to the looper of the calling thread, here the UI thread, and closes
        // the banner 5000 ms after it appears.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        closeErrorView();
                    }
                },
                5000);
    }

    /**
     * Fonction pour faire disparaitre la vue d'erreur
     */
    public void closeErrorView() {
        // A banner that is already gone is left alone, so the delayed close does nothing if the
        // banner was already closed.
        if (errorLinearLayout.getVisibility() == View.GONE)
            return;
        // Moves the banner from its current translation, -58 after a show, down to +58 over 300
        // ms.
        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", APUtils.getValueInDP(activity, 58));
        animation.setDuration(300);
        animation.start();
        // The listener is added after start(), but it still receives the end callback, because the
        // animation runs over later frames. The banner is set to GONE only at that end, so it
        // stays visible while it slides out.
        animation.addListener(new Animator.AnimatorListener() {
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
     * Fonction appellée lorsque l'utilisateur clique sur le bouton connexion
     */
    private void connexionAction() {
        // Closed before any check, so the keyboard goes down whether a check fails or the request
        // starts.
        closeKeyboardAction();

        if (emailEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.L_adresse_email_est_obligatoire));
            showErrorView();
            return;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()) {
            errorTextView.setText(getString(R.string.L_adresse_email_n_est_pas_valide));
            showErrorView();
            return;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(confirmEmailEditText.getText()).matches() && confirmEmailEditText.getText().length() > 0) {
            errorTextView.setText(getString(R.string.L_adresse_email_de_confirmation_n_est_pas_valide));
            showErrorView();
            return;
        } else if (!confirmEmailEditText.getText().toString().equals(emailEditText.getText().toString()) && confirmEmailEditText.getText().length() > 0) {
            errorTextView.setText(getString(R.string.Les_deux_adresses_emails_sont_differentes));
            showErrorView();
            return;
        } else if (passwordEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.Le_mot_de_passe_est_obligatoire));
            showErrorView();
            return;
        } else {
            // The overlay shown here is hidden in Connexion.onPostExecute.
            activity.mainLoadingLayout.setVisibility(View.VISIBLE);
            Connexion connexion = new Connexion();
            // An empty confirmation sets authenticate, which sends the request through
            // userAuthenticate. A filled one leaves it false, and the request goes through
            // userLogin.
            if (confirmEmailEditText.getText().length() == 0) {
                connexion.authenticate = true;
            }
            connexion.mail = emailEditText.getText().toString();
            connexion.password = passwordEditText.getText().toString();
            connexion.startTask();
        }

    }


    /**
     * Fonction pour se connecter avec un compte Facebook
     */
    private void loginFacebook(JSONObject object) {

        closeKeyboardAction();
        System.out.println("LOGDEV " + object);

        String email = "";
        String idString = "";
        String lastNameString = "";
        String firstNameString = "";
        String completeNameString = "";

        // A null profile does nothing: no dialog opens and no request starts.
        if (object != null) {
            // getString throws JSONException when a key is missing, so each field is read in its
            // own try. A missing key leaves that variable as "" and the other fields are still
            // read.
            try {
                if (object.getString("email") != null)
                    email = object.getString("email");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (object.getString("id") != null)
                    idString = object.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (object.getString("lastname") != null)
                    lastNameString = object.getString("lastname");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (object.getString("first_name") != null)
                    firstNameString = object.getString("first_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // "name" is used only when first_name gave nothing. It is split on single spaces:
                // the first token becomes the first name, the second the last name, and the rest
                // is dropped. Example: "Jean Paul Martin" gives "Jean" and "Paul".
                if (object.getString("name") != null && firstNameString.length() == 0) {
                    completeNameString = object.getString("name");

                    String[] names = completeNameString.split(" ");
                    if (names.length > 0) {
                        firstNameString = names[0];
                        if (names.length > 1)
                            lastNameString = names[1];
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Kept in a field because the dialog below reads it in a click callback, after this
            // method has returned.
            fbidSave = idString;

            if (email == null || email.length() == 0) {
                final EditText editText = (EditText) activity.getLayoutInflater().inflate(R.layout.view_mail, null);

                // themedContext is used only for the nested error alerts; the input dialog itself
                // is built on the activity. API 11 and later get the Holo light dialog theme.
                final Context themedContext;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    themedContext = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                else
                    themedContext = new ContextThemeWrapper(activity, android.R.style.Theme_Light_NoTitleBar);
                editText.setHint(getString(R.string.Adresse_email));

                new AlertDialog.Builder(activity)
                        .setTitle("")

                        .setMessage(getString(R.string.L_adresse_email_est_obligatoire))
                        .setView(editText)
                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Pressing a Builder button dismisses the input dialog, so after
                                // either of these error alerts no request is sent and the input
                                // dialog stays closed.
                                if (editText.getText().toString().length() == 0) {
                                    AlertDialog alertDialog = new AlertDialog.Builder(themedContext).create();
                                    alertDialog.setMessage(getString(R.string.L_adresse_email_est_obligatoire));
                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();

                                    return;
                                } else if (!Patterns.EMAIL_ADDRESS.matcher(editText.getText()).matches()) {
                                    AlertDialog alertDialog = new AlertDialog.Builder(themedContext).create();
                                    alertDialog.setMessage(getString(R.string.L_adresse_email_n_est_pas_valide));
                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();
                                    return;
                                } else {
                                    // A valid typed email starts the Facebook login with that
                                    // address and the id saved in fbidSave.
                                    activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                                    ConnexionFacebook connexionFacebook = new ConnexionFacebook();
                                    connexionFacebook.mail = editText.getText().toString();
                                    connexionFacebook.idFb = fbidSave;
                                    connexionFacebook.startTask();
                                }


                            }
                        })

                        .setNegativeButton(getString(R.string.Annuler), null)
                        .create()
                        .show();
            } else {
                // The profile already had an email, so the request starts at once with the id read
                // above.
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                ConnexionFacebook connexionFacebook = new ConnexionFacebook();
                connexionFacebook.mail = email;
                connexionFacebook.idFb = idString;
                connexionFacebook.startTask();
            }

        }

    }

    /**
     * Single handler for the results of every login and reset task. emailConnexion is the address
     * stored as the account email on success. The branches are tested in order: reset request,
     * then success, then error.
     */
    public void connexionFinished(APResultFlux resultFlux, String emailConnexion) {

        // HTTP 200 with type "password-reset" asks the user for a new password instead of
        // completing the login.
        if (resultFlux.getResponseCode() == HttpURLConnection.HTTP_OK && resultFlux.getType() != null && resultFlux.getType().equals("password-reset")) {
            // The user may have left the screen while the request was running.
            if (!isAdded()) return;
            // This local field hides the passwordEditText field of the same name. The login form's
            // field is reached below through APSeConnecterFragment.this.
            final EditText passwordEditText = new EditText(activity);
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String passwordString = passwordEditText.getText().toString();

                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);

                            // An empty new password only shows the banner. The dialog has already
                            // closed, so the user must log in again to get it back.
                            if (passwordString.length() == 0) {
                                errorTextView.setText(getString(R.string.Le_mot_de_passe_est_obligatoire));
                                showErrorView();

                            } else {
                                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                                ResetPassword resetPassword = new ResetPassword();
                                resetPassword.password = passwordString;
                                // The reset sends the password typed in the login form as
                                // tmppassword and the form's email as mail, both read when OK is
                                // pressed.
                                resetPassword.tmppassword = APSeConnecterFragment.this.passwordEditText.getText().toString();
                                resetPassword.mail = emailEditText.getText().toString();
                                resetPassword.startTask();
                            }

                        }
                    })

                    .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })

                    .setMessage(getString(R.string.Entrez_votre_nouveau_mot_de_passe))

                    .create();
            // The view is set on the built dialog before show(), so it appears under the message.
            dialog.setView(passwordEditText);
            dialog.show();

        } else if (resultFlux != null && !resultFlux.isError()) {
            // On success the email is saved, the menu is refreshed, an Adjust event is recorded
            // for the login and the home screen replaces this one.
            APAppPreferences preferences = new APAppPreferences(activity);
            preferences.saveCompteEmail(emailConnexion);
            activity.refreshMenu();
            AdjustEvent adjustEvent = new AdjustEvent("7ponf7");
            Adjust.trackEvent(adjustEvent);
            APAccueilFragment accueilFragment = new APAccueilFragment();
            activity.setFragment(accueilFragment, false);
        } else {
            // getString needs an attached fragment and throws IllegalStateException otherwise, so
            // a result that arrives after the user has left is dropped.
            if (!isAdded()) return;
            if (resultFlux != null && resultFlux.getCode() > 0) {
                // A positive code selects a string resource by name: code 12 looks up "error_12".
                // A code of zero or less, or no result at all, falls back to the generic message.
                errorTextView.setText(APUtils.getStringResourceByName("error_" + resultFlux.getCode(), activity));
                showErrorView();
            } else {
                errorTextView.setText(getString(R.string.error_message));
                showErrorView();
            }
        }
    }


    /**
     * Class asynchrone pour les demandes de reset mot de passe
     */
    public class ResetPassword extends APAsyncTask {
        /**
         * Filled by connexionFinished from the reset dialog and the login form before startTask.
         */
        public String mail;
        public String password;
        public String tmppassword;

        /**
         * Set by doInBackground and passed to connexionFinished by onPostExecute, with mail as the
         * email to save.
         */
        public APResultFlux resultFlux;


        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = APWebServicesCompte.resetPassword(mail, password, tmppassword, activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The overlay is hidden before the result is handled, so a dialog or banner opened by
            // connexionFinished is not covered.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            connexionFinished(resultFlux, mail);
        }
    }

    /**
     * Class asynchrone pour les demandes de connexions
     */
    public class Connexion extends APAsyncTask {
        /**
         * Set by connexionAction. authenticate stays false unless the confirmation field was
         * empty.
         */
        public String mail;
        public String password;
        public boolean authenticate;

        public APResultFlux resultFlux;


        @Override
        protected Void doInBackground(Void... params) {
            // authenticate picks the web-service call; both calls receive the same mail and
            // password.
            if (authenticate)
                resultFlux = APWebServicesCompte.userAuthenticate(mail, password, activity);
            else
                resultFlux = APWebServicesCompte.userLogin(mail, password, activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // mail is passed on as emailConnexion, the address saved on success.
            connexionFinished(resultFlux, mail);
        }
    }

    /**
     * Class asynchrone pour les demandes de connexions facebook
     */
    public class ConnexionFacebook extends APAsyncTask {
        /**
         * mail is either the profile email or the one typed in the dialog, and idFb is the profile
         * id.
         */
        public String mail;
        public String idFb;

        public APResultFlux resultFlux;


        @Override
        protected Void doInBackground(Void... params) {
            // Logs in with the email and Facebook id instead of a password.
            resultFlux = APWebServicesCompte.userLoginFB(mail, idFb, activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            connexionFinished(resultFlux, mail);
        }
    }

    /**
     * Class asynchrone pour les demandes de connexions linkedIn
     */
    public class ConnexionLinkedin extends APAsyncTask {
        /**
         * Same flow as ConnexionFacebook, with a LinkedIn id sent through userLoginLI.
         */
        public String mail;
        public String idLi;

        public APResultFlux resultFlux;


        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = APWebServicesCompte.userLoginLI(mail, idLi, activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Hides the overlay and passes the result to the shared handler, like the other tasks.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            connexionFinished(resultFlux, mail);
        }
    }
}
