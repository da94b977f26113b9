/*
 * Treats a string of letters and digits as a counter and steps it up or down. Like an odometer, it
 * carries from the rightmost character leftward, and each character wraps within its own class:
 * digits, upper-case letters or lower-case letters. The constructors seed a buffer and optionally
 * apply steps. incrementOne does one step, using the wrap helpers when a character overflows, and
 * toString reads the result. The static helpers replace, locate and insert substrings and do not
 * touch any instance.
 */
package com.callazo.salamander.common;

import java.util.Iterator;
import java.util.Vector;

public class IncrementString
{
  /**
   * Kept equal to buffer after each character is handled, so the backward scan always reads the
   * current text.
   */
  private String originalString;
  private StringBuffer buffer;
  private int maxSize;
  private int operation;
  /**
   * Set when a non-alphanumeric character is met; the buffer is then emptied.
   */
  private boolean invalidStringIncrement = false;

  private IncrementString ()
  {
  }
  public IncrementString(String initialString)
  {
    originalString = initialString;
    buffer = new StringBuffer(initialString);
  }
  public IncrementString(String initialString, boolean increment)
  {
    originalString = initialString;
    buffer = new StringBuffer(initialString);
    incrementOne(increment);
  }
  /**
   * When increment is true and count is zero or negative, no step is taken; when decrementing,
   * count single steps are run.
   */
  public IncrementString(String initialString, boolean increment, int count)
  {
    originalString = initialString;
    buffer = new StringBuffer(initialString);
    if (increment)
    {
      incrementMany(count);
    }
    else
    {
      for (int x = 0; x < count; x ++)
      {
        incrementOne(false);
      }
    }
  }

  public String toString ()
  {
    return buffer.toString ();
  }
  
  /**
   * Replaces every occurrence, scanning left to right; an empty inString or replaceMe returns
   * inString unchanged. Example with "aXa", replacing "a" by "aa": the match at 0 gives "aaXa",
   * and the search resumes at 2, past the inserted text. The next match is at 3, so the result is
   * "aaXaa".
   */
  public static String stringReplace (String inString, String replaceMe, String withMe)
  {
    if (!(inString.length () == 0) && // if inString is empty, don't change it.
        !(replaceMe.length () == 0)) // if replaceMe is empty then just return inString
      {
      int index = 0;
      int i = 0;
      String modifiedString = "";
      String tempString = inString;
      
      do
      {
        i = inString.indexOf (replaceMe, index);
        if(i != -1)
        {
          modifiedString = inString.substring (0, i);
          modifiedString += withMe;
          index = i + replaceMe.length ();
          tempString = inString.substring (index);
          modifiedString += tempString;
          // continue searching right after the inserted replacement
          index = index - replaceMe.length () + withMe.length ();
          inString = modifiedString;
        }
      }while (i != -1);
    }
    return inString;
  }

  /**
   * Returns the Integer start positions of non-overlapping matches, so "aaaa" searched for "aa"
   * gives [0, 2]. An empty pattern gives an empty Vector.
   */
  public static Vector getSubstringOccurrences (String inString, String replaceMe)
  {
    Vector v = new Vector ();
    int startLoc = 0;
    int i = 0;

    do
    {
      if (replaceMe.length () == 0)
        break;
      i = inString.indexOf (replaceMe, startLoc);
      if (i != -1)
      {
        v.add (new Integer (i));
        startLoc = i + replaceMe.length ();
      }
    } while (i != -1);
    return v;
  }

  /**
   * Inserts at each index in iteration order, against the text already modified, so earlier
   * insertions shift later positions. Example: "abcd" with "-" at [1, 2] becomes "a-bcd" and then
   * "a--bcd".
   */
  public static String insertSubstringAtIndices (String inString, String insertMe, Vector indexes)
  {
    Iterator index = indexes.iterator ();
    StringBuffer returnMe = new StringBuffer (inString);

    while (index.hasNext ())
    {
      Integer i = (Integer)index.next ();
      returnMe.insert(i.intValue(), insertMe);
    }
    return returnMe.toString ();
  }

