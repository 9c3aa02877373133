package fr.bramerel.id.idpro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import backend.StubBackend;

import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.fragments.APCommandeInfosFragment;
import fr.bramerel.id.idpro.fragments.APJeVeuxFragment;
import fr.bramerel.id.idpro.utils.APAppPreferences;
import fr.bramerel.id.idpro.webservices.APWebServicesCompte;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app from its start (APMainActivity) against the stub back end, as a user does: clicks,
 * typing, dialogs. Network tasks end on real threads, so the helpers idle the main looper until
 * what the user waits for shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class APTestCase {

    /** Started before the app's classes read the idpro.host setting. */
    protected static final StubBackend backend = StubBackend.shared();

    protected APMainActivity activity;
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void grantPermissions() {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void restoreHandler() {
        // The app's crash handler ends the process: a failing test must not take the JVM along.
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** Starts the app past its first-launch tutorial, on the home screen. */
    protected APMainActivity start() {
        new APAppPreferences(RuntimeEnvironment.getApplication()).saveTuto(false);
        return startFirstLaunch();
    }

    protected APMainActivity startFirstLaunch() {
        activity = Robolectric.buildActivity(APMainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** A new account in the back end, logged in through the app's own login call. */
    protected StubBackend.Compte login(String email) {
        StubBackend.Compte compte = backend.creerCompte(email, "secret1");
        APWebServicesCompte.userLogin(email, "secret1", RuntimeEnvironment.getApplication());
        new APAppPreferences(RuntimeEnvironment.getApplication()).saveCompteEmail(email);
        return compte;
    }

    /** Opens the side menu from the current screen and taps the entry with this title. */
    protected void menu(int titleId) {
        click(R.id.btnMenuImageView);
        LinearLayout entries = activity.findViewById(R.id.menuEntriesLayout);
        for (int i = 0; i < entries.getChildCount(); i++) {
            TextView entry = (TextView) entries.getChildAt(i);
            if (entry.getText().toString().equals(string(titleId))) entry.performClick();
        }
        settle();
    }

    /** Menu → order type 3 (photo check) → its form filled in, with this promo code if any, and sent. */
    protected void controleForm(String promo) {
        menu(R.string.menu_je_veux);
        screen(APJeVeuxFragment.class);
        click(R.id.photos3TextView);
        screen(APCommandeInfosFragment.class);
        type(R.id.emailEditText, "lea.martin@test.fr");
        type(R.id.nomEditText, "Martin");
        type(R.id.prenomEditText, "Lea");
        type(R.id.telEditText, "0600000000");
        type(R.id.codeEditText, "75001");
        if (promo != null) type(R.id.promoEditText, promo);
        click(R.id.validerLayout);
    }

    /** Lets posted work and timers run until the condition holds (10 s at most). */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the delayed steps of the screen changes (700 ms, 1 s) and any finished task. */
    protected void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T screen(Class<T> type) {
        waitUntil(() -> type.isInstance(activity.getCurrentFragment())
                && activity.getCurrentFragment().getView() != null);
        settle();
        return (T) activity.getCurrentFragment();
    }

    protected <T extends View> T view(int id) {
        return activity.getCurrentFragment().getView().findViewById(id);
    }

    protected void click(int id) {
        View view = view(id);
        assertTrue("not shown: " + view, view.isShown());
        view.performClick();
        settle();
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Waits for a dialog that is showing and returns it. */
    protected AlertDialog dialog() {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    protected void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        settle();
    }

    /** The error bar's text once it is shown. */
    protected String errorBar() {
        waitUntil(() -> view(R.id.errorLinearLayout).getVisibility() == View.VISIBLE);
        return text(R.id.errorTextView);
    }

    protected String string(int id, Object... args) {
        return activity.getString(id, args);
    }
}
