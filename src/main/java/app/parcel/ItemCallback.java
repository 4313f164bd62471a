/*
 * Turns a ChunkEvent into a StatusValueResult, building its Status from the event code, and
 * delivers it at most once.
 */
package app.parcel;

final class ItemCallback extends CallbackHolder {
    public ItemCallback(r1.c_2 callback) {
        super(callback);
    }

    @Override
    public final void onChunk(ChunkEvent event) {
        deliver(new StatusValueResult(StatusFactory.statusFromCode(event.code), event.item));
    }
}
