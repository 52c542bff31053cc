/*
 * Starts an embedded FTP server on a free localhost port whose user home is a temporary directory,
 * then points the bean at an in-memory H2 database, that port and a package size of 1 through
 * system properties before creating it through the client. Each test calls the remote bean and
 * checks the outcome with direct JDBC queries on the log table and by inspecting files in the FTP
 * directory. Every log row is found through its idMissatge, and every folder is resolved from the
 * FOLDER column.
 */
package cat.gencat.justicia.cee.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cat.gencat.justicia.cee.client.ClientCEELexnet;
import cat.gencat.justicia.cee.model.xmlbeans.CeeNotificacioDocument;
import cat.gencat.justicia.cee.model.xmlbeans.CeeNotificacioDocument.CeeNotificacio.Solicitud;
import cat.gencat.justicia.cee.model.xmlbeans.CeeNotificacioRetornDocument.CeeNotificacioRetorn.SolicitudRetorn;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.BeforeClass;
import org.junit.Test;

public class CEELexnetEJBTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the test's own
     * queries see the bean's rows.
     */
    private static final String URL = "jdbc:h2:mem:cee;DB_CLOSE_DELAY=-1";
    /**
     * H2's CONCAT skips nulls, so a single string checks the state together with any stored
     * acknowledgement and verification text.
     */
    private static final String ESTAT = "CONCAT(ESTAT, ACUSE, VERIFICACIO)";
    private static File lexnet;
    private static FtpServer ftp;
    private static CEELexnetEJBRemote ejb;

    @BeforeClass
    public static void arrencar() throws Exception {
        lexnet = Files.createTempDirectory("lexnet").toFile();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Binding port 0 finds a free port, and the socket is closed again so the FTP listener can
        // take it.
        try (ServerSocket lliure = new ServerSocket(0)) {
            listener.setPort(lliure.getLocalPort());
        }
        factory.addListener("default", listener.createListener());
        BaseUser usuari = new BaseUser();
        usuari.setName("lexnet");
        usuari.setPassword("lexnet");
        usuari.setHomeDirectory(lexnet.getPath());
        // Write permission is needed for the bean's makeDirectory and storeFile calls.
        usuari.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(usuari);
        ftp = factory.createServer();
        ftp.start();
        System.setProperty("jdbc.url", URL);
        System.setProperty("lexnet.ftp.port", String.valueOf(listener.getPort()));
        System.setProperty("lexnet.notificacionsPerPaquet", "1");
        ejb = ClientCEELexnet.crearEJB();
    }

    @Test
    public void conversorTradueixElCodiOInformaDelQueNoTeConversio() throws Exception {
        // MERGE keeps the conversion setup from failing if the row already exists.
        consulta("MERGE INTO CEETBCONVERSIO_LEXNET VALUES (?, 'LX-1')", "0801943004");
        Solicitud sol = ejb.conversorNotificacio(notificacio("C1")).getCeeNotificacio().getSolicitud();
        assertEquals(0, sol.getCodiControl());
        assertEquals("LX-1", sol.getCodiOrgan());

        CeeNotificacioDocument senseConversio = notificacio("C2");
        // No conversion row exists for 999, so a negative code and a message naming it are
        // expected.
        senseConversio.getCeeNotificacio().getSolicitud().setCodiOrgan("999");
        sol = ejb.conversorNotificacio(senseConversio).getCeeNotificacio().getSolicitud();
        assertTrue(sol.getCodiControl() < 0);
        assertTrue(sol.getDescError().contains("999"));
    }

    @Test
    public void enviamentDesaElsDocumentsIElFitxerIRegistraElLog() throws Exception {
        SolicitudRetorn ret = ejb.enviamentNotificacio(notificacio("E1")).getCeeNotificacioRetorn().getSolicitudRetornArray(0);
        assertEquals(0, ret.getCodiControl());
        assertEquals("resolucio.pdf", ret.getNomDocumentPrincipal());
        // The folder must hold the sample's documents plus the envelope XML, three entries in all.
        assertEquals(3, carpeta("E1").list().length);
    }

    @Test
    public void enviamentFallitNoDeixaLog() throws Exception {
        CeeNotificacioDocument senseprincipal = notificacio("F1");
        // Clearing the principal flag on the first attachment makes the send fail before anything
        // is logged.
        senseprincipal.getCeeNotificacio().getSolicitud().getAdjuntos().getAdjuntoArray(0).setPrincipal(false);
        assertTrue(codiEnviament(senseprincipal) < 0);

        // Suspending the server makes the FTP step fail, and resume in finally keeps later tests
        // working.
        ftp.suspend();
        try {
            assertEquals(-501, codiEnviament(notificacio("F3")));
        } finally {
            ftp.resume();
        }
        // MAX over no matching rows gives null, which proves neither failed send left a row whose
        // idMissatge starts with F.
        assertNull(log("MAX(IDENVIO)", "F%"));
    }

    @Test
    public void gestioLlegeixAcusosIVerificacionsPerPaquets() throws Exception {
        ejb.enviamentNotificacio(notificacio("G1"));
        ejb.enviamentNotificacio(notificacio("G2"));
        // Only G1 receives an acknowledgement, so G2 must end up SENSE_RESPOSTA.
        Files.write(new File(carpeta("G1"), "acuse.xml").toPath(), "<acuse/>".getBytes());
        assertEquals(0, ejb.gestioNotificacionsPendents());
        assertEquals("ACUSADA<acuse/>", log(ESTAT, "G1"));
        assertEquals("SENSE_RESPOSTA", log(ESTAT, "G2"));

        Files.write(new File(carpeta("G1"), "verificacioLectura.xml").toPath(), "<llegida/>".getBytes());
        assertEquals(0, ejb.gestioNotificacionsPendents());
        // COALESCE kept the earlier acknowledgement text when the verification was added.
        assertEquals("LLEGIDA<acuse/><llegida/>", log(ESTAT, "G1"));

        ftp.suspend();
        try {
            // With the server suspended, the management call is expected to report -1 instead of
            // throwing.
            assertEquals(-1, ejb.gestioNotificacionsPendents());
        } finally {
            ftp.resume();
        }
    }

    private static CeeNotificacioDocument notificacio(String idMissatge) throws Exception {
        // Each test loads the sample notification and gives it its own idMissatge so its log rows
        // can be told apart.
        CeeNotificacioDocument doc = CeeNotificacioDocument.Factory.parse(new File("exemples/notificacio.xml"));
        doc.getCeeNotificacio().getSolicitud().setIdMissatge(idMissatge);
        return doc;
    }

    private static int codiEnviament(CeeNotificacioDocument doc) throws Exception {
        return ejb.enviamentNotificacio(doc).getCeeNotificacioRetorn().getSolicitudRetornArray(0).getCodiControl();
    }

    private static File carpeta(String idMissatge) throws Exception {
        // FOLDER is relative to the FTP user's home, which is the temporary directory.
        return new File(lexnet, log("FOLDER", idMissatge));
    }

    private static String log(String columnes, String idMissatge) throws Exception {
        // LIKE lets a pattern such as "F%" match several messages.
        return consulta("SELECT " + columnes + " FROM CEETBNOTIFICACIONS_LEXNET WHERE IDMISSATGE LIKE ?", idMissatge);
    }

    private static String consulta(String sql, String parametre) throws Exception {
        try (Connection con = DriverManager.getConnection(URL); PreparedStatement st = con.prepareStatement(sql)) {
            st.setString(1, parametre);
            // execute returns false for statements such as MERGE, and those give null; a query
            // returns the first column of its first row.
            ResultSet rs = st.execute() ? st.getResultSet() : null;
            return rs != null && rs.next() ? rs.getString(1) : null;
        }
    }
}
