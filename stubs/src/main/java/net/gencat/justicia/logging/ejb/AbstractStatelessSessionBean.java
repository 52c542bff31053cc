package net.gencat.justicia.logging.ejb;

/** Substitut de la classe base del framework de logging, que no es pot obtenir: només hereta la de Spring. */
public abstract class AbstractStatelessSessionBean extends org.springframework.ejb.support.AbstractStatelessSessionBean {
}
