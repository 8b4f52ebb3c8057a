/*
 * A named place whose coordinates are boxed, so a missing latitude or longitude stays null.
 */
package com.zentania.newsflash.common.datasets;

public class LocationData {
    public String name;
    public Double latitude;
    public Double longitude;
    public String adminArea;
}
