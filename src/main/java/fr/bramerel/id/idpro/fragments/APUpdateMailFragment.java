/*
 * Lets the signed-in user change the account email. The field is prefilled with the address stored
 * in APAppPreferences, and the entry is checked locally before it is sent to the account web
 * service on a background task. On success the new address is written back to preferences and a
 * confirmation dialog opens. Otherwise an error bar slides up from below the main layout and hides
 * itself five seconds later. Every step goes through the APMainActivity captured in onAttach.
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
import fr.bramerel.id.idpro.utils.APAppPreferences;
import fr.bramerel.id.idpro.utils.APAsyncTask;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.utils.APUtils;
import fr.bramerel.id.idpro.webservices.APWebServicesCompte;

import java.net.HttpURLConnection;

public class APUpdateMailFragment extends Fragment {

	/**
	 * Set in onAttach by casting the host, so attaching this fragment to any other activity type
	 * throws ClassCastException there.
	 */
	private APMainActivity activity;

	private EditText emailEditText;

	private TextView errorTextView;

	private LinearLayout errorLinearLayout;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		this.activity = (APMainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fragment_update_mail, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	/**
	 * Called from onActivityCreated, after the view exists, because every lookup goes through
	 * getView().
	 */
	public void initViews() {

		APAppPreferences appPreferences = new APAppPreferences(activity);

		TextView textView = (TextView) getView().findViewById(
				R.id.titreTextView);
		textView.setTypeface(APFonts.getLatoRegular(activity));

		// Open Menu Event
		ImageView imageView = (ImageView) getView().findViewById(
				R.id.btnMenuImageView);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				activity.drawerLayout.openDrawer(activity.menuLayout);
			}
		});

		// Indication
		textView = (TextView) getView().findViewById(R.id.messageTextView);
		textView.setTypeface(APFonts.getLatoRegular(activity));

		// Email
		emailEditText = (EditText) getView().findViewById(R.id.emailEditText);
		emailEditText.setTypeface(APFonts.getLatoRegular(activity));
		// Prefills from the same preference that UpdateMail writes after a successful change, so
		// the field shows the last confirmed address.
		emailEditText.setText(appPreferences.compteEmail());

		// Submit
		textView = (TextView) getView().findViewById(R.id.connexionMdpTextView);
		textView.setTypeface(APFonts.getLatoRegular(activity));
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				validerAction();
			}
		});

		errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
		errorTextView.setTypeface(APFonts.getLatoRegular(activity));

		errorLinearLayout = (LinearLayout) getView().findViewById(
				R.id.errorLinearLayout);
		final RelativeLayout generalLayout = (RelativeLayout) getView()
				.findViewById(R.id.generalLayout);
		// post() waits until layout is done so getHeight() is real. The error bar is then placed
		// just under generalLayout (top margin = height + 1) with the height from
		// APUtils.getValueInDP(activity, 58), which keeps it out of view until showErrorView lifts
		// it by that same amount.
		generalLayout.post(new Runnable() {
			public void run() {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						APUtils.getValueInDP(activity, 58));
				layoutParams.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
				errorLinearLayout.setLayoutParams(layoutParams);
			}
		});

	}

	private void closeKeyboardAction() {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
	}

	/**
	 * Checks run in order: empty text first, then Patterns.EMAIL_ADDRESS. Each failure sets its
	 * own message and returns before any network call; for example "abc" is not empty but has no
	 * @, so it gets the not-valid message.
	 */
	private void validerAction() {
		closeKeyboardAction();
		if (emailEditText.getText().toString().length() == 0) {
			errorTextView
					.setText(getString(R.string.L_adresse_email_est_obligatoire));
			showErrorView();
			return;
		}
		if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText())
				.matches()) {
			errorTextView
					.setText(getString(R.string.L_adresse_email_n_est_pas_valide));
			showErrorView();
			return;
		}
		// The overlay is hidden again at the start of UpdateMail.onPostExecute, whatever the
		// outcome.
		activity.mainLoadingLayout.setVisibility(View.VISIBLE);
		UpdateMail tache = new UpdateMail();
		// The address is copied into the task on the UI thread, so the background request never
		// reads the EditText.
		tache.mail = emailEditText.getText().toString();
		tache.startTask();
	}

	/**
	 * Returns early while the bar is visible, including during the 300 ms close animation, so
	 * repeated errors start no extra animation or timer. With one value the animator starts from
	 * the current translation: the first show goes from 0 to minus the 58 value, and a close is
	 * scheduled 5000 ms later.
	 */
	public void showErrorView() {
		if (errorLinearLayout.getVisibility() == View.VISIBLE) {
			return;
		}
		errorLinearLayout.setVisibility(View.VISIBLE);
		ObjectAnimator animator = ObjectAnimator.ofFloat(errorLinearLayout,
				"translationY",
				-APUtils.getValueInDP(activity, 58));
		animator.setDuration(300);
		animator.start();
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				closeErrorView();
			}
		}, 5000);
		
	}

	/**
	 * Moves from the current offset to plus the 58 value, so after a show the bar travels twice
	 * its height. It becomes GONE only when the animation ends.
	 */
	public void closeErrorView() {
		if (errorLinearLayout.getVisibility() == View.GONE) {
			return;
		}
		ObjectAnimator animator = ObjectAnimator.ofFloat(errorLinearLayout,
				"translationY", APUtils.getValueInDP(activity, 58));
		animator.setDuration(300);
		animator.start();
		animator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {

			}

			@Override
			public void onAnimationRepeat(Animator arg0) {

			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				errorLinearLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {

			}
		});

	}

	// Tasks
	public class UpdateMail extends APAsyncTask {

		/**
		 * Set by validerAction before startTask; read by the background request and again when
		 * saving to preferences.
		 */
		public String mail;

		public APResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) {
			resultFlux = APWebServicesCompte.updateMail(mail, activity);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			activity.mainLoadingLayout.setVisibility(View.GONE);
			// Only HTTP 200 counts as success. A null result or any other code falls to the
			// already-used message.
			if (resultFlux != null && resultFlux.getResponseCode() == HttpURLConnection.HTTP_OK) {
				APAppPreferences appPreferences = new APAppPreferences(activity);
				// Saved before the isAdded check, so preferences are updated even if the user left
				// the screen during the request.
				appPreferences.saveCompteEmail(mail);
				// Stops before getString and the dialog, which both need an attached fragment.
				if (!isAdded()) return;
				
				new AlertDialog.Builder(activity)
						.setMessage(getString(R.string.Votre_email_est_bien_pris_en_compte_merci))
						.setPositiveButton(R.string.OK,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
			} else {
				if (!isAdded()) return;
				errorTextView.setText(getString(R.string.mail_already_used));
				showErrorView();
			}
		}
	}

}
