/*
 * Binds support tickets to rows, filling the number, order and last message, then choosing bold
 * text and a dot when no read key exists. The key holds the last message id, so a ticket read
 * earlier shows as unread again once its last message has a different id.
 */
package fr.bramerel.id.idpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.models.SISav;
import fr.bramerel.id.idpro.models.SISavMessage;
import fr.bramerel.id.idpro.utils.APAppPreferences;
import fr.bramerel.id.idpro.utils.APFonts;

import java.util.ArrayList;

/**
 * One row per ticket: its number, its order and its last message. The row is marked unread (dot,
 * bold message) until SISAVFragment has saved "read_<ticket id>_<last message id>" on tap.
 */
public class SISAVAdapter extends ArrayAdapter<SISav> {

	private int resource;

	public SISAVAdapter(Context context, int resource, ArrayList<SISav> savs) {
		super(context, resource, savs);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		SISav sav = getItem(position);

		TextView titreTextView = (TextView) convertView.findViewById(R.id.rowTitreTextView);
		titreTextView.setTypeface(APFonts.getLatoBold(getContext()));
		titreTextView.setText(getContext().getString(R.string.row_ticket_numero, sav.getIdSAV()));

		TextView detailTextView = (TextView) convertView.findViewById(R.id.rowDetailTextView);
		detailTextView.setTypeface(APFonts.getLatoRegular(getContext()));
		detailTextView.setText(getContext().getString(R.string.row_commande_numero, sav.getIdCommande()));

		TextView messageTextView = (TextView) convertView.findViewById(R.id.rowMessageTextView);
		TextView dateTextView = (TextView) convertView.findViewById(R.id.rowDateTextView);
		dateTextView.setTypeface(APFonts.getLatoItalic(getContext()));
		View nonLuView = convertView.findViewById(R.id.rowNonLuView);

		boolean nonLu = false;
		// A ticket with no messages shows a blank message and date and counts as read, so it gets
		// no dot.
		if (sav.getMessages().size() > 0) {
			SISavMessage message = sav.getMessages().get(sav.getMessages().size() - 1);
			// Example: ticket 12 whose last message id is 40 looks up read_12_40; null means it
			// was never saved, so the row is unread.
			nonLu = APAppPreferences.getVariable(getContext(), "read_" + sav.getIdSAV() + "_" + message.getIdMessage()) == null;
			messageTextView.setText(message.getContent());
			dateTextView.setText(message.getDate());
		} else {
			// Clearing is needed because a recycled row may still hold another ticket's message.
			messageTextView.setText("");
			dateTextView.setText("");
		}
		messageTextView.setTypeface(nonLu ? APFonts.getLatoBold(getContext()) : APFonts.getLatoRegular(getContext()));
		// INVISIBLE rather than GONE keeps the dot's space, so rows line up whether read or not.
		nonLuView.setVisibility(nonLu ? View.VISIBLE : View.INVISIBLE);

		return convertView;
	}
}
