package cat.gencat.justicia.cee.ejb;

import cat.gencat.justicia.cee.bo.LexnetBO;
import cat.gencat.justicia.cee.model.ext.CeetbnotificacionsLexnet;
import cat.gencat.justicia.cee.model.xmlbeans.CeeNotificacioDocument;
import cat.gencat.justicia.cee.model.xmlbeans.CeeNotificacioDocument.CeeNotificacio.Solicitud.Adjuntos.Adjunto;
import cat.gencat.justicia.cee.model.xmlbeans.CeeNotificacioFitxerDocument;
import cat.gencat.justicia.cee.model.xmlbeans.CeeNotificacioRetornDocument;

import es.tsystems.common.model.util.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.SessionContext;

import net.gencat.justicia.logging.ejb.AbstractStatelessSessionBean;

import org.springframework.context.access.ContextSingletonBeanFactoryLocator;

/**
 * EJB de comunicació amb LexNET.
 */
public class CEELexnetEJBBean extends AbstractStatelessSessionBean {

    private static final long serialVersionUID = 2L;
    private LexnetBO lexnetBO;

    public CEELexnetEJBBean() {
        super();
    }

    public void onEjbCreate() {
        // The business object comes from the Spring bean factory; every method below calls through
        // it.
        lexnetBO = (LexnetBO) getBeanFactory().getBean("lexnetBO");
    }

    @Override
    public void ejbCreate() throws CreateException {
        super.ejbCreate();
    }

    /*
     * (non-Javadoc)
     * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
     */
    @Override
    public void setSessionContext(SessionContext sessionContext) {
        super.setSessionContext(sessionContext);
        // Set here because the EJB container calls setSessionContext before ejbCreate, so the
        // locator and key are in place before the bean factory is read in onEjbCreate.
        setBeanFactoryLocator(ContextSingletonBeanFactoryLocator.getInstance("classpath*:spring/beanRefContext.xml"));
        setBeanFactoryLocatorKey("serviceLayer-context");
    }

    /**
     * Conversor de codis de la notificació. En cas d'error no controlat es retorna el mateix document amb codiControl -500.
     * @param docNotificacio document de la notificació
     * @return CeeNotificacioDocument document convertit
     */
    public CeeNotificacioDocument conversorNotificacio(CeeNotificacioDocument docNotificacio) {
        // On any exception, the input document itself is changed to codiControl -500 and returned,
        // so the caller gets the same instance back.
        try {
            return lexnetBO.convertirNotificacio(docNotificacio);
        } catch (Exception e) {
            LogUtil.printaException(e);
            LogUtil.info(this, new Object[]{"Error no controlat en el conversor de codis unitari"});
            docNotificacio.getCeeNotificacio().getSolicitud().setCodiControl(-500);
            return docNotificacio;
        }
    }

