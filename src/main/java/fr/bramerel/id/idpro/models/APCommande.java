/*
 * Holds the data of one order as plain mutable fields, each with a getter and a setter, with no
 * checks and no other logic. Values keep Java defaults until the code that fills the order calls
 * the setters: null for strings and files, 0 for ints and false for paiementOK.
 * SISAVQuestionFragment reads only getDocumentId, to create a support ticket for the order.
 */
package fr.bramerel.id.idpro.models;

import java.io.File;

public class APCommande {
	private String codePhoto;
	private String datePrise;
	/**
	 * Server identifier of the order; it is 0 until set, and the question screen passes it as the
	 * ticket's order id.
	 */
	private int documentId;
	private String email;
	private String nom;
	/**
	 * isPaiementOK() returns false until setPaiementOK(true) is called.
	 */
	private boolean paiementOK;
	private String prenom;
	private String statutEphoto;
	private String telephone;
    /**
     * The image and the signature are held as File references; the class neither opens nor checks
     * them.
     */
    private File image;
    private File signature;
    private String codePostal;
    private String ville;
    private String adresse;
    private int typeEnvoi;
    /**
     * photoOk and signaOk are ints, not booleans, and are stored exactly as given.
     */
    private int photoOk;
    private int signaOk;
    /**
     * Base64 images are kept as strings beside the File fields; no setter converts one form into
     * the other.
     */
    private String plaquetteBase64;
    /**
     * code2Photo is an int while codePhoto is a String; each setter stores the value as passed.
     */
    private int code2Photo;
    private String plaquette2Base64;
    private String imageBase64;

	public String getCodePhoto() {
		return codePhoto;
	}
	public void setCodePhoto(String codePhoto) {
		this.codePhoto = codePhoto;
	}
	public String getDatePrise() {
		return datePrise;
	}
	public void setDatePrise(String datePrise) {
		this.datePrise = datePrise;
	}
	public int getDocumentId() {
		return documentId;
	}
	public void setDocumentId(int documentId) {
		this.documentId = documentId;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getNom() {
		return nom;
	}
	public void setNom(String nom) {
		this.nom = nom;
	}
	public boolean isPaiementOK() {
		return paiementOK;
	}
	public void setPaiementOK(boolean paiementOK) {
		this.paiementOK = paiementOK;
	}
	public String getPrenom() {
		return prenom;
	}
	public void setPrenom(String prenom) {
		this.prenom = prenom;
	}
	public String getStatutEphoto() {
		return statutEphoto;
	}
	public void setStatutEphoto(String statutEphoto) {
		this.statutEphoto = statutEphoto;
	}
	public String getTelephone() {
		return telephone;
	}
	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}
	public File getImage() {
		return image;
	}
	public void setImage(File image) {
		this.image = image;
	}
    public File getSignature() {
        return signature;
    }
    public void setSignature(File signature) {
        this.signature = signature;
    }
    public String getCodePostal() {
        return codePostal;
    }
    public void setCodePostal(String codePostal) {
        this.codePostal = codePostal;
    }
    public String getVille() {
        return ville;
    }
    public void setVille(String ville) {
        this.ville = ville;
    }
    public String getAdresse() {
        return adresse;
    }
    public void setAdresse(String adresse) {
        this.adresse = adresse;
    }
    public int getTypeEnvoi() {
        return typeEnvoi;
    }
    public void setTypeEnvoi(int typeEnvoi) {
        this.typeEnvoi = typeEnvoi;
    }
    public int getPhotoOk() {
        return photoOk;
    }
    public void setPhotoOk(int photoOk) {
        this.photoOk = photoOk;
    }
    public int getSignaOk() {
        return signaOk;
    }
    public void setSignaOk(int signaOk) {
        this.signaOk = signaOk;
    }
    public String getPlaquetteBase64() {
        return plaquetteBase64;
    }
    public void setPlaquetteBase64(String plaquetteBase64) {
        this.plaquetteBase64 = plaquetteBase64;
    }
    public int getCode2Photo() {
        return code2Photo;
    }
    public void setCode2Photo(int code2Photo) {
        this.code2Photo = code2Photo;
    }
    public String getPlaquette2Base64() {
        return plaquette2Base64;
    }
    public void setPlaquette2Base64(String plaquette2Base64) {
        this.plaquette2Base64 = plaquette2Base64;
    }
    public String getImageBase64() {
        return imageBase64;
    }
    public void setImageBase64(String imageBase64) {
        this.imageBase64 = imageBase64;
    }
}
