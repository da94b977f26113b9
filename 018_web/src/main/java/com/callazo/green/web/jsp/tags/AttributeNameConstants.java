package com.callazo.green.web.jsp.tags;

/**
 * What the control tags share about their attributes.
 */
public interface AttributeNameConstants {

    /**
     * The scaling factor attribute of a control: a number, or a quotient or product of two
     * ("1/60", "60*60").
     */
    final class ScalingFactorValue {

        private ScalingFactorValue() {
        }

        /**
         * @return the factor as a number's text; "1" for none or for text that is not a factor
         */
        public static String passiveEvalToFactor(String factor) {
            if (factor == null || factor.trim().length() == 0) {
                return "1";
            }
            String text = factor.trim();
            try {
                int op = Math.max(text.indexOf('/'), text.indexOf('*'));
                double value;
                if (op > 0) {
                    double left = Double.parseDouble(text.substring(0, op).trim());
                    double right = Double.parseDouble(text.substring(op + 1).trim());
                    value = text.charAt(op) == '/' ? left / right : left * right;
                } else {
                    value = Double.parseDouble(text);
                }
                if (Double.isNaN(value) || Double.isInfinite(value) || value == 0) {
                    return "1";
                }
                return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
            } catch (NumberFormatException e) {
                return "1";
            }
        }
    }
}
