/*
 * Sorts RingItem entries by rating in descending order: a higher rating sorts first, and equal
 * ratings compare as zero.
 */
package ru.dalnoto.childsongs;

import java.util.Comparator;

public class RingsRateComparator implements Comparator<RingItem>
{
    public int compare(RingItem one, RingItem two)
    {
        int res = 1;
        if (one.getRating()<two.getRating()){res = 1;}
        else if (one.getRating() == two.getRating()){res = 0;}
        else if (one.getRating() > two.getRating()){res = -1;}
        return res;
    }
}
