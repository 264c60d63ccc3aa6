/*
 * Plain record for one peer service; ServiceTypeComparator and WifiState.getRoleCode read its
 * type.
 */
package app.wifi2;

public final class ServiceInfo {
   public String name;
   public String address;
   public String type;
   public String description;
   public String id;
}
