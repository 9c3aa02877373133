/*
 * Tests the static menu pages and the chat button. The terms page joins four text resources. Each
 * info page's lower button sets the activity's order type before moving on: three go home and the
 * account page goes to login. The chat icon's intent is built into a real chat activity to check
 * its title.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.activities.APMessagerieActivity;
import fr.bramerel.id.idpro.fragments.APAccueilFragment;
import fr.bramerel.id.idpro.fragments.APCGVFragment;
import fr.bramerel.id.idpro.fragments.APControleFragment;
import fr.bramerel.id.idpro.fragments.APDemandeEnLigneFragment;
import fr.bramerel.id.idpro.fragments.APFaireControleFragment;
import fr.bramerel.id.idpro.fragments.APMonCompteFragment;
import fr.bramerel.id.idpro.fragments.APSeConnecterFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoPagesTest extends APTestCase {

    @Test
    public void cgvPageShowsTheTermsOfSale() {
        start();
        menu(R.string.menu_cgv);
        screen(APCGVFragment.class);
        // The terms text is the four parts joined in order with no separator.
        assertEquals(string(R.string.TEXT_CGVU) + string(R.string.TEXT_CGVU2) + string(R.string.TEXT_CGVU3)
                + string(R.string.TEXT_CGVU4), text(R.id.cgvuTextView));
    }

    @Test
    public void buttonsSetTheOrderTypeAndGoOnToTheNextStep() {
        start();
        // The control page's text is formatted with the loaded price, so the test waits for one
        // before opening it; 3.90 is the price the text must then show.
        waitUntil(() -> activity.prixControle > 0);

        menu(R.string.menu_controle);
        screen(APControleFragment.class);
        assertEquals(string(R.string.TEXT_CONTROLE, 3.90), text(R.id.cgvuTextView));
        click(R.id.bottom2TextView);
        screen(APAccueilFragment.class);
        assertEquals(APMainActivity.kTypeControle, activity.typePhoto);

        menu(R.string.menu_demande_en_ligne);
        screen(APDemandeEnLigneFragment.class);
        click(R.id.bottom2TextView);
        screen(APAccueilFragment.class);
        assertEquals(APMainActivity.kTypePermis, activity.typePhoto);

        menu(R.string.menu_faire_controle);
        screen(APFaireControleFragment.class);
        click(R.id.bottom2TextView);
        screen(APAccueilFragment.class);
        assertEquals(APMainActivity.kTypePhotoControlePoste, activity.typePhoto);

        menu(R.string.menu_mon_compte);
        screen(APMonCompteFragment.class);
        // Unlike the three pages above, the account page's button leads to login, with the choice
        // type set.
        click(R.id.bottom2TextView);
        screen(APSeConnecterFragment.class);
        assertEquals(APMainActivity.kTypePhotoChoix, activity.typePhoto);
    }

    @Test
    public void chatButtonOpensTheChatScreen() {
        start();
        screen(APAccueilFragment.class);
        click(R.id.crispImageView);
        // Robolectric records the start but creates no activity, so the intent is read back here.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(APMessagerieActivity.class.getName(), intent.getComponent().getClassName());
        // The chat activity is built from that intent and run through its full setup, so its title
        // is the one its own layout shows.
        APMessagerieActivity chat = Robolectric.buildActivity(APMessagerieActivity.class, intent).setup().get();
        assertEquals(string(R.string.Chat_support),
                ((TextView) chat.findViewById(R.id.titreTextView)).getText().toString());
    }
}