  /**
   * Runs incrementOne(true) number times; an empty string, or a number of zero or less, leaves the
   * value as is.
   */
  public void incrementMany (int number)
  {
    boolean increment = true;
    if(originalString.length() > 0)
    {
      if (number > 0)
      {
        for (int x = 0; x < number; x ++)
        {
          if (number > 0)
          {
            increment = true;
          }
          else
          {
            increment = false;
          }
          incrementOne(increment);
        }
      }
    }
  }
  
  
  /**
   * Performs one step by walking from the last character leftward until a character changes
   * without wrapping. Example: "19" stepped up wraps '9' to '0', then turns '1' into '2', giving
   * "20". An empty string never enters the loop, so nothing changes.
   */
  public void incrementOne(boolean increment)
  {
    maxSize = originalString.length() - 1;
    if (increment)
    { 
      operation = 1;
    }
    else
    {
      operation = -1;
    }
    int index = maxSize;
    char ch;
    boolean complete = false;
    // Reset on every step, so only the current step can be marked invalid.
    invalidStringIncrement = false;
    for (;index >= 0 && invalidStringIncrement == false && complete == false;index --)
    {
      ch = originalString.charAt(index);
      if(Character.isLetterOrDigit(ch) == false)
      {
        //A non alphanumeric character makes the string invalid, so clear it
        invalidStringIncrement = true;
        buffer.setLength(0);
      }
      else
      {
        char nextInSequence = ch;
        nextInSequence += operation;

        // Example: "10" stepped down wraps '0' to '9', giving "19"; then '1' becomes '0' at index
        // 0 and is deleted, giving "9".
        if(Character.isLetterOrDigit(nextInSequence))
        {
          complete = true;
          // if we just decremented a '1' to '0', get rid of it
          if (Character.isDigit(nextInSequence) && (index == 0) && (nextInSequence == '0'))
          {
            buffer.deleteCharAt(0);
          }
          else
          {
            buffer.setCharAt(index, nextInSequence);
          }
        }
        else
        {
          complete = handleWrapAround(index, ch);
        }
      }
      // Resyncing after each character means a cleared buffer makes every later step a no-op. An
      // insertion or deletion at index 0 always sets complete, so the loop ends before the shifted
      // indices are used.
      originalString = buffer.toString();
    }
  }
  /**
   * Chooses the carry rule from the direction stored in operation by incrementOne.
   */
  private boolean handleWrapAround(int index, char ch)
  {
    if (operation > 0)
    {
      return handleIncreasingCharacter(index, ch);
    }
    else
    {
      return handleDecreasingCharacter(index, ch);
    }
  }
  
  /**
   * Resets the character to the lowest of its class ('0', 'A' or 'a'); adding operation and then
   * subtracting one cancels out on this path. At index 0 the string grows by a leading '1', 'A' or
   * 'a', so "9" becomes "10" and "z" becomes "aa". Elsewhere it returns false so the carry
   * continues to the left.
   */
  private boolean handleIncreasingCharacter(int index, char ch)
  {
    boolean complete = false;
    char newChar;
    if (index <= maxSize && Character.isLetterOrDigit(ch))
    {
      if(Character.isDigit(ch))
        newChar = '0';
      else if(Character.isUpperCase(ch))
        newChar = 'A';
      else
        newChar = 'a';

      newChar = (char)(newChar + operation);
      newChar --;

      buffer.setCharAt(index, newChar);
      if(index == 0)
      {
        if(Character.isDigit(ch))
          newChar = '1';
        else if(Character.isUpperCase(ch))
          newChar = 'A';
        else
          newChar = 'a';

        buffer.insert(0, newChar);
        complete = true;
      }
    }
    else
    {
      invalidStringIncrement = true;
      complete = true;
    }
    return complete;
  }
   
  /**
   * Sets the character to the highest of its class ('9', 'Z' or 'z'). At index 0 that character is
   * then removed, so "a" stepped down becomes "" and "A0" becomes "9".
   */
  private boolean handleDecreasingCharacter(int index, char ch)
  {
    boolean complete = false;
    char newChar;
    if (index <= maxSize && Character.isLetterOrDigit(ch))
    {
      if(Character.isDigit(ch))
        newChar = '9';
      else if(Character.isUpperCase(ch))
        newChar = 'Z';
      else
        newChar = 'z';
  
      newChar = (char)(newChar + operation);
      newChar ++;
      buffer.setCharAt(index, newChar);
      if(index == 0)
      {
        buffer.deleteCharAt(0);
        complete = true;
      } 
    }
    else
    {
      invalidStringIncrement = true;
      complete = true;
    }
    return complete;
  }

}
