/*
 * Remote client view of the LexNET session bean; each call runs the bean method with the same
 * signature.
 */
package cat.gencat.justicia.cee.ejb;

import cat.gencat.justicia.cee.model.xmlbeans.CeeNotificacioDocument;
import cat.gencat.justicia.cee.model.xmlbeans.CeeNotificacioRetornDocument;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CEELexnetEJBRemote extends EJBObject {
    public CeeNotificacioDocument conversorNotificacio(CeeNotificacioDocument docNotificacio) throws RemoteException;
    public CeeNotificacioRetornDocument enviamentNotificacio(CeeNotificacioDocument docNoti) throws RemoteException;
    /**
     * Returns 0 on success, or -1 if any lookup or update threw.
     */
    public int gestioNotificacionsPendents() throws RemoteException;
}
