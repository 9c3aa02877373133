/*
 * Shows one support ticket as a conversation and lets the user reply to it or close it. The caller
 * must set sav before the fragment is shown, since initView reads its order number and messages
 * straight away. Each message becomes a bubble row: the user's own messages use the left row
 * layout and the others the right one, and each date string is reformatted relative to today.
 * Replying pushes SISAVQuestionFragment with the same ticket; deleting asks for confirmation,
 * after which DeleteTicket closes the ticket on the server and replaces the screen with a fresh
 * SISAVFragment.
 */
package fr.bramerel.id.idpro.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.models.SISav;
import fr.bramerel.id.idpro.models.SISavMessage;
import fr.bramerel.id.idpro.utils.APAsyncTask;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.webservices.APWebServicesCommande;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SISAVDetailFragment extends Fragment
{
	private APMainActivity activity;
	/**
	 * Set by the opener before the fragment is displayed; initView and DeleteTicket both
	 * dereference it.
	 */
	public SISav sav;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		this.activity = (APMainActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		return inflater.inflate(R.layout.fragment_sav_detail, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		initView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/************************************* Start of initView *************************************/
	public void initView()
	{
		TextView titreTextView = getView().findViewById(R.id.titreTextView);
		titreTextView.setTypeface(APFonts.getLatoBold(this.activity));

		ImageView btnDeleteImageView = getView().findViewById(R.id.btnDeleteImageView);
		btnDeleteImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the OUI button starts the request; NON, or dismissing the dialog, leaves
				// the ticket as it is.
				new AlertDialog.Builder(activity)
					.setMessage(activity.getString(R.string.Souhaitez_vous_supprimer_cette_discussion))
					.setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// The overlay shown here is hidden again by
							// DeleteTicket.onPostExecute.
							activity.mainLoadingLayout.setVisibility(View.VISIBLE);
							DeleteTicket deleteTicket = new DeleteTicket();
							deleteTicket.startTask();
						}
					})
					.setNegativeButton(R.string.NON, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					})
					.show();
			}
		});

		// Back
		ImageView backImageView = getView().findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.back(true);
			}
		});

		TextView message1TextView = getView().findViewById(R.id.message1TextView);
		message1TextView.setTypeface(APFonts.getLatoItalic(this.activity));
		// The order number is appended after a space to the localized label.
		message1TextView.setText(activity.getString(R.string.Commande_n_)+" "+sav.getIdCommande());

		TextView envoyerMessagButton = getView().findViewById(R.id.envoyerMessagButton);
		envoyerMessagButton.setTypeface(APFonts.getLatoRegular(this.activity));
		envoyerMessagButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SISAVQuestionFragment savQuestionFragment = new SISAVQuestionFragment();
				savQuestionFragment.sav = sav;
				activity.pushFragment(savQuestionFragment, true);
			}
		});

		LinearLayout messagesLayout = getView().findViewById(R.id.messagesLayout);

		// On parcourt sa liste de messages
		for(SISavMessage message : sav.getMessages())
		{
			// isMe picks the left layout for the user's own messages and the right one for the
			// other side; both branches otherwise fill their row the same way.
			if(message.isMe())
			{
				// On ajoute le layout de left
				LinearLayout messageLeftLayout = (LinearLayout) this.activity.mInflater.inflate(R.layout.row_message_left, messagesLayout, false);

				TextView dateTextView = messageLeftLayout.findViewById(R.id.dateTextView);
				dateTextView.setTypeface(APFonts.getLatoBold(this.activity));

				TextView messageTextView = messageLeftLayout.findViewById(R.id.messageTextView);
				messageTextView.setTypeface(APFonts.getLatoRegular(this.activity));

				// This pattern must match the text form SISAVFragment writes into each message, or
				// parsing fails and the date stays blank.
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

				Date date = null;
				try
				{
					date = sdf.parse(message.getDate());
				} catch (ParseException e) {

				}

				// An empty or unreadable date leaves the date text empty.
				if(date!=null)
				{
					Calendar cal1 = Calendar.getInstance();
					Calendar cal2 = Calendar.getInstance();
					cal1.setTime(date);
					cal2.setTime(new Date());
					// Day of year and year are compared in the default time zone: a message from
					// earlier today shows only its time, such as 14:30, while one from any other
					// day also shows its day, month and year.
					boolean sameDay = cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) &&
						cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);

					if(sameDay)
					{
						SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");

						dateTextView.setText(sdf2.format(date));
					}
					else
					{
						SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm");

						dateTextView.setText(sdf2.format(date));
					}
				}

				messageTextView.setText(message.getContent());

				messagesLayout.addView(messageLeftLayout);
			}
			else
			{
				// On ajoute le layout de right
				LinearLayout messageRightLayout = (LinearLayout) this.activity.mInflater.inflate(R.layout.row_message_right, messagesLayout, false);

				TextView dateTextView = messageRightLayout.findViewById(R.id.dateTextView);
				dateTextView.setTypeface(APFonts.getLatoBold(this.activity));

				TextView messageTextView = messageRightLayout.findViewById(R.id.messageTextView);
				messageTextView.setTypeface(APFonts.getLatoRegular(this.activity));

				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

				Date date = null;
				try
				{
					date = sdf.parse(message.getDate());
				} catch (ParseException e) {
				}

				// An empty or unreadable date leaves the date text empty.
				if(date!=null)
				{
					Calendar cal1 = Calendar.getInstance();
					Calendar cal2 = Calendar.getInstance();
					cal1.setTime(date);
					cal2.setTime(new Date());
					boolean sameDay = cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) &&
						cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);

					if(sameDay)
					{
						SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");

						dateTextView.setText(sdf2.format(date));
					}
					else
					{
						SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm");

						dateTextView.setText(sdf2.format(date));
					}
				}

				messageTextView.setText(message.getContent());

				messagesLayout.addView(messageRightLayout);
			}

			// The scroll is posted once per message, each time after the rows added so far.
			// Deferring it lets the ScrollView measure the new rows so that fullScroll reaches the
			// real bottom; a ticket with no messages never scrolls.
			final ScrollView scrollView = getView().findViewById(R.id.scrollView);
			scrollView.post(new Runnable()
			{
				@Override
				public void run()
				{
					scrollView.fullScroll(View.FOCUS_DOWN);
				}
			});
		}
	}

	public class DeleteTicket extends APAsyncTask
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// The value closeTicket returns is not read, so onPostExecute acts the same whatever
			// the server answered.
			APWebServicesCommande.closeTicket(activity, sav.getIdSAV());

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			activity.mainLoadingLayout.setVisibility(View.GONE);

			// A new SISAVFragment fetches the tickets again, and its parser leaves out any ticket
			// whose status is "fermé".
			SISAVFragment savFragment = new SISAVFragment();
			activity.setFragment(savFragment, false);
			// Makes sure the side menu is closed over the new list screen.
			activity.drawerLayout.closeDrawer(activity.menuLayout);
		}
	}
}
