/*
 * Turns core operators into web operators through the private CoreWebOperator, which also
 * implements OperatorInternal so the core operator can be got back. When serialized,
 * CoreWebOperator writes only the login name. On reading, it looks the operator up again: the root
 * operator when the name matches, otherwise by name. Equality and hashing also rest on the login
 * name alone.
 */
package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.common.CJException;
import com.callazo.green.addonsupport.web.Link;
import com.callazo.green.addonsupport.web.UITree;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.directaccess.OperatorInternal;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Makes web operators.
 */
public class WebOperatorFactory {
    private WebOperatorFactory() {
    }

    /** The web operator of a core operator. */
    @NotNull
    public static WebOperator createFromCoreOperator(@NotNull Operator operator) {
        return new CoreWebOperator(operator);
    }

    /**
     * A web operator backed by a core operator. Serialized, it keeps only the login name; read
     * back, it is joined to the core operator of that name again, and fails when there is none.
     */
    private static final class CoreWebOperator implements WebOperator, OperatorInternal, Serializable {
        private static final long serialVersionUID = 1L;

        private final String loginName;
        /**
         * Transient, so it is not written out; readObject fills it again after deserialization.
         */
        private transient Operator operator;

        CoreWebOperator(Operator operator) {
            this.operator = operator;
            // The login name is captured once here and is the only serialized state.
            this.loginName = operator.getLoginName();
        }

        public Operator getCoreOperator() {
            return operator;
        }

        public String getLoginName() {
            return loginName;
        }

        public String getDisplayName() {
            return operator.getDisplayName();
        }

        /**
         * Always the system locale, whichever operator this is.
         */
        public Locale getLocale() {
            return LanguageManager.getSystemLocale();
        }

        /** The core operator's start location (see Operator.getStartLocation), in the tree it lies in. */
        public Link getStartLocation() {
            // The data session is closed by try-with-resources. A database error yields null, the
            // default start location.
            try (CoreDataSession session = CoreDataSession.open()) {
                String path = operator.getStartLocation(session).getPath();
                // The tree is chosen by prefix: a path starting with "/trees/network" goes to NET,
                // and any other path goes to GEO.
                return Link.createLink(path.startsWith(UITree.NET.getRootPath()) ? UITree.NET : UITree.GEO, path);
            } catch (CoreDatabaseException e) {
                return null;
            }
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            // The root operator is matched by login name before any lookup by name.
            Operator root = Operator.getRootOperator();
            if (root.getLoginName().equals(loginName)) {
                operator = root;
                return;
            }
            try {
                operator = Operator.getOperator(loginName);
            } catch (CJException e) {
                // A failed lookup becomes an InvalidObjectException with the original cause, so
                // deserialization fails instead of leaving a null operator.
                InvalidObjectException failure = new InvalidObjectException("No operator " + loginName);
                failure.initCause(e);
                throw failure;
            }
        }

        @Override
        public boolean equals(Object o) {
            // Equal when the login names match, consistent with hashCode.
            return o instanceof CoreWebOperator && ((CoreWebOperator) o).loginName.equals(loginName);
        }

        @Override
        public int hashCode() {
            return loginName.hashCode();
        }

        @Override
        public String toString() {
            // Uses the display name, which needs the core operator to be present.
            return getDisplayName();
        }
    }
}
