/*
 * Plain holder for one location record, with its coordinates, times and place.
 */
package com.mobile.pokesite.model;

public class LocationInfo {
    public int id;
    public int user_id;
    public Double latitude;
    public Double longtitude;
    public String time;
    public String now;
    public String place;
}
