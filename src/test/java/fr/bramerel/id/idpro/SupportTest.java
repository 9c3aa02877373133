package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import backend.StubBackend;

import fr.bramerel.id.idpro.fragments.SISAVCommandeFragment;
import fr.bramerel.id.idpro.fragments.SISAVDetailFragment;
import fr.bramerel.id.idpro.fragments.SISAVFragment;
import fr.bramerel.id.idpro.fragments.SISAVQuestionFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The support tickets (SISAV* fragments and adapters). */
public class SupportTest extends APTestCase {

    @Test
    public void newTicketForAnOrderChosenByItsPhoto() {
        StubBackend.Compte compte = login("support-new@test.fr");
        StubBackend.Commande commande = backend.creerCommande(compte.id, 3);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        commande.photo = jpeg.toByteArray();
        start();
        openSupport();
        assertEquals(0, list(R.id.savListView).getAdapter().getCount());

        click(R.id.questionButtonTextView);
        screen(SISAVCommandeFragment.class);
        ListView commandes = list(R.id.commandesListView);
        View row = commandes.getChildAt(0);
        assertEquals(string(R.string.row_commande_numero, commande.id), rowText(row, R.id.rowTitreTextView));
        ImageView photo = row.findViewById(R.id.rowPhotoImageView);
        assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        commandes.performItemClick(row, 0, commandes.getItemIdAtPosition(0));
        screen(SISAVQuestionFragment.class);

        click(R.id.envoyerButtonTextView);
        assertEquals(string(R.string.Votre_message_est_vide), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        type(R.id.questionEditText, "Ma photo est-elle bonne ?");
        click(R.id.envoyerButtonTextView);
        assertEquals(string(R.string.Merci_pour_votre_message), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        screen(SISAVFragment.class);
        StubBackend.Ticket ticket = ticketOf(commande);
        assertEquals("Ma photo est-elle bonne ?", ticket.messages.get(0).message);
        View ticketRow = list(R.id.savListView).getChildAt(0);
        assertEquals(string(R.string.row_ticket_numero, ticket.id), rowText(ticketRow, R.id.rowTitreTextView));
        assertEquals(string(R.string.row_commande_numero, commande.id), rowText(ticketRow, R.id.rowDetailTextView));
        assertEquals("Ma photo est-elle bonne ?", rowText(ticketRow, R.id.rowMessageTextView));
    }

    @Test
    public void openTicketIsMarkedUnreadUntilItsMessagesAreRead() throws IOException {
        StubBackend.Compte compte = login("support-read@test.fr");
        StubBackend.Commande commande = backend.creerCommande(compte.id, 2);
        StubBackend.Ticket ticket = creerTicket(compte, commande, "Bonjour");
        backend.repondre(ticket.id, "Voici notre r\u00e9ponse");
        StubBackend.Ticket ferme = creerTicket(compte, backend.creerCommande(compte.id, 2), "Ancien");
        ferme.status = "ferm\u00e9";
        start();
        openSupport();

        assertEquals(1, list(R.id.savListView).getAdapter().getCount());
        View row = list(R.id.savListView).getChildAt(0);
        assertEquals(string(R.string.row_ticket_numero, ticket.id), rowText(row, R.id.rowTitreTextView));
        assertEquals("Voici notre r\u00e9ponse", rowText(row, R.id.rowMessageTextView));
        assertEquals(View.VISIBLE, row.findViewById(R.id.rowNonLuView).getVisibility());

        tapTicket();
        screen(SISAVDetailFragment.class);
        assertEquals(string(R.string.Commande_n_) + " " + commande.id, text(R.id.message1TextView));
        LinearLayout messages = view(R.id.messagesLayout);
        assertEquals(2, messages.getChildCount());
        assertMessage(messages.getChildAt(0), "Bonjour", Gravity.LEFT);
        assertMessage(messages.getChildAt(1), "Voici notre r\u00e9ponse", Gravity.RIGHT);

        activity.onBackPressed();
        screen(SISAVFragment.class);
        waitUntil(() -> list(R.id.savListView).getChildAt(0).findViewById(R.id.rowNonLuView).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void replyThenCloseTheTicket() throws IOException {
        StubBackend.Compte compte = login("support-reply@test.fr");
        StubBackend.Commande commande = backend.creerCommande(compte.id, 2);
        StubBackend.Ticket ticket = creerTicket(compte, commande, "Bonjour");
        start();
        openSupport();

        tapTicket();
        click(R.id.envoyerMessagButton);
        screen(SISAVQuestionFragment.class);
        type(R.id.questionEditText, "Une pr\u00e9cision & merci");
        click(R.id.envoyerButtonTextView);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        screen(SISAVFragment.class);
        assertEquals(2, ticket.messages.size());
        assertTrue(ticket.messages.get(1).sendByMe);
        assertEquals("Une pr\u00e9cision & merci", ticket.messages.get(1).message);
        assertEquals("Une pr\u00e9cision & merci", rowText(list(R.id.savListView).getChildAt(0), R.id.rowMessageTextView));

        tapTicket();
        click(R.id.btnDeleteImageView);
        assertEquals(string(R.string.Souhaitez_vous_supprimer_cette_discussion), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        screen(SISAVFragment.class);
        assertEquals("ferm\u00e9", ticket.status);
        assertEquals(0, list(R.id.savListView).getAdapter().getCount());
    }

    private void openSupport() {
        menu(R.string.menu_sav);
        screen(SISAVFragment.class);
    }

    /** The list once its adapter is set and its rows laid out (the orders list comes 2 s late). */
    private ListView list(int id) {
        ListView list = view(id);
        waitUntil(() -> {
            settle();
            return list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount();
        });
        return list;
    }

    private void tapTicket() {
        ListView list = list(R.id.savListView);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        screen(SISAVDetailFragment.class);
    }

    private static void assertMessage(View row, String texte, int cote) {
        assertEquals(texte, rowText(row, R.id.messageTextView));
        assertEquals(cote, ((LinearLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static StubBackend.Ticket ticketOf(StubBackend.Commande commande) {
        return backend.tickets.values().stream().filter(t -> t.documentId == commande.id).findFirst().get();
    }

    /** A ticket opened through the back end's own path (ticket/create), as the app does. */
    private static StubBackend.Ticket creerTicket(StubBackend.Compte compte, StubBackend.Commande commande, String message)
            throws IOException {
        HttpURLConnection connexion = (HttpURLConnection) new URL(backend.url() + "ticket/create/" + commande.id).openConnection();
        connexion.setDoOutput(true);
        connexion.getOutputStream().write(("client_id=" + compte.id + "&message=" + URLEncoder.encode(message, "UTF-8"))
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connexion.getResponseCode());
        return ticketOf(commande);
    }
}
