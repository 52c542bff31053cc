/*
 * Remote home through which clients get a LexNET bean reference via create().
 */
package cat.gencat.justicia.cee.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CEELexnetEJBRemoteHome extends EJBHome {
    public CEELexnetEJBRemote create() throws CreateException, RemoteException;
}
