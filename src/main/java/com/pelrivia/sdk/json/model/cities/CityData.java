/*
 * Holds a list of City items, offered through getCities with no setter.
 */
package com.pelrivia.sdk.json.model.cities;

import java.util.List;

public class CityData {

  private List<City> cities;

  public List<City> getCities() {
    return cities;
  }
}
