/*
 * Translates a notification's organ code through the CEETBCONVERSIO_LEXNET table, prepares a
 * LexNET send (a random UUID, a folder named ENV_ plus that id, and an envelope XML that lists
 * every attachment name), logs it in CEETBNOTIFICACIONS_LEXNET as NOVA, and uploads the documents
 * and then the envelope by FTP. Pending rows are later read back by state, and each row's folder
 * is checked over FTP for an acknowledgement or read-verification file. The resulting maps feed
 * one batch update that moves NOVA or SENSE_RESPOSTA rows to ACUSADA and ACUSADA rows to LLEGIDA.
 * Each FTP operation opens its own connection through connectar and closes it in a finally block.
 * Outcomes are reported as CeeNotificacioRetorn objects whose codiControl is 0 on success and
 * negative on error.
 */
package cat.gencat.justicia.cee.bo;

import cat.gencat.justicia.cee.model.ext.CeetbnotificacionsLexnet;
import cat.gencat.justicia.cee.model.xmlbeans.CeeNotificacioDocument;
import cat.gencat.justicia.cee.model.xmlbeans.CeeNotificacioDocument.CeeNotificacio.Solicitud;
import cat.gencat.justicia.cee.model.xmlbeans.CeeNotificacioDocument.CeeNotificacio.Solicitud.Adjuntos.Adjunto;
import cat.gencat.justicia.cee.model.xmlbeans.CeeNotificacioFitxerDocument;
import cat.gencat.justicia.cee.model.xmlbeans.CeeNotificacioRetornDocument.CeeNotificacioRetorn;

import es.tsystems.common.model.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

/** Conversió de codis, enviament per FTP a LexNET amb el log a la base de dades, i lectura dels acusos. */
public class LexnetBO {

    /**
     * File names looked for inside each send folder: the acknowledgement moves a row to ACUSADA,
     * and the read verification moves an ACUSADA row to LLEGIDA.
     */
    public static final String FITXER_ACUSE = "acuse.xml";
    public static final String FITXER_VERIFICACIO_LECTURA = "verificacioLectura.xml";

    /**
     * Values stored in the ESTAT column; a row starts as NOVA, becomes ACUSADA or SENSE_RESPOSTA
     * after an acknowledgement check, and an ACUSADA row becomes LLEGIDA once its verification
     * file appears.
     */
    public static final String ESTAT_NOVA = "NOVA";
    public static final String ESTAT_SENSE_RESPOSTA = "SENSE_RESPOSTA";
    public static final String ESTAT_ACUSADA = "ACUSADA";
    public static final String ESTAT_LLEGIDA = "LLEGIDA";

    private final JdbcTemplate jdbcTemplate;
    private final String ftpHost;
    private final int ftpPort;
    private final String ftpUsuari;
    private final String ftpPassword;
    /**
     * Only handed out through obtenirNotificacionsPerPaquet; this class never splits lists by this
     * size itself.
     */
    private final int notificacionsPerPaquet;

    public LexnetBO(DataSource dataSource, String ftpHost, int ftpPort, String ftpUsuari, String ftpPassword,
            int notificacionsPerPaquet) {
        // A single template built from the DataSource serves every query and update in the class.
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.ftpHost = ftpHost;
        this.ftpPort = ftpPort;
        this.ftpUsuari = ftpUsuari;
        this.ftpPassword = ftpPassword;
        this.notificacionsPerPaquet = notificacionsPerPaquet;
    }

