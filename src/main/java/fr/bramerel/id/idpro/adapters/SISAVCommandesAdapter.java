/*
 * Binds orders to picker rows: on each bind it decodes the order's Base64 image into the photo
 * view, then sets the order number and formatted date. The layout passed to the constructor must
 * hold the photo, title and date ids.
 */
package fr.bramerel.id.idpro.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.models.APCommande;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.utils.APUtils;

import java.util.ArrayList;

/**
 * One row per order to pick for a new question: its photo (decoded from imageBase64, empty while
 * not loaded), its number and its date.
 */
public class SISAVCommandesAdapter extends ArrayAdapter<APCommande> {

	private int resource;

	public SISAVCommandesAdapter(Context context, int resource, ArrayList<APCommande> commandes) {
		super(context, resource, commandes);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		APCommande commande = getItem(position);

		ImageView photoImageView = (ImageView) convertView.findViewById(R.id.rowPhotoImageView);
		// Null and empty both mean no image yet.
		if (commande.getImageBase64() != null && commande.getImageBase64().length() > 0) {
			// Base64.decode throws IllegalArgumentException on malformed text. decodeByteArray
			// returns null for bytes that are not an image, which leaves the view blank. The
			// decode runs again on every bind, including while scrolling.
			byte[] imageData = Base64.decode(commande.getImageBase64(), Base64.DEFAULT);
			photoImageView.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
		} else {
			// Cleared so that a recycled row does not keep showing another order's photo.
			photoImageView.setImageBitmap(null);
		}

		TextView titreTextView = (TextView) convertView.findViewById(R.id.rowTitreTextView);
		titreTextView.setTypeface(APFonts.getLatoBold(getContext()));
		titreTextView.setText(getContext().getString(R.string.row_commande_numero, commande.getDocumentId()));

		TextView dateTextView = (TextView) convertView.findViewById(R.id.rowDateTextView);
		dateTextView.setTypeface(APFonts.getLatoRegular(getContext()));
		dateTextView.setText(getContext().getString(R.string.row_date, APUtils.getDateFormatee(commande.getDatePrise())));

		return convertView;
	}
}
