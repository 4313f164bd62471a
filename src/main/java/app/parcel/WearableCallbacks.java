/*
 * Declares the 41 handlers a remote wearable service can invoke in this process. Each handler
 * receives exactly one decoded parcelable and returns nothing. WearableCallbacksStub maps each
 * handler to a single binder transaction code. WearableServiceProxy sends an implementation's
 * binder with addListener, removeListener and sendMessage.
 */
package app.parcel;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

public interface WearableCallbacks extends IInterface {
    void onAckEvent(AckEvent ackEvent);

    void onAppEvent(CodeHolder codeHolder);

    void onAssetEvent(AssetEvent assetEvent);

    void onBlobEvent(BlobEvent blobEvent);

    void onCapabilityChanged(CapabilityChangedEvent capabilityChangedEvent);

    void onChannelClosed(ChannelClosedEvent channelClosedEvent);

    void onChannelInfo(ChannelInfoEvent channelInfoEvent);

    void onChannelOpened(ChannelOpenedEvent channelOpenedEvent);

    void onChunkEvent(ChunkEvent chunkEvent);

    void onCommandEvent(CommandEvent commandEvent);

    void onConnectedNodes(ConnectedNodesEvent connectedNodesEvent);

    void onConnectionChanged(ConnectionEvent connectionEvent);

    /**
     * onDataChanged receives a Play services DataHolder for code 5. onDataItemChanged receives a
     * DataItemEvent for code 13 instead.
     */
    void onDataChanged(DataHolder dataHolder);

    void onDataEvent(ParcelFdHolder parcelFdHolder);

    void onDataItemChanged(DataItemEvent dataItemEvent);

    void onDataTransfer(ObjectHolder objectHolder);

    void onDeviceEvent(DeviceEvent deviceEvent);

    void onEntityChanged(EntityEvent entityEvent);

    void onEventBatch(EventBatch eventBatch);

    void onExtraEvent(IntPayloadHolder intPayloadHolder);

    void onFlagChanged(IntBooleanParcelable intBooleanParcelable);

    void onIntPair(IntPairParcelable intPairParcelable);

    void onLinkStateChanged(LinkStateEvent linkStateEvent);

    void onLog(LogEvent logEvent);

    /**
     * onMessageAcked and onMessageReceived take the same MessageEvent type; only the transaction
     * code, 16 versus 15, decides which one runs.
     */
    void onMessageAcked(MessageEvent messageEvent);

    void onMessageReceived(MessageEvent messageEvent);

    void onMessageSent(MessageSentEvent messageSentEvent);

    void onNodeDetached(IntHolder intHolder);

    void onNodeEvent(NodeEvent nodeEvent);

    void onNodeListChanged(ListParcelable listParcelable);

    void onPayloadEvent(PayloadEvent payloadEvent);

    void onPeerEvent(PeerEvent peerEvent);

    void onPeerRemoved(TimedListHolder timedListHolder);

    void onRequestEvent(CodeMessageHolder codeMessageHolder);

    /**
     * onResult is the only handler that takes the Play services Status type, decoded for code 11.
     */
    void onResult(Status status);

    void onSettingsEvent(SettingsEvent settingsEvent);

    void onStatusList(IntListParcelable intListParcelable);

    void onStreamEvent(StreamEvent streamEvent);

    void onSyncEvent(SyncEvent syncEvent);

    void onTagEvent(IntListHolder intListHolder);

    void onTransferEvent(TransferEvent transferEvent);
}
