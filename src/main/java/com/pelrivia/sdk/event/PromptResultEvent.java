package com.pelrivia.sdk.event;

/**
 * Posted on the EventBus by BluetoothActivity once the user has answered the Bluetooth prompt,
 * whatever the answer, so that a subscriber waiting for that answer can go on. It carries no data:
 * subscribers read the Bluetooth state themselves.
 */
public final class PromptResultEvent {

    private PromptResultEvent() {
    }

    public static PromptResultEvent create() {
        return new PromptResultEvent();
    }
}
