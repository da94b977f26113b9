/*
 * Formats numbers to at most zero, one or two decimal places, and joins collections into
 * English-style comma lists. The shared DecimalFormat instances drop trailing zeros, so
 * number2(2.0) gives "2" and number2(3.14159) gives "3.14".
 */
package com.taltevex.clientmanager;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.Collection;
import java.util.Iterator;

public class CMFormat
{
    static public final DecimalFormat NUMBER_0 = new DecimalFormat("#");
    static public final DecimalFormat NUMBER_1 = new DecimalFormat("#.#");
    static public final DecimalFormat NUMBER_2 = new DecimalFormat("#.##");

    static public String number0(double num) { return NUMBER_0.format(num); }
    static public String number1(double num) { return NUMBER_1.format(num); }
    static public String number2(double num) { return NUMBER_2.format(num); }

    
    static public String englishList(Collection c)
    {
        return englishList(c, null);
    }
    static public String englishList(Collection c, Format f)
    {
        Iterator i = c.iterator();
        String list = "";
        while(i.hasNext())
        {
            String item = (f != null ? f.format(i.next()) : i.next().toString());

            // The first item starts the list, later items get ", " and the last gets ", and ", so
            // a, b, c becomes "a, b, and c"; an empty collection returns "".
            if(!list.equals(""))
                list += (i.hasNext() ? ", " : ", and ") + item;
            else
                list = item;
        }
        
        return list;
    }
}