    /**
     * Genera la notificació, insereix el log de l'enviament i envia els documents a LexNET.
     * Si l'enviament acaba amb error s'esborra el log de l'enviament.
     * @param docNoti document de la notificació
     * @return CeeNotificacioRetornDocument
     */
    public CeeNotificacioRetornDocument enviamentNotificacio(CeeNotificacioDocument docNoti) {
        // variables locals del metode
        CeeNotificacioRetornDocument retornDoc = CeeNotificacioRetornDocument.Factory.newInstance();
        CeeNotificacioRetornDocument.CeeNotificacioRetorn retorn;
        CeeNotificacioRetornDocument.CeeNotificacioRetorn.SolicitudRetorn solRet;
        HashMap<String, Object> map;
        CeeNotificacioRetornDocument.CeeNotificacioRetorn retornDelete;

        // generem el fitxer i el nom del directori
        try {
            // The map carries every value the later steps read: "retorn", "IDenvio", "folder",
            // "docNotiFitxer", "nomEnviament", "adjunto" and "nomDocumentPrincipal".
            map = lexnetBO.generarNotificacioLexnet(docNoti);
            // inserim el XML en retorn, i el revisem per si s'ha produit algún error comprovant el codiControl
            retornDoc.setCeeNotificacioRetorn((CeeNotificacioRetornDocument.CeeNotificacioRetorn) map.get("retorn"));
            // Index 0 is read and written in every step, so each retorn is expected to hold at
            // least one SolicitudRetorn.
            retornDoc.getCeeNotificacioRetorn().getSolicitudRetornArray(0).setIdMissatge(docNoti.getCeeNotificacio().getSolicitud().getIdMissatge());
            retornDoc.getCeeNotificacioRetorn().getSolicitudRetornArray(0).setFechaIngreso(Calendar.getInstance());
            // A negative codiControl marks failure. Returning here, before the log insert, means
            // there is no log entry to delete.
            if (retornDoc.getCeeNotificacioRetorn().getSolicitudRetornArray(0).getCodiControl() < 0)
                return retornDoc;// s'ha produït un error, tornem el retorn com a resposta

        } catch (Exception e) { // inserim a retorn un error controlat i informatiu
            LogUtil.printaException(e);
            // addNew gives a fresh retorn holding a single SolicitudRetorn, so the caller gets
            // only this -501 entry.
            retorn = retornDoc.addNewCeeNotificacioRetorn();
            solRet = retorn.addNewSolicitudRetorn();
            solRet.setIdMissatge(docNoti.getCeeNotificacio().getSolicitud().getIdMissatge());
            solRet.setFechaIngreso(Calendar.getInstance());
            solRet.setCodiControl(-501);
            solRet.setDescError("Error incontrolat al generar el missatge");
            return retornDoc;
        }

        // INI inserim el log a la base de dades
        try {
            // The log is inserted before the documents are sent, so a failed send can be undone
            // below by deleting it with the same IDenvio.
            retorn = lexnetBO.insertarLogEnviament(docNoti, (String) map.get("IDenvio"), (String) map.get("folder"));
            retorn.getSolicitudRetornArray(0).setIdMissatge(docNoti.getCeeNotificacio().getSolicitud().getIdMissatge());
            retorn.getSolicitudRetornArray(0).setFechaIngreso(Calendar.getInstance());
            retornDoc.setCeeNotificacioRetorn(retorn);
        } catch (Exception e) { // inserim a retorn un error controlat i informatiu
            LogUtil.printaException(e);
            // An insert failure returns before sending, so on this path no documents go out
            // without a log entry.
            retornDoc = CeeNotificacioRetornDocument.Factory.newInstance();
            retorn = retornDoc.addNewCeeNotificacioRetorn();
            solRet = retorn.addNewSolicitudRetorn();
            solRet.setIdMissatge(docNoti.getCeeNotificacio().getSolicitud().getIdMissatge());
            solRet.setFechaIngreso(Calendar.getInstance());
            solRet.setCodiControl(-501);
            solRet.setDescError("Error incontrolat al insertar el Log a la Base de Dades");
            return retornDoc;
        }
        // FI inserim el log a la base de dades

        // INI enviem els documents a lexnet
        try {
            retorn = lexnetBO.enviarDocumentsLexnet(docNoti, (CeeNotificacioFitxerDocument) map.get("docNotiFitxer"),
                                                    (String) map.get("nomEnviament"),
                                                    (Adjunto[]) map.get("adjunto"),
                                                    (String) map.get("folder"));
            retorn.getSolicitudRetornArray(0).setIdMissatge(docNoti.getCeeNotificacio().getSolicitud().getIdMissatge());
            retorn.getSolicitudRetornArray(0).setFechaIngreso(Calendar.getInstance());
            retorn.getSolicitudRetornArray(0).setNomDocumentPrincipal((String) map.get("nomDocumentPrincipal"));
            retornDoc.setCeeNotificacioRetorn(retorn);
        } catch (Exception e) { // inserim a retorn un error controlat i informatiu
            LogUtil.printaException(e);
            // Unlike the earlier catches, this one does not return, so the -501 entry reaches the
            // delete step below.
            retornDoc = CeeNotificacioRetornDocument.Factory.newInstance();
            retorn = retornDoc.addNewCeeNotificacioRetorn();
            solRet = retorn.addNewSolicitudRetorn();
            solRet.setIdMissatge(docNoti.getCeeNotificacio().getSolicitud().getIdMissatge());
            solRet.setFechaIngreso(Calendar.getInstance());
            solRet.setCodiControl(-501);
            solRet.setDescError("Error incontrolat enviant per FTP");
        }
        // FI enviem els documents a lexnet

        // si l'enviament ha fallat esborrem el log de l'enviament
        if (retornDoc.getCeeNotificacioRetorn().getSolicitudRetornArray(0).getCodiControl() < 0) {
            // Reached on a negative code from either enviarDocumentsLexnet or the catch above.
            retornDelete = lexnetBO.deleteLogEnviament((String) map.get("IDenvio"));
            // If the delete itself fails, its result replaces the send error, so the caller sees
            // the delete failure. A successful delete leaves the send error in place.
            if (retornDelete.getSolicitudRetornArray(0).getCodiControl() < 0) {
                retornDelete.getSolicitudRetornArray(0).setIdMissatge(docNoti.getCeeNotificacio().getSolicitud().getIdMissatge());
                retornDelete.getSolicitudRetornArray(0).setFechaIngreso(Calendar.getInstance());
                retornDoc.setCeeNotificacioRetorn(retornDelete); // tornem el retorn de l'esborrat (no el de l'error)
            }
        }
        return retornDoc;
    }

