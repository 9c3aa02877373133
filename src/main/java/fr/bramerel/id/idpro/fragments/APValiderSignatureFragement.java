/*
 * Shows the signature image read from currentSignature.jpg and lets the user confirm it or capture
 * it again. Confirming attaches a signature file to the order the activity already holds, and
 * moves to APCommandeInfosFragment only when the order type is kTypePermis. Recapturing registers
 * this fragment on the activity and opens the camera once the permission checks pass. Its error
 * banner uses the same slide-up and five-second auto-close as the photo screen.
 */
package fr.bramerel.id.idpro.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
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
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.utils.APUtils;

import java.io.File;

public class APValiderSignatureFragement extends Fragment {

    /**
     * Set in onAttach; the cast throws ClassCastException unless the host is an APMainActivity.
     */
    private APMainActivity activity;
    /**
     * Directory that initViews and refresh read currentSignature.jpg from.
     */
    public static String IMAGE_PATH = "/data/data/fr.bramerel.id.idpro/images/";
    /**
     * Both banner views are assigned in initViews; showErrorView and closeErrorView need that to
     * have run.
     */
    private TextView errorTextView;
    private LinearLayout errorLinearLayout;

    public APValiderSignatureFragement() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (APMainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_valider_signature, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews needs getView(), which holds the inflated view only after onCreateView has
        // returned.
        initViews();
    }

    public void initViews(){
        TextView validerTextView;
        ImageView btnMenuImageView, photoImageView;

        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });

        TextView titreTextView = getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));

        btnMenuImageView = getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        ImageView userImageView = getView().findViewById(R.id.userImageView);
        // decodeFile returns null for an absent or undecodable file, which leaves the image view
        // empty.
        Bitmap myBitmap = BitmapFactory.decodeFile(new File(IMAGE_PATH + "currentSignature.jpg").getAbsolutePath());
        userImageView.setImageBitmap(myBitmap);

        validerTextView = getView().findViewById(R.id.validerTextView);
        validerTextView.setTypeface(APFonts.getLatoRegular(activity));
        validerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validerAction();
            }
        });

        photoImageView = getView().findViewById(R.id.btnPhotoImageView);
        photoImageView.setOnClickListener(new View.OnClickListener() {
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
        // post runs after layout so getHeight() is the measured height, not 0; the banner's top
        // margin is that height plus 1 px, keeping it just out of view.
        generalLayout.post(new Runnable(){
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, APUtils.getValueInDP(activity, 58));
                layoutParams.setMargins(0, generalLayout.getHeight()+1, 0, 0);
                errorLinearLayout.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Reloads the signature from the same file, so a newly written image shows without rebuilding
     * the view.
     */
    public void refresh(){
        ImageView userImageView = getView().findViewById(R.id.userImageView);
        Bitmap myBitmap = BitmapFactory.decodeFile(new File(IMAGE_PATH + "currentSignature.jpg").getAbsolutePath());
        userImageView.setImageBitmap(myBitmap);
    }

    /**
     * When both permission checks pass, the listed activity fields are cleared and loadCamera is
     * called; validerPhotoFragment is not among them and keeps its value.
     * onRequestPermissionsResult calls this again once a grant arrives.
     */
    public void loadPickerPhoto(){
        activity.validerSignatureFragement = this;
        if (APUtils.checkPermission(activity) && APUtils.checkPermissionVideo(activity)){
            activity.validerSignatureFragement = this;
            activity.infoAchatFragment = null;
            activity.seConnecterFragment = null;
            activity.inscriptionFragment = null;
            activity.signatureFragment = null;
            activity.accueilFragment = null;
            activity.updateSignatureFragment = null;
            activity.updatePhotoFragment = null;
            activity.loadCamera();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both request codes behave the same: retry only when the first result is granted, and
        // ignore an empty grantResults array.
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
     * Requires activity.currentCommande to be non-null, as created by the photo screen's
     * validerAction. The file set is CurrentImage/currentSignature.jpg under external storage; for
     * any type other than kTypePermis, the signature is stored but the screen stays.
     */
    private void validerAction(){
        File root = new File(Environment.getExternalStorageDirectory(), "CurrentImage/");

        File file = new File(root, "currentSignature.jpg");
        activity.currentCommande.setSignature(file);

        if (activity.typePhoto == APMainActivity.kTypePermis){
            APCommandeInfosFragment fragment = new APCommandeInfosFragment();
            activity.pushFragment(fragment, true);
        }
    }

    /**
     * Returns early if already visible, so no second animation or timer starts; slides the banner
     * up 58 dp and schedules closeErrorView after 5000 ms.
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
     * Animates to +58 dp, ending below the starting position, and sets the banner GONE in
     * onAnimationEnd; the listener is added after start(), so only the empty onAnimationStart is
     * missed.
     */
    public void closeErrorView(){
        if (errorLinearLayout.getVisibility() == View.GONE){
            return;
        }

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", APUtils.getValueInDP(activity, 58));
        objectAnimator.setDuration(300);
        objectAnimator.start();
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
}
