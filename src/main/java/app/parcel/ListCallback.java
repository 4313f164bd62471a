/*
 * Copies a MessageSentEvent's items into a fresh list, which stays empty when the event has none,
 * and delivers a StatusListResult built from the event code.
 */
package app.parcel;

import java.util.ArrayList;
import java.util.List;

final class ListCallback extends CallbackHolder {
    public ListCallback(r1.c_2 callback) {
        super(callback);
    }

    @Override
    public final void onMessageSent(MessageSentEvent event) {
        List items = new ArrayList();
        List eventItems = event.items;
        if (eventItems != null) {
            items.addAll(eventItems);
        }
        deliver(new StatusListResult(StatusFactory.statusFromCode(event.code), items));
    }
}
