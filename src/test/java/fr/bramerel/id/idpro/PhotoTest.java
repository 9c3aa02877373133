/*
 * Answers the camera intent itself with a generated red bitmap, so the tests can compare the shown
 * photo's width with the size they asked for. The first test goes home → camera → check screen →
 * retake → validate → signature. The second denies both permissions and steps through the storage
 * result and then the camera result by calling onRequestPermissionsResult by hand. Activities
 * started for results are consumed in order from the shadow's queue, so each answerCamera or
 * assertNoCamera call reads what the steps before it started.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;

import fr.bramerel.id.idpro.activities.APSignatureActivity;
import fr.bramerel.id.idpro.fragments.APSignatureFragment;
import fr.bramerel.id.idpro.fragments.APValiderPhotoFragment;
import fr.bramerel.id.idpro.webservices.APWebServicesCommande;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Taking the photo: from home, check it, retake it, go on to the signature. */
public class PhotoTest extends APTestCase {

    @Test
    public void photoIsShownRetakenAndValidatedTowardsTheSignature() {
        start();
        // Deleting the saved file first makes the exists check below prove that this run wrote it.
        new File(APWebServicesCommande.IMAGE_PATH + "currentImagePresent.jpg").delete();
        click(R.id.btnPhotoTextView);
        answerCamera(60, 80);
        screen(APValiderPhotoFragment.class);
        // The shown bitmap keeps the width of 60 given to answerCamera.
        assertEquals(60, shownPhoto().getWidth());
        assertTrue(new File(APWebServicesCommande.IMAGE_PATH + "currentImagePresent.jpg").exists());

        // Refusing the photo starts the camera again, and the 90-wide answer replaces the shown
        // bitmap.
        click(R.id.nonTextView);
        answerCamera(90, 120);
        assertEquals(90, shownPhoto().getWidth());

        click(R.id.validerTextView);
        screen(APSignatureFragment.class);
        // After validation the order's image is currentImage.jpg, a different name from the
        // currentImagePresent.jpg written from the camera result.
        assertEquals(new File(APWebServicesCommande.IMAGE_PATH + "currentImage.jpg"), activity.currentCommande.getImage());
        ShadowActivity.IntentForResult signature = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(APSignatureActivity.class.getName(), signature.intent.getComponent().getClassName());
        // The signature screen starts the signature activity with request code 123.
        assertEquals(123, signature.requestCode);
    }

    @Test
    public void missingPermissionsAreAskedAndTheGrantRetriesTheCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // Here the camera is asked for from the tutorial image, not from the photo button.
        click(R.id.tutoPhotoImageView);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        // Storage is asked for first, on its own, with code 123; the camera is not asked for until
        // storage is granted.
        assertEquals(123, storage.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        assertNoCamera();

        // Refused: nothing more happens.
        activity.onRequestPermissionsResult(123, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The same request object is still the last one, so the denial asked for nothing new.
        assertEquals(storage, shadowOf(activity).getLastRequestedPermission());
        assertNoCamera();

        // Granted: the home screen retries and then asks for the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(123, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.PermissionsRequest camera = shadowOf(activity).getLastRequestedPermission();
        // The camera permission uses code 124.
        assertEquals(124, camera.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, camera.requestedPermissions);
        assertNoCamera();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(124, camera.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Only after both grants is the next activity started for a result the camera.
        answerCamera(50, 50);
        screen(APValiderPhotoFragment.class);
        assertEquals(50, shownPhoto().getWidth());
    }

    /** Checks the camera was asked for and answers it with a red photo of that size. */
    private void answerCamera(int width, int height) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // The bitmap goes in the result's "data" extra, where ACTION_IMAGE_CAPTURE returns its
        // thumbnail when no output file is given.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // settle runs before the caller checks the screen.
        settle();
    }

    /** Only the system's permission requests were started, not the camera. */
    private void assertNoCamera() {
        ShadowActivity.IntentForResult started;
        // Permission requests arrive in this queue as REQUEST_PERMISSIONS intents; any other
        // action, the camera's included, fails the test.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started.intent.getAction());
        }
    }

    private Bitmap shownPhoto() {
        // Reads the bitmap behind the check screen's image view; the cast fails if the view holds
        // another kind of drawable.
        return ((BitmapDrawable) ((ImageView) view(R.id.userImageView)).getDrawable()).getBitmap();
    }
}
