/*
 * Orders ServiceInfo entries so that types a and f, ranked 1, come before all others, ranked 0.
 * Example: left a and right x give 0 - 1 = -1, so left sorts first; equal ranks give 0.
 */
package app.wifi2;

import java.util.Comparator;

public final class ServiceTypeComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      ServiceInfo left = (ServiceInfo)first;
      ServiceInfo right = (ServiceInfo)second;
      byte leftRank = 0;
      byte rightRank;
      if (!right.type.equals("a") && !right.type.equals("f")) {
         rightRank = 0;
      } else {
         rightRank = 1;
      }

      if (left.type.equals("a") || left.type.equals("f")) {
         leftRank = 1;
      }

      return rightRank - leftRank;
   }
}