    /** Tradueix el codi d'òrgan al de LexNET; un codi sense conversió dóna codiControl negatiu i descError. */
    public CeeNotificacioDocument convertirNotificacio(CeeNotificacioDocument doc) {
        Solicitud sol = doc.getCeeNotificacio().getSolicitud();
        // Every matching row is returned, but only the first is used when a CEE code has several
        // conversions.
        List<String> codis = jdbcTemplate.queryForList("SELECT CODI_LEXNET FROM CEETBCONVERSIO_LEXNET WHERE CODI_CEE = ?",
                String.class, sol.getCodiOrgan());
        if (codis.isEmpty()) {
            // Example: codiOrgan "999" with no row gives codiControl -1 and a descError naming
            // 999, while codiOrgan keeps its original value.
            sol.setCodiControl(-1);
            sol.setDescError("No hi ha conversió a LexNET per al codi " + sol.getCodiOrgan());
        } else {
            // Overwrites the CEE code inside the given document, and that same object is returned,
            // so the caller's document is changed as well.
            sol.setCodiOrgan(codis.get(0));
            sol.setCodiControl(0);
        }
        return doc;
    }

    /** Genera l'identificador, la carpeta i el fitxer de l'enviament; sense document principal, retorn negatiu. */
    public HashMap<String, Object> generarNotificacioLexnet(CeeNotificacioDocument doc) {
        HashMap<String, Object> map = new HashMap<>();
        Solicitud sol = doc.getCeeNotificacio().getSolicitud();
        // A missing Adjuntos element counts as no attachments, which then ends in the no-principal
        // error below.
        Adjunto[] adjuntos = sol.getAdjuntos() == null ? new Adjunto[0] : sol.getAdjuntos().getAdjuntoArray();
        String nomDocumentPrincipal = null;
        // If several attachments are marked principal, the last one in the array wins.
        for (Adjunto adjunto : adjuntos)
            if (adjunto.getPrincipal())
                nomDocumentPrincipal = adjunto.getNom();
        if (nomDocumentPrincipal == null) {
            // On this path the map holds only "retorn", so callers must check its code before
            // reading the other keys.
            map.put("retorn", retorn(-1, "La notificació no té document principal"));
            return map;
        }
        // A random UUID keeps the folder and envelope names unique even when the same idMissatge
        // is sent twice.
        String idEnvio = UUID.randomUUID().toString();
        CeeNotificacioFitxerDocument docFitxer = CeeNotificacioFitxerDocument.Factory.newInstance();
        CeeNotificacioFitxerDocument.CeeNotificacioFitxer fitxer = docFitxer.addNewCeeNotificacioFitxer();
        fitxer.setIDenvio(idEnvio);
        fitxer.setIdMissatge(sol.getIdMissatge());
        fitxer.setCodiOrgan(sol.getCodiOrgan());
        fitxer.setDestinatari(sol.getDestinatari());
        // All attachments are listed in the envelope, including the principal one.
        for (Adjunto adjunto : adjuntos)
            fitxer.addNomDocument(adjunto.getNom());
        map.put("retorn", retorn(0, null));
        map.put("IDenvio", idEnvio);
        // Example: id "abc" gives folder "ENV_abc" and envelope "abc.xml"; the keys IDenvio,
        // folder, docNotiFitxer, nomEnviament and adjunto match what insertarLogEnviament and
        // enviarDocumentsLexnet take.
        map.put("folder", "ENV_" + idEnvio);
        map.put("docNotiFitxer", docFitxer);
        map.put("nomEnviament", idEnvio + ".xml");
        map.put("adjunto", adjuntos);
        map.put("nomDocumentPrincipal", nomDocumentPrincipal);
        return map;
    }

    /**
     * Inserts the row as NOVA with the current time; a database error is not caught and
     * propagates, so this method only ever returns code 0.
     */
    public CeeNotificacioRetorn insertarLogEnviament(CeeNotificacioDocument doc, String idEnvio, String folder) {
        jdbcTemplate.update("INSERT INTO CEETBNOTIFICACIONS_LEXNET (IDENVIO, IDMISSATGE, FOLDER, ESTAT, DATA_ENVIAMENT) "
                + "VALUES (?, ?, ?, ?, ?)", idEnvio, doc.getCeeNotificacio().getSolicitud().getIdMissatge(),
                folder, ESTAT_NOVA, new Timestamp(System.currentTimeMillis()));
        return retorn(0, null);
    }

