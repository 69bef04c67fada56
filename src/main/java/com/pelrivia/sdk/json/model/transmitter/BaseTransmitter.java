/*
 * Subclass of a that holds one TransmitterData payload, exposed through a plain getter and setter
 * pair.
 */
package com.pelrivia.sdk.json.model.transmitter;

import com.pelrivia.sdk.json.a;

public class BaseTransmitter extends a {

  private TransmitterData data;

  public TransmitterData getData() {
    return data;
  }

  public void setData(TransmitterData data) {
    this.data = data;
  }

}
