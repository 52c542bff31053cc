package cat.gencat.justicia.cee.client;

import cat.gencat.justicia.cee.ejb.CEELexnetEJBRemote;
import cat.gencat.justicia.cee.ejb.CEELexnetEJBRemoteHome;
import cat.gencat.justicia.cee.model.xmlbeans.CeeNotificacioDocument;

import java.io.File;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Substitut de l'aplicació de notificacions: arrenca OpenEJB incrustat i crida el mètode remot indicat (conversor,
 * enviament o gestio) amb el document CeeNotificacio del fitxer indicat.
 */
public final class ClientCEELexnet {

    public static CEELexnetEJBRemote crearEJB() throws Exception {
        Properties props = new Properties();
        props.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
        return ((CEELexnetEJBRemoteHome) new InitialContext(props).lookup("CEELexnetEJBRemoteHome")).create();
    }

    public static void main(String[] args) throws Exception {
        CEELexnetEJBRemote ejb = crearEJB();
        if ("gestio".equals(args[0])) {
            System.out.println(ejb.gestioNotificacionsPendents());
            return;
        }
        CeeNotificacioDocument doc = CeeNotificacioDocument.Factory.parse(new File(args[1]));
        System.out.println("conversor".equals(args[0]) ? ejb.conversorNotificacio(doc) : ejb.enviamentNotificacio(doc));
    }
}
