/*
 * Lets a user request a password reset by email. passwordAction checks the address locally and,
 * when it passes, starts MotDePasseOublie, which calls APWebServicesCompte.forgottenPassword in
 * doInBackground and reports the result in onPostExecute. Local and server errors share one
 * banner: showErrorView slides it in and schedules closeErrorView after five seconds, and the
 * banner's visibility is the only state the two methods check to avoid running an animation twice.
 * A successful reply shows a dialog instead, which returns to the previous screen.
 */
package fr.bramerel.id.idpro.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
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

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.models.APResultFlux;
import fr.bramerel.id.idpro.utils.APAsyncTask;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.utils.APUtils;
import fr.bramerel.id.idpro.webservices.APWebServicesCompte;

import java.net.HttpURLConnection;

public class APMotDePasseOublieFragment extends Fragment{

    private APMainActivity activity;
    private EditText emailEditText;
    private TextView errorTextView;
    /**
     * Banner that slides in to show errorTextView; its visibility tells showErrorView and
     * closeErrorView whether it is shown or hidden.
     */
    private LinearLayout errorLinearLayout;

    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host must be an APMainActivity; any other activity makes this cast throw.
        this.activity = (APMainActivity)activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mot_de_passe_oublie, container, false);
        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
    }


    public void initViews() {
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView titreTextView = (TextView)getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));

        ImageView menuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        menuImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });


        TextView messageTextView = (TextView)getView().findViewById(R.id.messageTextView);
        messageTextView.setTypeface(APFonts.getLatoRegular(activity));

        this.emailEditText = (EditText)getView().findViewById(R.id.emailEditText);
        this.emailEditText.setTypeface(APFonts.getLatoRegular(activity));

        TextView connexionMdpTextView = (TextView)getView().findViewById(R.id.connexionMdpTextView);
        connexionMdpTextView.setTypeface(APFonts.getLatoRegular(activity));
        connexionMdpTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                passwordAction();
            }
        });

        this.errorTextView = (TextView)getView().findViewById(R.id.errorTextView);
        this.errorTextView.setTypeface(APFonts.getLatoRegular(activity));
        this.errorLinearLayout = (LinearLayout)getView().findViewById(R.id.errorLinearLayout);

        final RelativeLayout generalLayout = (RelativeLayout)getView().findViewById(R.id.generalLayout);
        // Posted so it runs after layout, when generalLayout has a real height. The banner, 58
        // high through APUtils.getValueInDP, is placed one pixel below generalLayout's bottom edge
        // until showErrorView slides it up by that same 58.
        generalLayout.post(new Runnable() {
            public void run() {
                RelativeLayout.LayoutParams paramsTop = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, APUtils.getValueInDP(activity, 58));
                paramsTop.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
                errorLinearLayout.setLayoutParams(paramsTop);
            }
        });
    }



    private void closeKeyboardAction() {
        InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(this.emailEditText.getWindowToken(), 0);
    }

    private void passwordAction() {
        // The keyboard is closed first on every path, whether the address is valid or not.
        this.closeKeyboardAction();
        if (emailEditText.getText().toString().length() == 0) {
            this.errorTextView.setText(this.getString(R.string.L_adresse_email_est_obligatoire));
            this.showErrorView();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()) {
            this.errorTextView.setText(getString(R.string.L_adresse_email_n_est_pas_valide));
            this.showErrorView();
        } else {
            // The overlay is shown before the task starts; MotDePasseOublie.onPostExecute hides it
            // on every outcome.
            activity.mainLoadingLayout.setVisibility(View.VISIBLE);
            MotDePasseOublie motDePasseOublie = new MotDePasseOublie();
            motDePasseOublie.mail = emailEditText.getText().toString();
            motDePasseOublie.startTask();
        }
    }

    /********** Errors *********/
    public void showErrorView() {
        // Returns early while the banner is visible, so a second error only swaps the text; it
        // neither restarts the slide nor adds another timer.
        if(this.errorLinearLayout.getVisibility() == View.VISIBLE) return;
        this.errorLinearLayout.setVisibility(View.VISIBLE);
        // With a single value, the animator starts from the current translation and ends at minus
        // 58, so the banner slides up by its own height.
        ObjectAnimator showError = ObjectAnimator.ofFloat(this.errorLinearLayout, "translationY", -APUtils.getValueInDP(activity, 58));
        showError.setDuration(300);
        showError.start();

        // The Handler is created on the main thread, so closeErrorView runs there 5000 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                closeErrorView();
            }
        }, 5000);
    }

    public void closeErrorView() {
        // GONE is set only when the hide animation ends, so during the slide-out the banner still
        // counts as visible.
        if(this.errorLinearLayout.getVisibility() == View.GONE) return;
        // Ends at plus 58, so from the shown position at minus 58 the banner moves down 116 before
        // it is hidden.
        ObjectAnimator hideError = ObjectAnimator.ofFloat(this.errorLinearLayout, "translationY", APUtils.getValueInDP(activity, 58));
        hideError.setDuration(300);
        hideError.start();
        hideError.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator arg0) {
            }
            @Override
            public void onAnimationEnd(Animator arg0) {
                errorLinearLayout.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animator arg0) {
            }
            @Override
            public void onAnimationStart(Animator arg0) {
            }
        });
    }



    /**
     * mail must be set before startTask; doInBackground stores the reply in resultFlux for
     * onPostExecute to read.
     */
    public class MotDePasseOublie extends APAsyncTask {

        public String mail;
        public APResultFlux resultFlux;

        protected Void doInBackground(Void... params) {
            this.resultFlux = APWebServicesCompte.forgottenPassword(mail, activity);
            return null;
        }

        protected void onPostExecute(Void param) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // The user may have gone back while the request was running.
            if (!isAdded()) return;
            // A 404 gives the error_5 message, looked up by resource name; a 200 gives a dialog
            // whose OK goes back; a null reply or any other code gives the generic error banner.
            if (this.resultFlux != null && this.resultFlux.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                System.out.println("LOGCLEM 404 1");
                errorTextView.setText(APUtils.getStringResourceByName("error_5", activity));
                showErrorView();
            } else if (this.resultFlux != null && this.resultFlux.getResponseCode() == HttpURLConnection.HTTP_OK) {
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.forgot_password_message_ok))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                activity.back(true);
                            }
                        })
                        .show();
            } else {
                errorTextView.setText(getString(R.string.error_message));
                showErrorView();
            }
        }
    }
}
