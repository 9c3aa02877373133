/*
 * Tests the invoice list, built from payments posted straight to the stub back end's payment
 * endpoint. A priced permit order and a wallet top-up give two invoices listed with title, date
 * and amount. Tapping the first downloads a PDF into the app's files and shares it as a content
 * URI. An account without invoices shows the empty text, and leaving mid-load must not crash.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.StubBackend;

import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.fragments.APCGVFragment;
import fr.bramerel.id.idpro.fragments.APMesFacturesFragment;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** The invoices (APMesFacturesFragment, APFacturesAdapter). */
public class InvoicesTest extends APTestCase {

    @Test
    public void invoicesAreListedAndATappedOneIsDownloadedAndShared() throws IOException {
        StubBackend.Compte compte = login("invoices-list@test.fr");
        // Looks up the stub's price entry for the permit type; its id is posted as the paid
        // tariff.
        int tarifPermis = backend.tarifs.stream().filter(t -> t.typeEnvois == APMainActivity.kTypePermis).findFirst().get().id;
        payer(compte, "tarifId=" + tarifPermis);
        payer(compte, "wallet=true&amount=20");
        // Of the two invoices only the order payment has idCommande above zero; the top-up has
        // none.
        StubBackend.Facture commande = backend.factures.values().stream()
                .filter(f -> f.clientId == compte.id && f.idCommande > 0).findFirst().get();
        start();
        openInvoices();

        ListView list = view(R.id.facturesListView);
        assertEquals(2, list.getAdapter().getCount());
        String date = string(R.string.row_date, new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
        // Row 0 is the order invoice titled with its order number; 6.0 is the amount shown for the
        // permit tariff.
        assertRow(list.getChildAt(0), "Commande n\u00b0" + commande.idCommande, date, string(R.string.row_montant, 6.0));
        // Row 1 is the top-up, titled without a number and shown with the 20 posted as amount.
        assertRow(list.getChildAt(1), "Rechargement du porte-monnaie", date, string(R.string.row_montant, 20.0));

        // The tap starts the download; the share intent appears only after it ends, hence the
        // wait.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent partage = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, partage.getAction());
        assertEquals("application/pdf", partage.getType());
        // The URI names the app's file provider authority and the file saved under getFilesDir().
        assertEquals(Uri.parse("content://fr.bramerel.id.idpro.fileprovider/files/facture.pdf"),
                partage.getParcelableExtra(Intent.EXTRA_STREAM));
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text.
        String pdf = new String(Files.readAllBytes(new File(activity.getFilesDir(), "facture.pdf").toPath()),
                StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf.contains("commande n. " + commande.idCommande));
        assertEquals(View.GONE, activity.mainLoadingLayout.getVisibility());
    }

    @Test
    public void noInvoiceShowsTheEmptyText() {
        login("invoices-none@test.fr");
        start();
        openInvoices();
        assertEquals(View.VISIBLE, view(R.id.emptyTextView).getVisibility());
    }

    /** Leaving the screen before the list has loaded does not crash the app. */
    @Test
    public void leavingBeforeTheListLoadsDoesNotCrash() {
        login("invoices-leave@test.fr");
        start();
        synchronized (backend) {
            menu(R.string.menu_factures);
            screen(APMesFacturesFragment.class);
            menu(R.string.menu_cgv);
            screen(APCGVFragment.class);
        }
        waitUntil(() -> activity.mainLoadingLayout.getVisibility() == View.GONE);
        assertTrue(activity.getCurrentFragment() instanceof APCGVFragment);
    }

    private void openInvoices() {
        menu(R.string.menu_factures);
        screen(APMesFacturesFragment.class);
        ListView list = view(R.id.facturesListView);
        // Waits until every adapter row is laid out, since assertRow reads rows by child index.
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
    }

    private static void assertRow(View row, String motif, String date, String montant) {
        assertEquals(motif, ((TextView) row.findViewById(R.id.rowTitreTextView)).getText().toString());
        assertEquals(date, ((TextView) row.findViewById(R.id.rowDateTextView)).getText().toString());
        assertEquals(montant, ((TextView) row.findViewById(R.id.rowDetailTextView)).getText().toString());
    }

    /** A card payment through the back end's own path, which bills it. */
    private static void payer(StubBackend.Compte compte, String champs) throws IOException {
        // Posts straight to the stub's payment endpoint, bypassing the app, so invoices exist
        // before the app starts.
        HttpURLConnection connexion = (HttpURLConnection) new URL(backend.url() + "payment/stripe").openConnection();
        connexion.setDoOutput(true);
        connexion.getOutputStream().write(("client_id=" + compte.id + "&stripeToken=tok_test&" + champs)
                .getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the body and waits for the answer; anything but 200 fails here.
        assertEquals(HttpURLConnection.HTTP_OK, connexion.getResponseCode());
    }
}
