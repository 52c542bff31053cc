/*
 * Carries the two columns that the state queries read, the send id and its FTP folder, filled
 * through setters by the row mapper.
 */
package cat.gencat.justicia.cee.model.ext;

/**
 * Fila del log d'enviaments a LexNET (taula CEETBNOTIFICACIONS_LEXNET).
 */
public class CeetbnotificacionsLexnet {

    private String idenvio;
    private String folder;

    public String getIdenvio() {
        return idenvio;
    }

    public void setIdenvio(String idenvio) {
        this.idenvio = idenvio;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }
}
