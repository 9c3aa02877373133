/*
 * Replaces the signature of an order. On entry it launches APSignatureActivity through the host
 * activity. validateBitmap saves a bitmap it receives as currentSignature.jpg and then sends the
 * order with APWebServicesCommande on a background task, while cancel steps back without sending.
 * The result is a confirmation dialog leading to the history screen, or an error bar that slides
 * in and hides after five seconds. The APMainActivity captured in onAttach supplies the loading
 * overlay, drawer and navigation used by each step.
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

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.activities.APSignatureActivity;
import fr.bramerel.id.idpro.models.APCommande;
import fr.bramerel.id.idpro.models.APResultFlux;
import fr.bramerel.id.idpro.utils.APAsyncTask;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.utils.APUtils;
import fr.bramerel.id.idpro.webservices.APWebServicesCommande;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class APUpdateSignatureFragment extends Fragment {

	/**
	 * Same directory as in APUpdatePhotoFragment; validateBitmap writes currentSignature.jpg under
	 * it.
	 */
	public static String IMAGE_PATH = "/data/data/fr.bramerel.id.idpro/images/";

	private APMainActivity activity;

	private TextView errorTextView;

	private LinearLayout errorLinearLayout;

	/**
	 * Order sent by MiseAJourSignature; it must be assigned before a bitmap is validated.
	 */
	public APCommande commande;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		this.activity = (APMainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_update_signature, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	public void initViews() {

		ImageView imageView = (ImageView) getView().findViewById(
				R.id.backImageView);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				activity.back(true);
			}
		});

		TextView textView = (TextView) getView().findViewById(
				R.id.titreTextView);
		textView.setTypeface(APFonts.getLatoRegular(activity));

		// Open Menu Event
		imageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				activity.drawerLayout.openDrawer(activity.menuLayout);
			}
		});

		errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
		errorTextView.setTypeface(APFonts.getLatoRegular(activity));

		errorLinearLayout = (LinearLayout) getView().findViewById(
				R.id.errorLinearLayout);
		final RelativeLayout generalLayout = (RelativeLayout) getView()
				.findViewById(R.id.generalLayout);
		// Runs after layout so getHeight() is known, parking the error bar just below
		// generalLayout until showErrorView lifts it by the 58 value.
		generalLayout.post(new Runnable() {
			public void run() {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						APUtils.getValueInDP(activity, 58));
				layoutParams.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
				errorLinearLayout.setLayoutParams(layoutParams);
			}
		});
		// The signature capture opens as soon as the screen is set up.
		loadPickerPhoto();
	}

	/**
	 * Shows the loading overlay and starts the upload task, which hides the overlay again.
	 * validateBitmap calls this only after the JPEG write succeeds.
	 */
	public void refresh() {
		activity.mainLoadingLayout.setVisibility(View.VISIBLE);
		MiseAJourSignature tache = new MiseAJourSignature();
		tache.startTask();
	}

	/**
	 * The fragment records itself in the activity's updateSignatureFragment field. The activity is
	 * launched from the host with request code 123, so its result reaches the activity's
	 * onActivityResult and not this fragment's.
	 */
	public void loadPickerPhoto() {
		activity.updateSignatureFragment = this;
		Intent intent = new Intent(activity, APSignatureActivity.class);
		getActivity().startActivityForResult(intent, 123);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		// A granted first entry for either code relaunches the capture; anything else is ignored.
		switch (requestCode) {
		case 123: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				loadPickerPhoto();
			}
			break;
		}
		case 124: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				loadPickerPhoto();
			}
			break;
		}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Passes false to back, while the back arrow passes true.
	 */
	public void cancel() {
		activity.back(false);
	}

	public void validateBitmap(Bitmap bitmap) {
		// Overwrites any earlier currentSignature.jpg with a JPEG at quality 100. refresh() runs
		// only when the write succeeded; otherwise the error bar shows and nothing is sent.
		File file = new File(IMAGE_PATH + "currentSignature.jpg");
		try {
			// mkdirs creates the images directory on first use. Its boolean result is ignored, and
			// if the directory is still absent, FileOutputStream throws FileNotFoundException,
			// which the catch below handles.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			errorTextView.setText(getString(R.string.error_message));
			showErrorView();
			return;
		}
		refresh();
	}

	private void validerAction() {
		activity.mainLoadingLayout.setVisibility(View.VISIBLE);
		MiseAJourSignature tache = new MiseAJourSignature();
		tache.startTask();
	}

	/**
	 * Returns early while the bar is visible, so overlapping errors schedule only one close. The
	 * bar lifts from its current offset to minus the 58 value over 300 ms, and the close comes
	 * 5000 ms later.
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
	 * Moves the bar to plus the 58 value and sets it GONE only when the animation ends. It does
	 * nothing if the bar is already GONE.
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
	public class MiseAJourSignature extends APAsyncTask {

		/**
		 * Filled in doInBackground and read in onPostExecute, where null counts as a generic
		 * failure.
		 */
		public APResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) {
			resultFlux = APWebServicesCommande.miseAJourSigna(commande,
					activity);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			activity.mainLoadingLayout.setVisibility(View.GONE);
			// The user may have left the screen while the signature was being sent.
			if (!isAdded()) return;
			// With no error, the confirmation dialog opens. With a positive code, the string
			// resource named "error_" plus the code is shown, for example error_7 for code 7.
			// Anything else, a null result included, shows error_message.
			if (resultFlux != null && !resultFlux.isError()) {
				new AlertDialog.Builder(activity)
						.setMessage(
								getString(R.string.La_signature_a_bien_ete))
						.setPositiveButton(R.string.OK,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Pressing OK replaces this screen with the history list.
										APHistoriqueFragment historiqueFragment = new APHistoriqueFragment();
										activity.setFragment(
												historiqueFragment, false);

									}
								}).show();
			} else if (resultFlux != null && resultFlux.getCode() > 0) {
				errorTextView.setText(APUtils.getStringResourceByName(
						"error_" + resultFlux.getCode(), activity));
				showErrorView();
			} else {
				errorTextView.setText(getString(R.string.error_message));
				showErrorView();
				// Only in the generic-failure case does the screen also move to the history list,
				// one second after the error bar appears.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						APHistoriqueFragment historiqueFragment = new APHistoriqueFragment();
						activity.setFragment(
								historiqueFragment, false);
					}
				}, 1000);
			}
		}
	}

}
