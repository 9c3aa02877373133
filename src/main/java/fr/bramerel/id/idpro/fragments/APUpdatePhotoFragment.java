/*
 * Replaces the photo of an order. As soon as the screen is shown it asks the host activity to open
 * the camera, and refresh displays the captured image from a fixed file path. On validation the
 * order is sent through APWebServicesCommande on a background task. Two APUtils permission checks
 * gate the camera, and the permission callback retries the launch when the first result is
 * granted. The outcome is a confirmation dialog leading to APHistoriqueFragment, or an error bar
 * that slides in and closes itself after five seconds.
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

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.models.APCommande;
import fr.bramerel.id.idpro.models.APResultFlux;
import fr.bramerel.id.idpro.utils.APAsyncTask;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.utils.APUtils;
import fr.bramerel.id.idpro.webservices.APWebServicesCommande;

import java.io.File;

public class APUpdatePhotoFragment extends Fragment {
	
	/**
	 * Also declared in APUpdateSignatureFragment; refresh reads currentImage.jpg from it. As a
	 * public static that is not final, any assignment elsewhere changes it for every instance.
	 */
	public static String IMAGE_PATH = "/data/data/fr.bramerel.id.idpro/images/";

	private APMainActivity activity;

	private TextView errorTextView;

	private LinearLayout errorLinearLayout;

	/**
	 * Order to update; it must be assigned by whoever creates this fragment, because
	 * MiseAJourPhoto passes it unchanged to the web service.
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
		return inflater.inflate(R.layout.fragment_update_photo, container,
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

		// Photo
		imageView = (ImageView) getView().findViewById(R.id.userImageView);
		BitmapFactory.decodeFile(new File(IMAGE_PATH
				+ "currentImage.jpg").getAbsolutePath());

		textView = (TextView) getView().findViewById(R.id.validerTextView);
		textView.setTypeface(APFonts.getLatoRegular(activity));
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				validerAction();
			}
		});

		imageView = (ImageView) getView().findViewById(R.id.btnPhotoImageView);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				loadPickerPhoto();
			}
		});

		textView = (TextView) getView().findViewById(R.id.nonTextView);
		textView.setTypeface(APFonts.getLatoRegular(activity));
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				loadPickerPhoto();
			}
		});

		textView = (TextView) getView().findViewById(R.id.visageTextView);
		textView.setTypeface(APFonts.getLatoBold(activity));
		
		errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
		errorTextView.setTypeface(APFonts.getLatoRegular(activity));

		errorLinearLayout = (LinearLayout) getView().findViewById(
				R.id.errorLinearLayout);
		final RelativeLayout generalLayout = (RelativeLayout) getView()
				.findViewById(R.id.generalLayout);
		// Deferred until after layout so getHeight() is known. The bar is parked just below
		// generalLayout, where showErrorView's upward translation of the same 58 value brings it
		// into view.
		generalLayout.post(new Runnable() {
			public void run() {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						APUtils.getValueInDP(activity, 58));
				layoutParams.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
				errorLinearLayout.setLayoutParams(layoutParams);
			}
		});
		// The camera flow starts on entry; the photo and "non" buttons only relaunch it.
		loadPickerPhoto();
	}
	
	/**
	 * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, and
	 * setImageBitmap(null) then leaves the preview empty.
	 */
	public void refresh() {
		ImageView imageView = (ImageView) getView().findViewById(R.id.userImageView);
		Bitmap myBitmap = BitmapFactory.decodeFile(new File(IMAGE_PATH
				+ "currentImage.jpg").getAbsolutePath());
		imageView.setImageBitmap(myBitmap);
	}

	/**
	 * The camera opens only when both APUtils permission checks return true. This fragment then
	 * stays the activity's registered screen while the other fragment references are set to null,
	 * and only after that is loadCamera called.
	 */
	public void loadPickerPhoto() {
		activity.updatePhotoFragment = this;
		if (APUtils.checkPermission(activity)
				&& APUtils.checkPermissionVideo(activity)) {
			activity.updatePhotoFragment = this;
			activity.infoAchatFragment = null;
			activity.seConnecterFragment = null;
			activity.inscriptionFragment = null;
			activity.signatureFragment = null;
			activity.accueilFragment = null;
			activity.validerSignatureFragement = null;
			activity.updateSignatureFragment = null;
			activity.loadCamera();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		// Both request codes lead to the same retry, and only when the first entry is granted. An
		// empty array, which is what a cancelled request gives, or a denial leaves the camera
		// closed.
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
	 * There is no local check here. The request depends on commande, and the overlay is hidden
	 * again in MiseAJourPhoto.onPostExecute.
	 */
	private void validerAction() {
		activity.mainLoadingLayout.setVisibility(View.VISIBLE);
		MiseAJourPhoto tache = new MiseAJourPhoto();
		tache.startTask();
	}

	/**
	 * Returns early while the bar is visible, so the 5000 ms auto-close is scheduled once per
	 * appearance. The bar lifts from its current offset to minus the 58 value over 300 ms.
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
	public class MiseAJourPhoto extends APAsyncTask {

		/**
		 * Filled in doInBackground and read in onPostExecute, where null counts as a generic
		 * failure.
		 */
		public APResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) {
			resultFlux = APWebServicesCommande.miseAJourPhoto(commande,
					activity);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			activity.mainLoadingLayout.setVisibility(View.GONE);
			// The overlay is hidden first so it never stays up, then the rest is skipped if the
			// fragment is no longer attached.
			if (!isAdded()) return;
			// There are three outcomes. With no error, the confirmation dialog opens. With a
			// positive code, the string resource named "error_" plus that code is shown, so code
			// 12 looks up error_12. Anything else, a null result included, shows error_message.
			if (resultFlux != null && !resultFlux.isError()) {
				new AlertDialog.Builder(activity)
						.setMessage(getString(R.string.La_photo_a_bien_ete))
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
			}
		}
	}

}
