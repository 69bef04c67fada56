package com.pelrivia.sdk.util;

import com.pelrivia.sdk.json.model.transmitter.Transmitter;

/**
 * Pairs one transmitter with a countdown in milliseconds. The transmitter is set only at
 * construction; only the time left changes afterwards.
 */
public class TransmitterTimer {
  private Transmitter transmitter;

  private long timeLeft; //in MS

  public TransmitterTimer(final Transmitter transmitter, final long timeLeft) {
    this.transmitter = transmitter;
    this.timeLeft = timeLeft;
  }

  /**
   * reduceTimeLeft, subtract the given milliseconds from the time left
   *
   * @param millis
   */
  public void reduceTimeLeft(final long millis) {
    // There is no floor at zero: 500 left minus 800 gives -300.
    this.timeLeft -= millis;
  }

  /**
   * getTransmitter, get current transmitter associated to the timer
   *
   * @return transmitter
   */
  public Transmitter getTransmitter() {
    return transmitter;
  }

  /**
   * getTimeLeft, get the milliseconds left
   *
   * @return timeLeft
   */
  public long getTimeLeft() {
    return timeLeft;
  }

  /**
   * setTimeLeft, set the milliseconds left
   */
  public void setTimeLeft(final long timeLeft) {
    this.timeLeft = timeLeft;
  }
}
