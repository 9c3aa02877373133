package fr.bramerel.id.idpro.models;

/**
 * One message of a support ticket. me is true for a message the user sent; date is the text
 * "dd/MM/yyyy HH:mm:ss", or empty when the server's date could not be read.
 */
public class SISavMessage {
	private int idMessage;
	private boolean me;
	private String date;
	private String content;

	public int getIdMessage() {
		return idMessage;
	}
	public void setIdMessage(int idMessage) {
		this.idMessage = idMessage;
	}
	public boolean isMe() {
		return me;
	}
	public void setMe(boolean me) {
		this.me = me;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
}