    /** Desa per FTP a la carpeta de l'enviament cada document i després el fitxer de l'enviament. */
    public CeeNotificacioRetorn enviarDocumentsLexnet(CeeNotificacioDocument doc, CeeNotificacioFitxerDocument fitxer,
            String nomEnviament, Adjunto[] adjuntos, String folder) throws IOException {
        // A refused login yields code -1 here, whereas an unreachable host throws the IOException
        // from connectar.
        FTPClient ftp = connectar();
        if (ftp == null)
            return retorn(-1, "El servidor FTP de LexNET ha refusat l'accés");
        try {
            // The result of makeDirectory is ignored; if the folder cannot be created, the
            // following storeFile calls fail and report it.
            ftp.makeDirectory(folder);
            // The first failed upload returns -2 with the server reply at once; files already
            // stored stay on the server, and the envelope is not written.
            for (Adjunto adjunto : adjuntos)
                if (!ftp.storeFile(folder + "/" + adjunto.getNom(), new ByteArrayInputStream(adjunto.getContingut())))
                    return retorn(-2, "No s'ha pogut desar " + adjunto.getNom() + ": " + ftp.getReplyString());
            // The envelope is written only after every document was stored, as UTF-8 bytes of the
            // XML text.
            boolean desat = ftp.storeFile(folder + "/" + nomEnviament, new ByteArrayInputStream(fitxer.xmlText().getBytes("UTF-8")));
            return desat ? retorn(0, null) : retorn(-2, "No s'ha pogut desar " + nomEnviament + ": " + ftp.getReplyString());
        } finally {
            // Running in finally, this closes the connection on early returns and on exceptions
            // too.
            ftp.disconnect();
        }
    }

    /** Esborra l'enviament del log; un error es torna com a codiControl negatiu. */
    public CeeNotificacioRetorn deleteLogEnviament(String idEnvio) {
        // Any exception is logged and turned into code -1 that names the send id instead of
        // propagating.
        try {
            jdbcTemplate.update("DELETE FROM CEETBNOTIFICACIONS_LEXNET WHERE IDENVIO = ?", idEnvio);
            return retorn(0, null);
        } catch (Exception e) {
            LogUtil.printaException(e);
            return retorn(-1, "Error esborrant el log de l'enviament " + idEnvio);
        }
    }

    /** @param noves true per a les notificacions noves, false per a les que no tenen resposta */
    public List<CeetbnotificacionsLexnet> obtenirNotificacionsPendents(boolean noves) {
        // true selects NOVA rows; false selects SENSE_RESPOSTA rows, which are checked again.
        return perEstat(noves ? ESTAT_NOVA : ESTAT_SENSE_RESPOSTA);
    }

    public List<CeetbnotificacionsLexnet> obtenirNotificacionsVerificacioLectura() {
        return perEstat(ESTAT_ACUSADA);
    }

    /** Llegeix de LexNET l'acuse de cada notificació: acusada amb el seu text si n'hi ha, si no sense resposta. */
    public Map[] obtenirAcuseLexnet(List<CeetbnotificacionsLexnet> notificacions) throws IOException {
        // Found file: state ACUSADA with its text under "acuse"; missing file: SENSE_RESPOSTA and
        // no text.
        return llegirFitxers(notificacions, FITXER_ACUSE, ESTAT_ACUSADA, ESTAT_SENSE_RESPOSTA, "acuse");
    }

    /** Llegeix de LexNET la verificació de lectura: llegida amb el seu text si n'hi ha, si no continua acusada. */
    public Map[] obtenirAcuseLexnetVerificacioLectura(List<CeetbnotificacionsLexnet> notificacions) throws IOException {
        // Found file: state LLEGIDA with its text under "verificacio"; missing file: the row stays
        // ACUSADA.
        return llegirFitxers(notificacions, FITXER_VERIFICACIO_LECTURA, ESTAT_LLEGIDA, ESTAT_ACUSADA, "verificacio");
    }

    public int obtenirNotificacionsPerPaquet() {
        return notificacionsPerPaquet;
    }

