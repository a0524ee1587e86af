/*
 * Orders RingItem entries alphabetically by title, ignoring case by lowercasing both titles first.
 */
package ru.dalnoto.childsongs;

import java.util.Comparator;

public class RingsTitleComparator implements Comparator<RingItem>
{
    public int compare(RingItem one, RingItem two)
    {
      return one.getTitle().toLowerCase().compareTo(two.getTitle().toLowerCase());
    }
}