    /**
     * Obté els acusos de les notificacions pendents i de les verificacions de lectura i actualitza les notificacions per paquets.
     * @return int 0 si tot ha anat bé, -1 si s'ha produït un error
     */
    public int gestioNotificacionsPendents() {
        try {
            // All three lists are read before any update, so the groups below work on the state as
            // it was at the start of this run.
            List<CeetbnotificacionsLexnet> ceetbnotificacionsSenseResposta = lexnetBO.obtenirNotificacionsPendents(false);
            List<CeetbnotificacionsLexnet> ceetbnotificacionsNoves = lexnetBO.obtenirNotificacionsPendents(true);
            List<CeetbnotificacionsLexnet> verificacionsDeLectura = lexnetBO.obtenirNotificacionsVerificacioLectura();

            if (!ceetbnotificacionsSenseResposta.isEmpty()) {
                // obtenim dades d'aquells enviament que no han tingut resposta
                Map[] acuses = lexnetBO.obtenirAcuseLexnet(ceetbnotificacionsSenseResposta);
                int notificacionsPerPaquet = lexnetBO.obtenirNotificacionsPerPaquet();

                List<Map> acusesAEnviar = new ArrayList();

                // enviem tota la informació
                for (int i = 0; i < acuses.length; i++) {
                    acusesAEnviar.add(acuses[i]);
                    // A batch is sent when it reaches notificacionsPerPaquet or at the last entry.
                    // For example, 25 acuses with 10 per packet give calls of 10, 10 and 5. With 0
                    // or a negative size the check never matches, so everything goes in one call
                    // at the end. An empty array makes no call.
                    if (acusesAEnviar.size() == notificacionsPerPaquet || i == acuses.length - 1) {
                        lexnetBO.actualitzarNotificacio(acusesAEnviar);
                        acusesAEnviar.clear();
                    }

                }
            }

            if (!ceetbnotificacionsNoves.isEmpty()) {

                // obtenim dades d'aquells enviament nous
                Map[] acuses = lexnetBO.obtenirAcuseLexnet(ceetbnotificacionsNoves);
                int notificacionsPerPaquet = lexnetBO.obtenirNotificacionsPerPaquet();

                List<Map> acusesAEnviar = new ArrayList();

                // enviem tota la informació
                for (int i = 0; i < acuses.length; i++) {
                    acusesAEnviar.add(acuses[i]);
                    // Same batching as for the entries without a reply.
                    if (acusesAEnviar.size() == notificacionsPerPaquet || i == acuses.length - 1) {
                        lexnetBO.actualitzarNotificacio(acusesAEnviar);
                        acusesAEnviar.clear();
                    }
                }
            }

            if (!verificacionsDeLectura.isEmpty()) {
                // obtenim dades d'aquells que tenen verificaciions de lectura
                Map[] acuses = lexnetBO.obtenirAcuseLexnetVerificacioLectura(verificacionsDeLectura);
                int notificacionsPerPaquet = lexnetBO.obtenirNotificacionsPerPaquet();

                List<Map> acusesAEnviar = new ArrayList();

                // enviem tota la informació
                for (int i = 0; i < acuses.length; i++) {
                    acusesAEnviar.add(acuses[i]);
                    // Same batching, applied to the read verifications.
                    if (acusesAEnviar.size() == notificacionsPerPaquet || i == acuses.length - 1) {
                        lexnetBO.actualitzarNotificacio(acusesAEnviar);
                        acusesAEnviar.clear();
                    }
                }
            }

            return 0;
        } catch (Exception ex) {
            // Any exception stops the remaining groups and returns -1. Batches already passed to
            // actualitzarNotificacio are not undone here.
            LogUtil.printaException(ex);
            return -1;
        }
    }

}
