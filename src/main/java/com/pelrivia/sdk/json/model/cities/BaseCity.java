/*
 * Subclass of a that exposes a CityData payload. It declares no setter, so callers can only read
 * it.
 */
package com.pelrivia.sdk.json.model.cities;

import com.pelrivia.sdk.json.a;

public class BaseCity extends a {


  private CityData data;

  public CityData getData() {
    return data;
  }
}
