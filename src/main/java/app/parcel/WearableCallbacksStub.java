/*
 * Receives incoming binder transactions for the wearable callbacks interface and turns each into
 * one WearableCallbacks call. dispatchTransaction switches on the transaction code and rebuilds
 * the single parcelable argument with that type's CREATOR. It then runs the end-of-data check and
 * invokes the abstract handler that a subclass supplies. Each of the 41 handlers is reached by
 * exactly one code, and a no-exception reply follows once it returns. Codes the switch does not
 * list return false without touching the reply.
 */
package app.parcel;

import android.os.Parcel;

import binder.BaseStub;
import binder.ParcelUtil;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

public abstract class WearableCallbacksStub extends BaseStub implements WearableCallbacks {
    public WearableCallbacksStub() {
        super("com.google.android.gms.wearable.internal.IWearableCallbacks");
    }

    /**
     * i is the transaction code, parcel the request and parcel2 the reply, and flags is never
     * consulted. The method returns true for a handled code and false otherwise.
     */
    @Override
    protected final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int flags) {
        switch (i) {
            // Every case does three steps in this order: read the payload, run the end-of-data
            // check, then call the handler. A handler therefore runs only after that check has
            // returned normally, so keep the order when adding a code.
            case 2:
                // The cast must name the same type as the creator passed in, or it throws
                // ClassCastException before the handler is reached.
                ConnectedNodesEvent connectedNodesEvent = (ConnectedNodesEvent) ParcelUtil.createParcelable(parcel, ConnectedNodesEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onConnectedNodes(connectedNodesEvent);
                break;
            case 3:
                ChannelClosedEvent channelClosedEvent = (ChannelClosedEvent) ParcelUtil.createParcelable(parcel, ChannelClosedEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onChannelClosed(channelClosedEvent);
                break;
            case 4:
                ChannelInfoEvent channelInfoEvent = (ChannelInfoEvent) ParcelUtil.createParcelable(parcel, ChannelInfoEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onChannelInfo(channelInfoEvent);
                break;
            // Code 5 carries a DataHolder from the Play services data API rather than one of this
            // package's parcelables, so it is rebuilt with DataHolder.CREATOR.
            case 5:
                DataHolder dataHolder = (DataHolder) ParcelUtil.createParcelable(parcel, DataHolder.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onDataChanged(dataHolder);
                break;
            // Code 6 pairs with IntPairParcelable, whose creator reads the two ints from fields 2
            // and 3.
            case 6:
                IntPairParcelable intPairParcelable = (IntPairParcelable) ParcelUtil.createParcelable(parcel, IntPairParcelable.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onIntPair(intPairParcelable);
                break;
            case 7:
                ChunkEvent chunkEvent = (ChunkEvent) ParcelUtil.createParcelable(parcel, ChunkEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onChunkEvent(chunkEvent);
                break;
            // Codes 8 and 9 each wrap their payload in a holder type, ParcelFdHolder and
            // ObjectHolder, and go to onDataEvent and onDataTransfer.
            case 8:
                ParcelFdHolder parcelFdHolder = (ParcelFdHolder) ParcelUtil.createParcelable(parcel, ParcelFdHolder.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onDataEvent(parcelFdHolder);
                break;
            case 9:
                ObjectHolder objectHolder = (ObjectHolder) ParcelUtil.createParcelable(parcel, ObjectHolder.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onDataTransfer(objectHolder);
                break;
            case 10:
                MessageSentEvent messageSentEvent = (MessageSentEvent) ParcelUtil.createParcelable(parcel, MessageSentEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onMessageSent(messageSentEvent);
                break;
            // Code 11 is the only case that carries a Status, so onResult is the single entry
            // point for that type.
            case 11:
                Status status = (Status) ParcelUtil.createParcelable(parcel, Status.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onResult(status);
                break;
            case 12:
                TimedListHolder timedListHolder = (TimedListHolder) ParcelUtil.createParcelable(parcel, TimedListHolder.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onPeerRemoved(timedListHolder);
                break;
            // Code 13 decodes a DataItemEvent, distinct from the DataHolder of code 5, so the two
            // data handlers never share a payload type.
            case 13:
                DataItemEvent dataItemEvent = (DataItemEvent) ParcelUtil.createParcelable(parcel, DataItemEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onDataItemChanged(dataItemEvent);
                break;
            case 14:
                PeerEvent peerEvent = (PeerEvent) ParcelUtil.createParcelable(parcel, PeerEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onPeerEvent(peerEvent);
                break;
            // Codes 15 and 16 both decode a MessageEvent with the same creator. Only the code
            // tells onMessageReceived apart from onMessageAcked, so swapping the numbers would
            // misroute messages without any decoding error.
            case 15:
                MessageEvent messageEvent = (MessageEvent) ParcelUtil.createParcelable(parcel, MessageEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onMessageReceived(messageEvent);
                break;
            case 16:
                MessageEvent messageEvent2 = (MessageEvent) ParcelUtil.createParcelable(parcel, MessageEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onMessageAcked(messageEvent2);
                break;
            case 17:
                NodeEvent nodeEvent = (NodeEvent) ParcelUtil.createParcelable(parcel, NodeEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onNodeEvent(nodeEvent);
                break;
            case 18:
                ConnectionEvent connectionEvent = (ConnectionEvent) ParcelUtil.createParcelable(parcel, ConnectionEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onConnectionChanged(connectionEvent);
                break;
            // Codes 19, 20, 39, 48 and 50 carry small holder types: IntHolder, CodeHolder,
            // CodeMessageHolder, IntListHolder and IntPayloadHolder. Each is decoded by its own
            // CREATOR like every other case.
            case 19:
                IntHolder intHolder = (IntHolder) ParcelUtil.createParcelable(parcel, IntHolder.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onNodeDetached(intHolder);
                break;
            case 20:
                CodeHolder codeHolder = (CodeHolder) ParcelUtil.createParcelable(parcel, CodeHolder.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onAppEvent(codeHolder);
                break;
            // Code 21 has no case, so it falls through to default and returns false. The same
            // holds for 1, 24, 25, 31 to 33, 44, 45 and anything above 50.
            case 22:
                SyncEvent syncEvent = (SyncEvent) ParcelUtil.createParcelable(parcel, SyncEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onSyncEvent(syncEvent);
                break;
            // Code 23 carries IntListParcelable, whose creator rebuilds the list elements as
            // ItemParcelable values.
            case 23:
                IntListParcelable intListParcelable = (IntListParcelable) ParcelUtil.createParcelable(parcel, IntListParcelable.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onStatusList(intListParcelable);
                break;
            case 26:
                CommandEvent commandEvent = (CommandEvent) ParcelUtil.createParcelable(parcel, CommandEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onCommandEvent(commandEvent);
                break;
            case 27:
                StreamEvent streamEvent = (StreamEvent) ParcelUtil.createParcelable(parcel, StreamEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onStreamEvent(streamEvent);
                break;
            case 28:
                LogEvent logEvent = (LogEvent) ParcelUtil.createParcelable(parcel, LogEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onLog(logEvent);
                break;
            case 29:
                PayloadEvent payloadEvent = (PayloadEvent) ParcelUtil.createParcelable(parcel, PayloadEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onPayloadEvent(payloadEvent);
                break;
            case 30:
                BlobEvent blobEvent = (BlobEvent) ParcelUtil.createParcelable(parcel, BlobEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onBlobEvent(blobEvent);
                break;
            case 34:
                AssetEvent assetEvent = (AssetEvent) ParcelUtil.createParcelable(parcel, AssetEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onAssetEvent(assetEvent);
                break;
            case 35:
                TransferEvent transferEvent = (TransferEvent) ParcelUtil.createParcelable(parcel, TransferEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onTransferEvent(transferEvent);
                break;
            case 36:
                SettingsEvent settingsEvent = (SettingsEvent) ParcelUtil.createParcelable(parcel, SettingsEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onSettingsEvent(settingsEvent);
                break;
            case 37:
                ChannelOpenedEvent channelOpenedEvent = (ChannelOpenedEvent) ParcelUtil.createParcelable(parcel, ChannelOpenedEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onChannelOpened(channelOpenedEvent);
                break;
            case 38:
                EntityEvent entityEvent = (EntityEvent) ParcelUtil.createParcelable(parcel, EntityEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onEntityChanged(entityEvent);
                break;
            case 39:
                CodeMessageHolder codeMessageHolder = (CodeMessageHolder) ParcelUtil.createParcelable(parcel, CodeMessageHolder.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onRequestEvent(codeMessageHolder);
                break;
            // Code 40 carries a ListParcelable, which nests a typed list and a
            // ListDetailParcelable inside one field-numbered object.
            case 40:
                ListParcelable listParcelable = (ListParcelable) ParcelUtil.createParcelable(parcel, ListParcelable.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onNodeListChanged(listParcelable);
                break;
            case 41:
                AckEvent ackEvent = (AckEvent) ParcelUtil.createParcelable(parcel, AckEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onAckEvent(ackEvent);
                break;
            case 42:
                CapabilityChangedEvent capabilityChangedEvent = (CapabilityChangedEvent) ParcelUtil.createParcelable(parcel, CapabilityChangedEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onCapabilityChanged(capabilityChangedEvent);
                break;
            case 43:
                LinkStateEvent linkStateEvent = (LinkStateEvent) ParcelUtil.createParcelable(parcel, LinkStateEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onLinkStateChanged(linkStateEvent);
                break;
            // Code 46 delivers an IntBooleanParcelable, whose index and enabled values come from
            // field ids 1 and 2.
            case 46:
                IntBooleanParcelable intBooleanParcelable = (IntBooleanParcelable) ParcelUtil.createParcelable(parcel, IntBooleanParcelable.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onFlagChanged(intBooleanParcelable);
                break;
            case 47:
                DeviceEvent deviceEvent = (DeviceEvent) ParcelUtil.createParcelable(parcel, DeviceEvent.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onDeviceEvent(deviceEvent);
                break;
            case 48:
                IntListHolder intListHolder = (IntListHolder) ParcelUtil.createParcelable(parcel, IntListHolder.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onTagEvent(intListHolder);
                break;
            case 49:
                EventBatch eventBatch = (EventBatch) ParcelUtil.createParcelable(parcel, EventBatch.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onEventBatch(eventBatch);
                break;
            // Code 50 is the highest handled code. A new code needs both a case here and a
            // matching method in WearableCallbacks.
            case 50:
                IntPayloadHolder intPayloadHolder = (IntPayloadHolder) ParcelUtil.createParcelable(parcel, IntPayloadHolder.CREATOR);
                ParcelUtil.enforceNoDataAvail(parcel);
                onExtraEvent(intPayloadHolder);
                break;
            // Unlisted codes return before writeNoException, so the reply parcel is left
            // untouched.
            default:
                return false;
        }
        // This runs only after a handler returns normally. If reading, the check or the handler
        // throws, it is skipped and no success reply is written here.
        parcel2.writeNoException();
        return true;
    }
}
