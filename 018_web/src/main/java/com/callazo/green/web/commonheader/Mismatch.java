/*
 * One row of a field-versus-database comparison, holding a label, the server value and the field
 * value, with different computed once at construction.
 */
package com.callazo.green.web.commonheader;

public class Mismatch {
        public static Mismatch SPACER = new Mismatch("", "","");
        public String label;
        public String server;
        public String field;
        public boolean different;
        public String resolution;
        public Mismatch(String label, String server, String field)
        {
            this.label = label;
            this.server = server;
            this.field = field;
            // Null-aware: both null counts as equal, one null as different.
            if ( server == null )
                different = field !=null;
            else
                different = !server.equals(field);
        }
    }