    /** Actualitza en un sol batch l'estat i el text de l'acuse o de la verificació de cada notificació. */
    public void actualitzarNotificacio(List<Map> paquet) {
        // Each array follows the placeholder order of the update: estat, acuse, verificacio,
        // IDenvio.
        List<Object[]> files = new ArrayList<>();
        for (Map notificacio : paquet)
            files.add(new Object[]{notificacio.get("estat"), notificacio.get("acuse"), notificacio.get("verificacio"),
                    notificacio.get("IDenvio")});
        // A key absent from a map becomes null, and COALESCE then keeps the stored column; for
        // example, {estat LLEGIDA, verificacio text} updates VERIFICACIO and leaves ACUSE as it
        // was.
        jdbcTemplate.batchUpdate("UPDATE CEETBNOTIFICACIONS_LEXNET SET ESTAT = ?, ACUSE = COALESCE(?, ACUSE), "
                + "VERIFICACIO = COALESCE(?, VERIFICACIO) WHERE IDENVIO = ?", files);
    }

    private List<CeetbnotificacionsLexnet> perEstat(String estat) {
        // BeanPropertyRowMapper fills idenvio and folder from the IDENVIO and FOLDER columns
        // through their setters.
        return jdbcTemplate.query("SELECT IDENVIO, FOLDER FROM CEETBNOTIFICACIONS_LEXNET WHERE ESTAT = ?",
                new BeanPropertyRowMapper<>(CeetbnotificacionsLexnet.class), estat);
    }

    /**
     * One connection serves the whole list, and result i belongs to notificacions.get(i); an empty
     * list still connects and returns an empty array.
     */
    private Map[] llegirFitxers(List<CeetbnotificacionsLexnet> notificacions, String nomFitxer, String estatTrobat,
            String estatNoTrobat, String clauText) throws IOException {
        FTPClient ftp = connectar();
        if (ftp == null)
            throw new IOException("El servidor FTP de LexNET ha refusat l'accés");
        try {
            Map[] resultat = new Map[notificacions.size()];
            for (int i = 0; i < resultat.length; i++) {
                Map<String, Object> map = new HashMap<>();
                map.put("IDenvio", notificacions.get(i).getIdenvio());
                // A fresh buffer for each row keeps one file's bytes from leaking into the next.
                ByteArrayOutputStream contingut = new ByteArrayOutputStream();
                // retrieveFile returns false when the file is absent or the transfer fails, and
                // both cases take the not-found state without a text key.
                if (ftp.retrieveFile(notificacions.get(i).getFolder() + "/" + nomFitxer, contingut)) {
                    map.put("estat", estatTrobat);
                    // The file bytes are decoded as UTF-8 before they are stored in the text
                    // column.
                    map.put(clauText, contingut.toString("UTF-8"));
                } else {
                    map.put("estat", estatNoTrobat);
                }
                resultat[i] = map;
            }
            return resultat;
        } finally {
            ftp.disconnect();
        }
    }

    /** @return el client connectat en mode binari i passiu, o null si el servidor refusa l'usuari */
    private FTPClient connectar() throws IOException {
        FTPClient ftp = new FTPClient();
        // An unreachable host makes connect throw IOException, which reaches the caller.
        ftp.connect(ftpHost, ftpPort);
        // When the server rejects the login, the socket is closed and null returned; callers turn
        // that into code -1 or an IOException.
        if (!ftp.login(ftpUsuari, ftpPassword)) {
            ftp.disconnect();
            return null;
        }
        // Passive mode plus binary type so PDFs and other attachments are transferred byte for
        // byte.
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        return ftp;
    }

    /**
     * Builds a reply with exactly one SolicitudRetorn; descError is set only when a message is
     * given.
     */
    private static CeeNotificacioRetorn retorn(int codiControl, String descError) {
        CeeNotificacioRetorn retorn = CeeNotificacioRetorn.Factory.newInstance();
        retorn.addNewSolicitudRetorn().setCodiControl(codiControl);
        if (descError != null)
            retorn.getSolicitudRetornArray(0).setDescError(descError);
        return retorn;
    }
}
