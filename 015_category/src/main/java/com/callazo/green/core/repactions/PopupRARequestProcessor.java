package com.callazo.green.core.repactions;

import com.callazo.green.common.CJProduct;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Hands popup messages to the popup recipients: the user interfaces that show popups (they add
 * themselves while they run).
 */
public class PopupRARequestProcessor {
    private static final List<Consumer<String>> recipients = new CopyOnWriteArrayList<Consumer<String>>();

    private PopupRARequestProcessor() {
    }

    public static void addRecipient(Consumer<String> recipient) {
        recipients.add(recipient);
    }

    public static void removeRecipient(Consumer<String> recipient) {
        recipients.remove(recipient);
    }

    /** Shows the message at every popup recipient; one that fails is logged and skipped. */
    public static void sendMessageToAll(String message) {
        for (Consumer<String> recipient : recipients) {
            try {
                recipient.accept(message);
            } catch (RuntimeException e) {
                CJProduct.logFault("Popup recipient failed", e);
            }
        }
    }
}
