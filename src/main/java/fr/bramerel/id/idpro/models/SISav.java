package fr.bramerel.id.idpro.models;

import java.util.ArrayList;

/**
 * A support ticket, tied to one order, with its messages oldest first. The message list starts
 * empty and is never null.
 */
public class SISav {
	private int idSAV;
	private String status;
	private int idCommande;
	private ArrayList<SISavMessage> messages = new ArrayList<SISavMessage>();

	public int getIdSAV() {
		return idSAV;
	}
	public void setIdSAV(int idSAV) {
		this.idSAV = idSAV;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public int getIdCommande() {
		return idCommande;
	}
	public void setIdCommande(int idCommande) {
		this.idCommande = idCommande;
	}
	public ArrayList<SISavMessage> getMessages() {
		return messages;
	}
}
